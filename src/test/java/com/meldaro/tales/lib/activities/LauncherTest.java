/*
 * Tests the Launcher under Robolectric against each state of the separate viewer package: not
 * installed, older than 1.6.1, or at least 1.6.1. Each test may first install a fake viewer, then
 * starts the Launcher from the package manager's launch intent for the tale package. It then
 * checks the WebView text, the button label and whether the checkbox is shown, then what a click
 * starts and whether the Launcher's own component ends up disabled.
 */
package com.meldaro.tales.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import com.meldaro.tales.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	/**
	 * Web form of the viewer's store page, expected when nothing handles the market: link.
	 */
	private static final String STORE_PAGE = "http://play.google.com/store/apps/details?id=com.meldaro.tales";

	private final PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
	private Launcher launcher;
	private Button button;
	private CheckBox checkBox;

	/** Installs the viewer at the given version (none for null), then starts the app as the app list does. */
	private void start(String viewerVersion) {
		if (viewerVersion != null) {
			PackageInfo viewer = new PackageInfo();
			viewer.packageName = "com.meldaro.tales";
			viewer.versionName = viewerVersion;
			shadowOf(packageManager).installPackage(viewer);
		}
		// start can run several times in one test, and each run builds a new Launcher and rebinds
		// button and checkBox, so the helpers always act on the latest one.
		Intent launch = packageManager.getLaunchIntentForPackage("com.meldaro.tales.repka");
		launcher = Robolectric.buildActivity(Launcher.class, launch).setup().get();
		button = launcher.findViewById(R.id.button);
		checkBox = launcher.findViewById(R.id.checkbox);
	}

	private void assertShows(int text, String buttonText, int checkBoxVisibility) {
		WebView web = launcher.findViewById(R.id.text);
		// The message is loaded into the WebView as data, so the string resource is compared with
		// the last data loaded.
		assertEquals(launcher.getString(text), shadowOf(web).getLastLoadDataWithBaseURL().data);
		assertEquals(buttonText, button.getText().toString());
		assertEquals(checkBoxVisibility, checkBox.getVisibility());
	}

	private Intent click() {
		button.performClick();
		// Any click must finish the Launcher; the helper returns whatever activity the click
		// started.
		assertTrue(launcher.isFinishing());
		return shadowOf(launcher).getNextStartedActivity();
	}

	@Test
	public void showsWhetherTheViewerIsMissingOldOrCurrent() {
		start(null);
		assertShows(R.string.install_viewer, "Установить просмотрщик", View.GONE);
		start("1.6.0");
		assertShows(R.string.update_viewer, "Обновить просмотрщик", View.GONE);
		start("1.6.1");
		assertShows(R.string.viewer_installed, launcher.getString(R.string.launch_tale), View.VISIBLE);
		// 1.10 must count as newer than 1.6.1, which holds only if version parts are compared as
		// numbers; as plain strings, "1.10" sorts before "1.6.1".
		start("1.10");
		assertShows(R.string.viewer_installed, launcher.getString(R.string.launch_tale), View.VISIBLE);
		launcher.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void opensTheStoreForAMissingOrOldViewer() {
		start(null);
		assertEquals(Uri.parse("market://details?id=com.meldaro.tales"), click().getData());
		start("1.6.0");
		assertEquals(Uri.parse("market://details?id=com.meldaro.tales"), click().getData());
	}

	@Test
	public void opensTheWebStoreWhenNothingHandlesMarketLinks() {
		// Makes starting an intent that no activity resolves fail as on a device, so the market:
		// link is refused and only the registered browser can take the web page.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(packageManager).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE)), browser);
		start(null);
		assertEquals(Uri.parse(STORE_PAGE), click().getData());
	}

	@Test
	public void startsTheViewerAndHidesTheLauncherWhenTicked() {
		start("1.6.1");
		checkBox.setChecked(true);
		Intent started = click();
		// With the viewer current, the click starts an explicit activity in the viewer package,
		// passing the tale package and a flag to skip the splash.
		assertEquals("com.meldaro.tales/com.meldaro.tales.MainTabbed", started.getComponent().flattenToString());
		assertEquals("com.meldaro.tales.repka", started.getStringExtra(Launcher.PACKAGE_TO_START_TAG));
		assertTrue(started.getBooleanExtra(Launcher.NO_SPLASH_TAG, false));
		// Ticking the box disables the Launcher's component, which takes its icon out of the app
		// list.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(launcher.getComponentName()));
	}

	@Test
	public void leavesTheLauncherInTheAppListWhenUnticked() {
		start("1.6.1");
		click();
		assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(launcher.getComponentName()));
	}
}
