/*
 * Exercises ShowTale under Robolectric on the shipped three-page tale: loading, the error screen,
 * turning pages by drag, by arrow and by autoplay, the menu toggles, intent extras, the wake lock
 * and back. Every sound is faked as a one-second clip, so passTime(1000) ends the current page's
 * sound. settle() lets the pager's 1500 ms scroll finish. open fills the shared fields that all
 * helpers and assertions read, and it must run first in each test.
 */
package com.meldaro.tales.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldaro.tales.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShowTaleTest {

	/**
	 * Points the tale lookup at a folder prefix with no tale in the assets, to reach the error
	 * screen.
	 */
	public static class UnreadableTale extends ShowTale {
		@Override
		protected String getFolderPrefix() {
			return "missing/";
		}
	}

	/**
	 * The opening words of each page's text, in page order; assertPage checks the shown text
	 * against the entry for the current page.
	 */
	private static final String[] LINES = {"Посадил дед репку", "Стал дед репку", "Позвала кошка мышку"};

	private ShadowMediaPlayer player;
	private ActivityController<? extends ShowTale> controller;
	private ShowTale tale;
	private ViewPager pager;
	private TextView text;
	private View arrow;
	private RoboMenu menu;

	@Before
	public void device() {
		// Every sound lasts one second; sounds are told apart by their place in the resource package.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Keeps the shadow of the most recently created player, so player always refers to the one
		// in use now.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
		// assertPlays builds the expected data source through this same transform, so both sides
		// reduce to comparable strings.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
	}

	private void open(Class<? extends ShowTale> type, Intent extras) throws Exception {
		// The class name and the package_name extra make the activity open as the viewer would
		// open it for this tale.
		extras.setClassName("com.meldaro.tales.repka", type.getName()).putExtra("package_name", "com.meldaro.tales.repka");
		controller = Robolectric.buildActivity(type, extras).setup();
		tale = controller.get();
		pager = tale.findViewById(R.id.view_pager);
		text = tale.findViewById(R.id.text);
		arrow = tale.findViewById(R.id.arrow_next);
		// Polls for at most about two seconds (200 tries of 10 ms), stopping once the pager has an
		// adapter or the text view shows anything, such as an error.
		for (int i = 0; i < 200 && pager.getAdapter() == null && text.getText().length() == 0; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		// The menu is built only for a loaded tale; the error test makes its own menu.
		if (pager.getAdapter() != null) {
			menu = new RoboMenu(tale);
			tale.onCreateOptionsMenu(menu);
		}
	}

	private void open(Intent extras) throws Exception {
		open(ShowTale.class, extras);
	}

	private static void passTime(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** Lets a page scroll of 1500 ms run to its end. */
	private void settle() {
		// 1600 ms covers the 1500 ms scroll; computeScroll is then driven by hand and pending
		// posts are run so the new page takes effect.
		passTime(1600);
		pager.computeScroll();
		pager.computeScroll();
		ShadowLooper.idleMainLooper();
	}

	private void choose(int item) {
		tale.onOptionsItemSelected(menu.findItem(item));
		ShadowLooper.idleMainLooper();
	}

	private void assertPage(int page, boolean textShown) throws Exception {
		assertEquals(page, pager.getCurrentItem());
		assertEquals(textShown ? View.VISIBLE : View.GONE, text.getVisibility());
		assertTrue(text.getText().toString().startsWith(LINES[page]));
	}

	private void assertPlays(int page) throws Exception {
		assertEquals(State.STARTED, player.getState());
		// Page p plays sound 0(p+1).mp3, for example page 1 plays 02.mp3; the fixed "0" fits the
		// single-digit numbers of this tale.
		try (AssetFileDescriptor sound = tale.getAssets().openFd("tale/sounds/0" + (page + 1) + ".mp3")) {
			assertEquals(DataSource.toDataSource(sound.getFileDescriptor(), sound.getStartOffset(), sound.getLength()), player.getDataSource());
		}
	}

	private void touch(int action, float x, float y) {
		// Advancing the clock 20 ms before each event gives successive touch events increasing
		// times.
		passTime(20);
		long now = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void opensTheTaleOnItsFirstPage() throws Exception {
		open(new Intent());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(3, pager.getAdapter().getCount());
		assertNotNull(((ImageView) pager.getChildAt(0)).getDrawable());
		assertPage(0, true);
		assertPlays(0);
		// While autoplay runs, menu item 2 offers to stop reading.
		assertEquals("Остановить чтение", menu.findItem(2).getTitle());
	}

	@Test
	public void showsTheErrorWhenTheTaleCannotBeRead() throws Exception {
		open(UnreadableTale.class, new Intent());
		assertTrue(text.getText().toString().startsWith("Ошибка во время загрузки сказки"));
		assertFalse(tale.onCreateOptionsMenu(new RoboMenu(tale)));
	}

	@Test
	public void draggingHidesTextAndArrowAndTheNewPageSettles() throws Exception {
		open(new Intent().putExtra("autoplay", false));
		passTime(1000);
		assertEquals(View.VISIBLE, arrow.getVisibility());
		touch(MotionEvent.ACTION_DOWN, 250, 200);
		// Drags left from x 250 to 50 in 50-pixel steps, enough for the pager to move to the next
		// page.
		for (int x = 200; x >= 50; x -= 50) {
			touch(MotionEvent.ACTION_MOVE, x, 200);
		}
		assertEquals(View.GONE, text.getVisibility());
		assertEquals(View.GONE, arrow.getVisibility());
		touch(MotionEvent.ACTION_UP, 50, 200);
		settle();
		assertPage(1, true);
		// A newly shown page's text starts scrolled to the top.
		assertEquals(0, text.getScrollY());
		assertPlays(1);
	}

	@Test
	public void autoplayTurnsPagesToTheLastAndStops() throws Exception {
		open(new Intent());
		passTime(1000);
		// When the first sound ends, autoplay turns the page and hides the text while the page
		// scrolls.
		assertEquals(View.GONE, text.getVisibility());
		settle();
		assertPage(1, true);
		assertPlays(1);
		passTime(1000);
		settle();
		assertPage(2, true);
		// On the last page, the autoplay item again offers to read the tale, so autoplay has
		// switched itself off.
		assertEquals("Читать сказку", menu.findItem(2).getTitle());
		passTime(1000);
		settle();
		assertPage(2, true);
		assertEquals(View.GONE, arrow.getVisibility());
		// Autoplay has ended: back on page 2, a sound's end shows the arrow instead of turning.
		pager.setCurrentItem(1, true);
		settle();
		passTime(1000);
		settle();
		assertPage(1, true);
		assertEquals(View.VISIBLE, arrow.getVisibility());
	}

	@Test
	public void withoutAutoplayTheArrowTurnsThePage() throws Exception {
		open(new Intent().putExtra("autoplay", false));
		passTime(1000);
		assertEquals(View.VISIBLE, arrow.getVisibility());
		assertNotNull(arrow.getAnimation());
		float x = (arrow.getLeft() + arrow.getRight()) / 2f, y = (arrow.getTop() + arrow.getBottom()) / 2f;
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		passTime(400);
		assertEquals(View.GONE, arrow.getVisibility());
		assertEquals(View.GONE, text.getVisibility());
		settle();
		assertPage(1, true);
	}

	@Test
	public void menuTogglesTextSoundAndAutoplay() throws Exception {
		open(new Intent().putExtra("autoplay", false));
		// Item 0 toggles the text, item 1 the sound and item 2 autoplay, and each title flips to
		// offer the opposite action.
		choose(0);
		assertEquals(View.GONE, text.getVisibility());
		assertEquals("Показать текст", menu.findItem(0).getTitle());
		choose(0);
		assertEquals(View.VISIBLE, text.getVisibility());
		assertEquals("Скрыть текст", menu.findItem(0).getTitle());
		choose(1);
		assertEquals("Включить звук", menu.findItem(1).getTitle());
		// Muting stops the player; unmuting starts the current page's sound again from the start.
		assertEquals(State.STOPPED, player.getState());
		choose(1);
		assertEquals("Отключить звук", menu.findItem(1).getTitle());
		assertPlays(0);
		passTime(1000);
		// Turning autoplay on after the sound has ended turns the page at once, without waiting
		// for another sound.
		choose(2);
		assertEquals("Остановить чтение", menu.findItem(2).getTitle());
		assertEquals(View.GONE, arrow.getVisibility());
		settle();
		assertPage(1, true);
	}

	@Test
	public void keepsTheScreenOnWhileShownAndBackDetachesThePager() throws Exception {
		open(new Intent().putExtra("autoplay", false));
		// The wake lock is held only while the activity is resumed, and pausing also stops the
		// sound.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(State.STOPPED, player.getState());
		controller.resume();
		tale.onBackPressed();
		assertTrue(tale.isFinishing());
		// After back, turning the pager no longer changes the text, which still shows page 0.
		pager.setCurrentItem(1, true);
		settle();
		assertTrue(text.getText().toString().startsWith(LINES[0]));
	}

	@Test
	public void extrasSetTheFirstScreenAndWhatASoundsEndDoes() throws Exception {
		// These three extras set the first screen: text hidden, sound off and autoplay off, with
		// the menu titles to match.
		open(new Intent().putExtra("hide_text", true).putExtra("no_sound", true).putExtra("autoplay", false));
		assertPage(0, false);
		assertFalse(player.getState() == State.STARTED);
		assertEquals("Показать текст", menu.findItem(0).getTitle());
		assertEquals("Включить звук", menu.findItem(1).getTitle());
		assertEquals("Читать сказку", menu.findItem(2).getTitle());

		// Sound off, autoplay on: the sound still plays; with autoplay then off, its end shows no arrow.
		open(new Intent().putExtra("no_sound", true));
		// no_sound does not stop the first page's sound while autoplay is on.
		assertPlays(0);
		choose(2);
		passTime(1000);
		settle();
		// With autoplay switched off before the sound ends, the page stays put and no arrow
		// appears.
		assertEquals(0, pager.getCurrentItem());
		assertEquals(View.GONE, arrow.getVisibility());
	}

	@Test
	public void onTheLastPageNothingFollowsASoundAndAutoplayDoesNotStart() throws Exception {
		open(new Intent().putExtra("autoplay", false));
		pager.setCurrentItem(2, true);
		settle();
		assertPlays(2);
		passTime(1000);
		// After the last page's sound, no arrow appears because no page follows.
		assertEquals(View.GONE, arrow.getVisibility());
		choose(2);
		// Choosing autoplay on the last page leaves it off, and the pager does not move.
		assertEquals("Читать сказку", menu.findItem(2).getTitle());
		settle();
		assertEquals(2, pager.getCurrentItem());
	}
}
