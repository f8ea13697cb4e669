/*
 * Gates entry to a separate viewer app. On creation it looks for the viewer package among
 * installed packages, records whether its version is below the minimum, and shows one of three
 * HTML messages in a WebView with a matching button label. The single button either opens the
 * viewer's store page (when the viewer is missing or old) or starts the viewer's tabbed activity.
 * Every click then closes this screen.
 */
package com.meldaro.tales.lib.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import com.meldaro.tales.lib.R;

import java.util.List;

public class Launcher extends Activity {

	/**
	 * Extra key that startShowTaleActivity sets to true on the intent it sends to the viewer.
	 */
	public static final String NO_SPLASH_TAG = "no_splash";

	/**
	 * Extra key carrying this app's package name to the viewer.
	 */
	public static final String PACKAGE_TO_START_TAG = "package_to_start";
	private CheckBox checkBox;
	private Button button;
	private boolean isViewerInstalled;
	private WebView web;
	/**
	 * Set only inside viewerIsInstalled, so it stays false when the viewer is absent.
	 */
	private boolean isViewerOldVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launcher);

		// Must run before the branch below, because the call also sets isViewerOldVersion.
		isViewerInstalled = viewerIsInstalled();
		web = (WebView) findViewById(R.id.text);
		// Message for an installed, current viewer; the branch below replaces it in the other two
		// cases.
		web.loadDataWithBaseURL(null, getString(R.string.viewer_installed), "text/html", "utf-8", null);

		checkBox = (CheckBox) findViewById(R.id.checkbox);
		button = (Button) findViewById(R.id.button);

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doClickAction();
			}
		});

		if (!isViewerInstalled) {
			// The checkbox only matters when the viewer is started, so it is hidden on both store
			// paths.
			checkBox.setVisibility(View.GONE);
			web.loadDataWithBaseURL(null, getString(R.string.install_viewer), "text/html", "utf-8", null);
			button.setText("Установить просмотрщик");
		} else if (isViewerOldVersion) {
			checkBox.setVisibility(View.GONE);
			web.loadDataWithBaseURL(null, getString(R.string.update_viewer), "text/html", "utf-8", null);
			button.setText("Обновить просмотрщик");
		}
	}

	protected void doClickAction() {
		if (isViewerInstalled) {
			if (isViewerOldVersion)
				openMarket();
			else {
				// A checked box disables this activity component; DONT_KILL_APP keeps the process
				// alive so the following startActivity and finish still run.
				if (checkBox.isChecked()) {
					getPackageManager().setComponentEnabledSetting(getComponentName(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
							PackageManager.DONT_KILL_APP);
				}
				startShowTaleActivity();
			}
		} else
			openMarket();
		// Runs on every path, so this screen never stays open after a click.
		finish();
	}

	public void openMarket() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=com.meldaro.tales"));
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.meldaro.tales"));
			startActivity(intent);
		}
	}

	protected void startShowTaleActivity() {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.putExtra(PACKAGE_TO_START_TAG, getPackageName());
		i.putExtra(NO_SPLASH_TAG, true);
		// An explicit component, so the intent goes only to that activity in the viewer package.
		i.setComponent(new ComponentName("com.meldaro.tales", "com.meldaro.tales.MainTabbed"));
		startActivity(i);
	}

	private boolean viewerIsInstalled() {
		final PackageManager pm = getPackageManager();
		// get a list of installed apps.
		List<PackageInfo> packages = pm.getInstalledPackages(0);

		for (PackageInfo packageInfo : packages) {
			// Only the viewer package is examined; a match returns true whatever its version.
			if (!packageInfo.packageName.equals("com.meldaro.tales"))
				continue;

			// The viewer counts as old when its versionName is below 1.6.1, compared part by part as
			// numbers (the digits that each part begins with; a missing part counts as 0).
			String[] parts = packageInfo.versionName.split("\\.");
			int[] minimum = {1, 6, 1};
			for (int i = 0; i < minimum.length; i++) {
				// Keeps only the leading digits, so "1-beta" becomes "1"; a part with no leading
				// digit reads as 0.
				String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
				int part = digits.length() == 0 ? 0 : Integer.parseInt(digits);
				// The first differing part decides. "1.5.9" gives 1 = 1, then 5 < 6, so it is old.
				// "1.10" gives 10 > 6, so it is current. "1.6" reads its missing third part as 0 <
				// 1, so it is old. Equal parts throughout leave the flag false.
				if (part != minimum[i]) {
					isViewerOldVersion = part < minimum[i];
					break;
				}
			}
			return true;
		}

		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back finishes the screen, but the event still goes on to the default handling.
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
