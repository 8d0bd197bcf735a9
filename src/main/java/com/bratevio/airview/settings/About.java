/*
 * Shows the about screen. It locks the screen to landscape, sets the brightness, sets up the
 * action bar with an up arrow and a centred title, and appends the installed version name to the
 * version text. Two click handlers open WebViewAirview with a title and an address; any action-bar
 * item closes the screen.
 */
package com.bratevio.airview.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.bratevio.airview.R;
import com.bratevio.airview.util.BrateVioAndroidHelper;
import com.bratevio.airview.util.TextViewPlus;

@SuppressWarnings("deprecation")
public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		// Bloqueamos la orientacion para que sea landscape
		if (BrateVioAndroidHelper.comprobar_orientacion(this) == 0) {
			// The landscape direction depends on the value comprobar_orientacion returns; 0
			// selects reverse landscape.
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		//Fijamos el brillo de la pantalla
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// screenBrightness is on a 0 to 1 scale and overrides the system brightness only while
		// this window is shown.
		lp.screenBrightness = 0.9f;
		getWindow().setAttributes(lp);

		ActionBar actionBar = getActionBar();
		actionBar.setTitle(getString(R.string.about).toUpperCase());
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		BrateVioAndroidHelper.centerActionBarTitle(this);

		TextViewPlus version = (TextViewPlus) findViewById(R.id.appversion);
		PackageInfo pInfo;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// The version name goes on a new line after the text the layout already holds. If the
			// package lookup fails, the text stays unchanged.
			version.setText(version.getText() + "\r\n" + pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item, including the up arrow, closes the activity.
		finish();
		return true;
	}

	/**
	 * The View parameter fits a layout onClick handler. The page title and address are passed as
	 * the "title" and "url" extras; openAirtraq does the same with its own values.
	 */
	public void openMobileMed(View v) {
		Intent browserIntent = new Intent(About.this , WebViewAirview.class);
		browserIntent.putExtra("title", "www.vendor.example");
		browserIntent.putExtra("url","http://www.vendor.example");
		startActivity(browserIntent);
	}

	public void openAirtraq(View v) {
		Intent browserIntent = new Intent(About.this , WebViewAirview.class);
		browserIntent.putExtra("title", "www.product.example");
		browserIntent.putExtra("url","http://www.product.example");
		startActivity(browserIntent);
	}

}
