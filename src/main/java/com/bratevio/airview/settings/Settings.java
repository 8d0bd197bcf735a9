/*
 * Settings screen activity. It picks its landscape side from the app's shared orientation setting
 * and sets a fixed window brightness. It shows a centred title with an up arrow, and its button
 * handlers start the four screens listed in the class comment.
 */
package com.bratevio.airview.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.bratevio.airview.R;
import com.bratevio.airview.util.BrateVioAndroidHelper;

/**
 * Settings screen: opens the tutorial, the camera alignment, the request-info form and About.
 */
public class Settings extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		// A stored value of 0 maps to reverse landscape and any other value to normal landscape,
		// so this screen sits on the same side the user chose on the main screen.
		if (BrateVioAndroidHelper.comprobar_orientacion(this) == 0) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Brightness 0.9 of the maximum applies to this window only while it is shown.
		lp.screenBrightness = 0.9f;
		getWindow().setAttributes(lp);

		ActionBar actionBar = getActionBar();
		actionBar.setTitle(getString(R.string.settings).toUpperCase());
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		BrateVioAndroidHelper.centerActionBarTitle(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, the up arrow included, closes this screen and goes back to the one
		// below.
		finish();
		return true;
	}

	/**
	 * The open handlers take a View so a layout can name them as click handlers; the argument
	 * itself is not read.
	 */
	public void openTutorial(View v) {
		startActivity(new Intent(this, Tutorial.class));
	}

	public void openCameraAlignment(View v) {
		startActivity(new Intent(this, CameraAlignment.class));
	}

	public void openSupport(View v) {
		startActivity(new Intent(this, Support.class));
	}

	public void openAbout(View v) {
		startActivity(new Intent(this, About.class));
	}
}
