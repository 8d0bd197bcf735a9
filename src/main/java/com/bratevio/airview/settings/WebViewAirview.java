/*
 * Activity that loads a web page into the layout's WebView and shows a centred title with an up
 * arrow in the action bar. Both the address and the title come from the starting intent, so the
 * caller must supply them.
 */
package com.bratevio.airview.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.bratevio.airview.R;
import com.bratevio.airview.util.BrateVioAndroidHelper;

/**
 * Shows the page given in the "url" extra, with the "title" extra in the action bar.
 */
public class WebViewAirview extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		ActionBar actionBar = getActionBar();
		actionBar.setTitle(getIntent().getStringExtra("title"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		BrateVioAndroidHelper.centerActionBarTitle(this);

		((WebView) findViewById(R.id.webview)).loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item, the up arrow included, closes the page.
		finish();
		return true;
	}
}
