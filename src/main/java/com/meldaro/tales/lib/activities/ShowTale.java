/*
 * Plays an illustrated tale. onCreate sets up a full-screen pager and a text view, then a
 * background task loads the tale (images, per-page sounds and text lines) from the app's assets
 * through an IAssetsProvider. When loading succeeds, initContentView connects the pager, its
 * adapter and an AudioPlayer; each time the pager settles on a new page, that page's sound plays
 * and its line is shown. An options menu toggles text, sound and autoplay, and a tap on the arrow
 * image advances one page. A full wake lock is held between onResume and onPause.
 */
package com.meldaro.tales.lib.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.text.method.ScrollingMovementMethod;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import com.meldaro.tales.lib.R;
import com.meldaro.tales.lib.dao.TalesDAO;
import com.meldaro.tales.lib.entities.Tale;
import com.meldaro.tales.lib.players.AudioPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

public class ShowTale extends Activity {

	/**
	 * Guards all setup in onCreate; it starts true and nothing in this class changes it.
	 */
	protected boolean isLoaded = true;

	/**
	 * Makes every pager scroll take mDuration milliseconds, whatever duration is requested;
	 * initContentView installs it into the ViewPager by reflection.
	 */
	public class FixedSpeedScroller extends Scroller {

		private int mDuration = 1500;

		public FixedSpeedScroller(Context context) {
			super(context);
		}

		public FixedSpeedScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		public FixedSpeedScroller(Context context, Interpolator interpolator,
				boolean flywheel) {
			super(context, interpolator, flywheel);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy,
				int duration) {
			// Ignore received duration, use fixed one instead
			super.startScroll(startX, startY, dx, dy, mDuration);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy) {
			// Ignore received duration, use fixed one instead
			super.startScroll(startX, startY, dx, dy, mDuration);
		}
	}

	/**
	 * Asset access shared by the tale loader and the page adapter; getAssetsProvider backs it with
	 * this activity's AssetManager.
	 */
	public interface IAssetsProvider {

		String[] getList(String dir) throws IOException;
		InputStream getStream(String path) throws IOException;
		AssetFileDescriptor openFd(String path) throws IOException;
	}

	/**
	 * Loads the tale into the tale field off the main thread, then on the main thread either
	 * builds the content or shows the error text.
	 */
	private class LoadTaleTask extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog progressDialog;
		private String taleName;

		public LoadTaleTask(String taleName) {
			this.taleName = taleName;
		}

		@Override
		protected void onPreExecute() {

			try {
				// An IllegalArgumentException leaves progressDialog null; onPostExecute checks for that.
				progressDialog = ProgressDialog.show(ShowTale.this, "Загрузка", "Подождите...", true);
			} catch (IllegalArgumentException ex) {

			}

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Any exception from loading becomes false, which onPostExecute turns into the error
			// text.
			try {
				tale = TalesDAO.getTale(getAssetsProvider(), getFolderPrefix());
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}

		protected void onPostExecute(Boolean result) {
			// Exceptions from dismiss are swallowed, so the result is still applied.
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			}
			if (result) {
				try {
					// An IOException here is only printed; no error text is shown for it.
					initContentView(taleName);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				showErrorToast();
			}

		}
	}

	private MenuItem autoplayItem;
	private AudioPlayer audioPlayer;
	private TalesPagerAdapter talesPagerAdapter;
	private ImageView arrowNext;
	private PowerManager.WakeLock mWakeLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The full wake lock keeps the screen on. It is acquired in onResume and released in
		// onPause.
		mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");
		if (isLoaded) {
			// Window features must be requested before setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(R.layout.showtale);
			initViews();

			// The intent's package_name extra is the tale name handed to the loading task.
			loadTale(getIntent().getStringExtra("package_name"));
		}
	}

	private void initViews() {
		tapDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			// Fires only after the double-tap timeout passes, and only for touches passed on by
			// the pager's touch listener below.
			public boolean onSingleTapConfirmed(MotionEvent e) {
				textView.setVisibility(View.GONE);
				hideArrow();
				showNext();
				return true;
			}
		});
		viewPager = (ViewPager) findViewById(R.id.view_pager);

		textView = (TextView) findViewById(R.id.text);
		textView.setMovementMethod(new ScrollingMovementMethod());

		arrowNext = (ImageView) findViewById(R.id.arrow_next);

		viewPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Rect r = new Rect();
				arrowNext.getHitRect(r);
				// Only touches inside the arrow's bounds reach the tap detector, so a tap anywhere
				// else does not advance the page.
				if (r.contains(Math.round(event.getX()), Math.round(event.getY()))) {
					tapDetector.onTouchEvent(event);
				}
				// Returning false lets the ViewPager still handle the touch, so swiping works over
				// the whole pager.
				return false;
			}
		});
	}

	private void loadTale(final String taleName) {
		new LoadTaleTask(taleName).execute();
	}

	/**
	 * Each call builds a new provider that delegates every method to getAssets().
	 */
	public IAssetsProvider getAssetsProvider() throws IOException {
		return new IAssetsProvider() {

			@Override
			public InputStream getStream(String path) throws IOException {
				return getAssets().open(path);
			}

			@Override
			public String[] getList(String dir) throws IOException {
				return getAssets().list(dir);
			}

			public AssetFileDescriptor openFd(String path) throws IOException {
				return getAssets().openFd(path);
			}
		};
	}

	protected void showErrorToast() {
		// Writes the message into the page text view, not into a toast.
		textView.setText("Ошибка во время загрузки сказки. Попробуйте переустановить сказку. Если эта ошибка и дальше будет появляться, пришлите нам письмо на feedback@mail.example с информацией о приложении и о модели телефона, и мы исправим эту ошибку. Приносим извинения за неудобства");
	}

	private GestureDetector tapDetector;
	private ViewPager viewPager;
	private TextView textView;

	private void initContentView(String taleName) throws IOException {
		// Requires tale to have been set by LoadTaleTask.
		audioPlayer = new AudioPlayer(this, tale.getSounds(), viewPager, arrowNext, textView);
		talesPagerAdapter = new TalesPagerAdapter(this, getAssetsProvider(), tale.getImages());
		// Text visibility and sound both start from intent extras, and autoplay defaults to on.
		isTextEnabled = !getIntent().getBooleanExtra("hide_text", false);
		audioPlayer.setSoundEnabled(!getIntent().getBooleanExtra("no_sound", false));
		audioPlayer.setAutoplay(getIntent().getBooleanExtra("autoplay", true));

		viewPager.setAdapter(talesPagerAdapter);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Page whose sound last played. It starts at 0 to match playSound(0) below, so
			// settling on page 0 without moving does not replay that sound.
			int position = 0;

			@Override
			public void onPageSelected(int pos) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				switch (state) {
					case ViewPager.SCROLL_STATE_IDLE:
						// Sound plays only when the settled page differs from the one that last
						// played.
						if (position != viewPager.getCurrentItem()) {
							position = viewPager.getCurrentItem();
							audioPlayer.playSound(position);
						}
						if (isTextEnabled) {
							textView.setVisibility(View.VISIBLE);
						}
						// Autoplay stops on the last page. With 5 pages, index 4 >= 4 triggers it,
						// and the autoplay menu title is reset.
						if (viewPager.getCurrentItem() >= talesPagerAdapter.getCount() - 1) {
							audioPlayer.setAutoplay(false);
							if (autoplayItem != null)
								autoplayItem.setTitle("Читать сказку");
						}
						// Resets the scroll so the new page's line starts at the top.
						textView.scrollTo(0, 0);
						textView.setText(tale.getLines().get(position));
						isDragging = false;
						break;
					case ViewPager.SCROLL_STATE_DRAGGING:
						// A drag hides the arrow and the text until the pager settles again.
						isDragging = true;
						if (arrowNext.getVisibility() == View.VISIBLE)
							hideArrow();
						if (textView.getVisibility() == View.VISIBLE)
							textView.setVisibility(View.GONE);
						break;
					case ViewPager.SCROLL_STATE_SETTLING:
						break;
				}

			}
		});

		audioPlayer.playSound(0);
		textView.setVisibility(isTextEnabled ? View.VISIBLE : View.GONE);
		textView.setText(tale.getLines().get(0));
		try {
			// Replaces the ViewPager's private scroller so animated page changes use
			// FixedSpeedScroller; if the field is missing or inaccessible, the default scroller
			// stays.
			Field mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			mScroller.set(viewPager, new FixedSpeedScroller(viewPager.getContext()));
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}

	}

	private void hideArrow() {
		arrowNext.setVisibility(View.GONE);
		// Also stops any animation still running on the arrow.
		arrowNext.clearAnimation();

	}

	private Tale tale = null;

	public void onBackPressed() {
		if (viewPager != null) {
			// Detaching the listener stops a late idle callback from playing another sound while
			// the screen closes.
			viewPager.setOnPageChangeListener(null);
		}
		super.onBackPressed();
		this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu until the tale is loaded: its items need the audio player.
		if (audioPlayer == null)
			return false;
		initMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	private boolean isTextEnabled = true;

	private void initMenu(Menu menu) {
		menu.add(Menu.NONE, 0, Menu.NONE, isTextEnabled ? "Скрыть текст" : "Показать текст");
		menu.add(Menu.NONE, 1, Menu.NONE, audioPlayer.isSoundEnabled() ? "Отключить звук" : "Включить звук");

		menu.add(Menu.NONE, 2, Menu.NONE, audioPlayer.isAutoplay() ? "Остановить чтение" : "Читать сказку");
		// Kept so the page listener can reset this title when the last page is reached.
		autoplayItem = menu.findItem(2);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids that applyMenuChoice does not know fall through to the default handling.
		return applyMenuChoice(item) || super.onOptionsItemSelected(item);
	}

	private boolean applyMenuChoice(MenuItem item) {
		switch (item.getItemId()) {
			// Ids match those given in initMenu: 0 is text, 1 is sound, 2 is autoplay.
			case 0:
				if (isTextEnabled) {
					isTextEnabled = false;
					item.setTitle("Показать текст");
					textView.setVisibility(View.GONE);
				} else {
					isTextEnabled = true;
					item.setTitle("Скрыть текст");
					textView.setVisibility(View.VISIBLE);
				}
				break;
			case 1: {
				if (audioPlayer.isSoundEnabled()) {
					audioPlayer.setSoundEnabled(false);
					item.setTitle("Включить звук");

				} else {
					audioPlayer.setSoundEnabled(true);
					item.setTitle("Отключить звук");
					// Turning sound back on replays the current page's sound.
					audioPlayer.playSound(viewPager.getCurrentItem());
				}
				break;
			}
			case 2: {

				if (audioPlayer.isAutoplay()) {
					audioPlayer.setAutoplay(false);
					item.setTitle("Читать сказку");
				} else {
					hideArrow();
					// Autoplay cannot start on the last page; there, the title stays unchanged.
					if (viewPager.getCurrentItem() < talesPagerAdapter.getCount() - 1) {
						item.setTitle("Остановить чтение");
						audioPlayer.setAutoplay(true);
						// When nothing is playing, the page advances at once; otherwise it does
						// not advance here.
						if (!audioPlayer.isPlaying()){
							textView.setVisibility(View.GONE);
							showNext();
						}
					}
				}
				break;
			}
			default:
				return false;
		}
		return true;
	}

	private void showNext() {
		// Keeps the index within range so the last page is never passed; with 5 pages, only
		// indexes 0 to 3 advance.
		if (viewPager.getCurrentItem() < talesPagerAdapter.getCount() - 1) {
			// The change is animated, so the move takes FixedSpeedScroller's 1500 ms when that
			// scroller is installed.
			viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
		}
	}

	/**
	 * Folder prefix handed to TalesDAO; it is protected, so a subclass can supply a different one.
	 */
	protected String getFolderPrefix() {
		return "";
	}

	protected void onResume() {
		super.onResume();
		// Paired with the release in onPause.
		mWakeLock.acquire();
	}

	protected void onPause() {
		super.onPause();
		mWakeLock.release();
		// The player exists only after loading, so a pause before that skips stopping it.
		if (audioPlayer != null) {
			audioPlayer.stop();
		}
	}

	/**
	 * True from the start of a drag until the pager next settles; other objects read it through
	 * isDragging().
	 */
	private boolean isDragging = false;

	public boolean isDragging() {
		return isDragging;
	}

}
