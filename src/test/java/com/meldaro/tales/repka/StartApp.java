/*
 * Sets up a current viewer and one-second sounds, then starts whatever activity the tale package's
 * launch intent names. It prints that screen's text, button label and checkbox, and the intent
 * that a click starts. It then opens ShowTale with all four viewer extras set and prints the page
 * count, the current page's text and the menu titles. It asserts nothing, so its output is for
 * reading only.
 */
package com.meldaro.tales.repka;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;


import com.meldaro.tales.lib.activities.ShowTale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app on Robolectric, the host here: the Launcher as the app list starts it, then
 * ShowTale as the viewer app starts it, and prints what each screen shows. Run it with
 * mvn test -Dtest=StartApp; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The device's part: an installed, current viewer app, and sounds that the player can play.
		PackageInfo viewer = new PackageInfo();
		viewer.packageName = "com.meldaro.tales";
		// LauncherTest treats 1.6.1 as current, so the Launcher shows its launch screen rather
		// than asking for an install or update.
		viewer.versionName = "1.6.1";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(viewer);
		// Gives every data source a one-second clip so the fake player can prepare and play each
		// sound.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));

		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.meldaro.tales.repka");
		// The class comes from the launch intent, so the run follows whatever activity the
		// manifest makes the entry point.
		Class<? extends Activity> launcherClass = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity launcher = Robolectric.buildActivity(launcherClass, launch).setup().get();
		WebView web = launcher.findViewById(R.id.text);
		Button button = launcher.findViewById(R.id.button);
		CheckBox checkBox = launcher.findViewById(R.id.checkbox);
		System.out.println("Launcher text: " + shadowOf(web).getLastLoadDataWithBaseURL().data);
		System.out.println("Launcher button: " + button.getText());
		// The checkbox label is printed only when the checkbox is shown, that is, when the viewer
		// is current.
		System.out.println("Launcher checkbox: " + (checkBox.getVisibility() == View.VISIBLE ? checkBox.getText() : "gone"));
		button.performClick();
		Intent started = shadowOf(launcher).getNextStartedActivity();
		System.out.println("Button starts: " + started + " " + started.getExtras());

		// Same extras as ShowTaleTest, here with the text shown, sound on and autoplay on.
		Intent viewerStart = new Intent(Intent.ACTION_MAIN)
				.setClassName("com.meldaro.tales.repka", ShowTale.class.getName())
				.putExtra("package_name", "com.meldaro.tales.repka")
				.putExtra("hide_text", false)
				.putExtra("no_sound", false)
				.putExtra("autoplay", true);
		ShowTale tale = Robolectric.buildActivity(ShowTale.class, viewerStart).setup().get();
		TextView text = tale.findViewById(R.id.text);
		// Polls for at most about two seconds (100 tries of 20 ms) until the page text appears.
		for (int i = 0; i < 100 && text.getText().length() == 0; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		android.support.v4.view.ViewPager pager = tale.findViewById(R.id.view_pager);
		System.out.println("ShowTale pages: " + pager.getAdapter().getCount());
		System.out.println("ShowTale page " + pager.getCurrentItem() + " text: " + text.getText());
		// The options menu is filled through onCreateOptionsMenu so that its titles can be listed.
		RoboMenu menu = new RoboMenu(tale);
		tale.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("ShowTale menu: " + menu.getItem(i).getTitle());
		}
	}
}
