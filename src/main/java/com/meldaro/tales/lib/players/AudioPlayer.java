/*
 * Plays the sound for a pager page through a single MediaPlayer, opening each sound as an asset
 * file descriptor. playSound closes the previous descriptor, resets the player, sets the new
 * source and prepares it. The prepared listener then starts playback. When a sound finishes, the
 * completion listener either moves the ViewPager to the next page (autoplay) or shows and animates
 * the next arrow (sound on). It does neither on the last page or while the user drags. The
 * soundEnabled and autoplay flags gate both playing and that reaction. After release, the player
 * must not be used again.
 */
package com.meldaro.tales.lib.players;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.meldaro.tales.lib.R;
import com.meldaro.tales.lib.activities.ShowTale;

import java.io.IOException;
import java.util.List;

public class AudioPlayer {

    private final MediaPlayer mp;
    private final List<String> sounds;
    private final ShowTale.IAssetsProvider assetsProvider;
    /**
     * This is the descriptor the player is reading from, so it stays open while a sound plays. It
     * is closed when playback completes, in stop, and before the next sound opens.
     */
    private AssetFileDescriptor currentAfd;
    private boolean soundEnabled = true;
    private boolean autoplay = false;

    public AudioPlayer(final ShowTale showTale, List<String> sounds, final ViewPager viewPager, final View arrowNext, final View textView) throws IOException {
        this.sounds = sounds;
        assetsProvider = showTale.getAssetsProvider();
        mp = new MediaPlayer();
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(final MediaPlayer mp) {
                // autoscroll
                final PagerAdapter adapter = viewPager.getAdapter();
                // Nothing moves on the last page, where the current item equals getCount() - 1, or
                // while ShowTale reports a drag in progress. The descriptor is still closed below
                // in both cases.
                if (viewPager.getCurrentItem() < adapter.getCount() - 1 && !showTale.isDragging()) {
                    if (autoplay) {
                        textView.setVisibility(View.GONE);
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                    } else {
                        if (soundEnabled) {
                            arrowNext.setVisibility(View.VISIBLE);
                            arrowNext.startAnimation(AnimationUtils.loadAnimation(viewPager.getContext(), R.anim.slow_zoom_animation));
                        }
                    }
                }
                closeCurrentFd();
            }
        });
    }

    protected void closeCurrentFd() {
        try {
            if (currentAfd != null) {
                currentAfd.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void playSound(int index) {
        // Autoplay alone is enough to play, so pages still play with sound disabled if autoplay is
        // on.
        if (soundEnabled || autoplay) {
            try {
                closeCurrentFd();
                currentAfd = assetsProvider.openFd(sounds.get(index));
                // reset returns the player to its idle state, which it must be in before
                // setDataSource can take a new sound after an earlier one.
                mp.reset();
                mp.setDataSource(currentAfd.getFileDescriptor(), currentAfd.getStartOffset(), currentAfd.getLength());
                mp.prepare();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isPlaying() {
        return mp.isPlaying();
    }

    public void stop() {
        mp.stop();
        closeCurrentFd();
    }

    public void release() {
        stop();
        mp.release();
        // This clears the list passed to the constructor, which is the same object the caller
        // holds, such as the Tale's sounds list.
        sounds.clear();
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
        // Turning sound off also stops any sound that is playing now.
        if (!soundEnabled) {
            stop();
        }
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public boolean isAutoplay() {
        return autoplay;
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }
}
