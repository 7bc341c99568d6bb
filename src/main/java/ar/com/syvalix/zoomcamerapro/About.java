/*
 * Builds a scrolling text screen whose words come from text(). onCreate calls text() once, so a
 * subclass that overrides it gets the same layout with its own words.
 */
package ar.com.syvalix.zoomcamerapro;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the app's name and version. The back key returns.
 */
public class About extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView text = new TextView(this);
		text.setText(text());
		text.setTextSize(18);
		// 16 dp in pixels, for example 32 px at density 2.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		text.setPadding(padding, padding, padding, padding);

		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}

	String text() {
		String version = "";
		try {
			// If the package lookup fails, the version keeps its first value and the text is still
			// shown.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return getString(R.string.aboutText, getString(R.string.app_name), version);
	}
}
