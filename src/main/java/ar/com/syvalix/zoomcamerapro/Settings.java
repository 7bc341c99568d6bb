/*
 * Builds a settings screen that loads camera options from a per-camera SharedPreferences file,
 * fills spinners and checkboxes from those values, and saves each change as soon as the user makes
 * it. onCreate reads the cameraId extra and uses preferencesFile() to pick the file, then wires
 * every control. Each spinner and checkbox listener reopens that same file on every event and
 * commits at once. The checkbox listeners also write their value to alternativePreferencesFile(),
 * so both camera files hold the same checkbox values. Picking a directory starts a chooser
 * activity, and onActivityResult stores the returned path and resets a separate gallery file.
 */
package ar.com.syvalix.zoomcamerapro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;

public class Settings extends Activity {

	/**
	 * Created in onResume and flagged to stop and cleared in onPause, so it is set only between
	 * those two callbacks.
	 */
	private Ads ads;
	/**
	 * Screen size in pixels, measured once in onCreate and passed to the Ads constructor on every
	 * resume.
	 */
	private int screenWidth;
	private int screenHeight;
	public float density;
	/**
	 * Filled by splitting ';'-separated preference strings; the selection listeners index into
	 * them by spinner position, so they must hold exactly what the adapters show.
	 */
	public String[] pictureSizesArray;
	public String[] previewSizesArray;
	public String[] videoSizesArray;
	/**
	 * Kept as fields because zoomTypesListener hides or restores this row and its border after
	 * onCreate has returned.
	 */
	public View zoomStepsLine;
	public View zoomStepsBottomBorder;
	
	/**
	 * 0 selects the main preferences file and any other value selects the front one; see
	 * preferencesFile().
	 */
	public int cameraId = 0;


	/**
	 * The suppression covers Display.getWidth and getHeight, which are used to measure the screen
	 * below.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);   	 
		setContentView(R.layout.settings);

		// calculate screen dimentions
		Display display   = getWindowManager().getDefaultDisplay(); 
		screenWidth  = display.getWidth();
		screenHeight = display.getHeight();

		// get the density of the screen
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density;
		
		// check if receiving a cameraId
		Intent intent = getIntent();
		// A missing extras bundle and a bundle without the key both fall back to camera 0.
		Bundle b = intent.getExtras();
		
		if (b == null) {
			cameraId = 0;
		} else {
			cameraId = b.getInt("cameraId", 0);
		}

		// choose the file to read/write the camera settings
		SharedPreferences settings = getSharedPreferences(preferencesFile(), MODE_PRIVATE);

		settings.getInt("hadErrors", 0);

		// The zoom type row appears only when both supported and works are true (each defaults to
		// true); selected decides which entry starts chosen.
		boolean hardwareZoomWorks = settings.getBoolean("hardwareZoomWorks", true);
		boolean hardwareZoomSupported = settings.getBoolean("hardwareZoomSupported", true);
		boolean hardwareZoomSelected = settings.getBoolean("hardwareZoomSelected", true);

		zoomStepsLine = findViewById(R.id.zoomStepsLine);
		zoomStepsBottomBorder = findViewById(R.id.zoomStepsBottomBorder);

		String pictureSizes = settings.getString("pictureSizes", "");
		String currentPictureSize = settings.getString("currentPictureSize", null);

		// An empty stored string splits into a one-element array holding "", so the picture
		// spinner always has at least one entry.
		pictureSizesArray = pictureSizes.split(";");

		Spinner s = (Spinner) findViewById(R.id.resolutionSelector);

		ArrayAdapter<String> pictureSizesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, pictureSizesArray);
		pictureSizesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		s.setPrompt(getString(R.string.resolution));
		// The listener is attached before setAdapter and setSelection, so the first selection can
		// fire it and write back currentPictureSize with the value just loaded.
		s.setOnItemSelectedListener(resolutionSelectedListener);

		s.setAdapter(pictureSizesAdapter);       

		if (currentPictureSize == null) {
			s.setSelection(0);
		} else {
			// If no entry equals the stored size, the spinner keeps position 0. If several entries
			// match, the last one wins, because the loop does not break.
			for (int i=0; i< pictureSizesArray.length; i++) {
				if (pictureSizesArray[i].equals(currentPictureSize)) {
					s.setSelection(i);
				}
			}
		}

		String videoSizes = settings.getString("videoSizes", "");
		String currentVideoSize = settings.getString("currentVideoSize", null);

		videoSizesArray = videoSizes.split(";");

		// Unlike the picture list, an empty video list hides its row. INVISIBLE still reserves
		// space, so 1x1 layout params are applied to shrink the row as well.
		if (videoSizes.length() == 0) {
			findViewById(R.id.videoResolutionLine).setVisibility(View.INVISIBLE);
			findViewById(R.id.videoResolutionBottomBorder).setVisibility(View.INVISIBLE);			
			LinearLayout.LayoutParams videoResolutionParams  = new LinearLayout.LayoutParams(1,1);
			findViewById(R.id.videoResolutionLine).setLayoutParams(videoResolutionParams);
		} else {
			s = (Spinner) findViewById(R.id.videoResolutionSelector);

			// The adapter variable is reused for the video list. The video spinner gets its own
			// listener, which indexes videoSizesArray.
			pictureSizesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, videoSizesArray);
			pictureSizesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			s.setPrompt(getString(R.string.videoResolution));
			s.setOnItemSelectedListener(videoResolutionSelectedListener);

			s.setAdapter(pictureSizesAdapter);       

			if (currentVideoSize == null) {
				s.setSelection(0);
			} else {
				for (int i=0; i< videoSizesArray.length; i++) {
					if (videoSizesArray[i].equals(currentVideoSize)) {
						s.setSelection(i);
					}
				}
			}
		}

		// Maps the stored step count to a spinner position: 10→0, 20→1, 30→2, 40→3, 50→4. Any
		// other stored value leaves position 1, the entry for the default of 20.
		// zoomStepsSelectedListener applies the reverse mapping, so the two must change together.
		int zoomSteps = settings.getInt("zoomSteps", 20);

		int position = 1;

		switch (zoomSteps) {
			case 10:
				position = 0;
				break;
			case 20:
				position = 1;
				break;
			case 30:
				position = 2;
				break;
			case 40:
				position = 3;
				break;
			case 50:
				position = 4;
				break;
		}   
		
        Spinner s1 = (Spinner) findViewById(R.id.zoomStepsSelector);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.zoomSteps, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s1.setPrompt(getString(R.string.zoomSteps));
        s1.setOnItemSelectedListener(zoomStepsSelectedListener);
        s1.setAdapter(adapter);
        s1.setSelection(position); 
        
        // Quality is stored as the raw spinner position (see qualitySelectedListener), so it is
        // used directly as the selection index; the default is 1.
        int quality = settings.getInt("quality", 1);
        
        position = quality;
        
		Spinner s2 = (Spinner) findViewById(R.id.qualitySelector);

        adapter = ArrayAdapter.createFromResource(this, R.array.qualities, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s2.setPrompt(getString(R.string.quality));
        s2.setOnItemSelectedListener(qualitySelectedListener);
        s2.setAdapter(adapter);
        s2.setSelection(position);        
        

		if (hardwareZoomSupported && hardwareZoomWorks) {
			Spinner s3 = (Spinner) findViewById(R.id.zoomTypeSelector);

			// Index 0 is the application zoom and index 1 is the phone zoom. Both the selection
			// below and zoomTypesListener depend on this order.
			String[] zoomTypesArray = {getResources().getString(R.string.zoomApplication), getResources().getString(R.string.zoomPhone)};

			ArrayAdapter<String> zoomTypesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, zoomTypesArray);
			zoomTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			s3.setPrompt(getString(R.string.zoomType));
			s3.setOnItemSelectedListener(zoomTypesListener);

			s3.setAdapter(zoomTypesAdapter);

			if (hardwareZoomSelected) {
				s3.setSelection(1);
			} else {
				s3.setSelection(0);
			}
		} else {
			// Without usable hardware zoom the row is hidden and collapsed. zoomTypesListener is
			// never attached, so the stored hardwareZoomSelected is left as it is and the zoom
			// steps row stays visible.
			View zoomTypeLine = findViewById(R.id.zoomTypeLine);
			zoomTypeLine.setVisibility(View.INVISIBLE);
			findViewById(R.id.zoomTypeBottomBorder).setVisibility(View.INVISIBLE);
			LinearLayout.LayoutParams zoomTypeParams  = new LinearLayout.LayoutParams(1,1);
			zoomTypeLine.setLayoutParams(zoomTypeParams);

		}



		// Directory selector textview 
		View directoryLine = findViewById(R.id.directoryLine);
		TextView directoryTextView = (TextView) findViewById(R.id.directoryTextView);
		// Shows the current images directory; onActivityResult replaces this text after the user
		// picks a new one.
		directoryTextView.setText(ZoomCamera.imagesDirectory(getApplicationContext()).getPath());

		directoryLine.setOnClickListener(directoryListener);


		// silence shutter
		int silenceShutter = settings.getInt("silenceShutter", 0);
		CheckBox silenceShutterCheckbox = (CheckBox) findViewById(R.id.silenceShutterCheckbox);

		// Only the value 1 checks the box. Calling setChecked before the listener is attached
		// means loading does not trigger a write.
		if (silenceShutter == 1)
			silenceShutterCheckbox.setChecked(true);

		silenceShutterCheckbox.setOnCheckedChangeListener(silenceShutterListener);      

		// show preview
		int showPreview = settings.getInt("showPreview", 0);
		CheckBox showPreviewCheckbox = (CheckBox) findViewById(R.id.showPreviewCheckbox);

		if (showPreview == 1)
			showPreviewCheckbox.setChecked(true);

		showPreviewCheckbox.setOnCheckedChangeListener(showPreviewListener);


		// run with button
		int runWithButton = settings.getInt("runWithButton", 1);
		CheckBox c = (CheckBox) findViewById(R.id.runWithButtonCheckbox);

		if (runWithButton == 1)
			c.setChecked(true);

		c.setOnCheckedChangeListener(runWithButtonListener);


		// Back buton listener
		Button backButton = (Button) findViewById(R.id.backButton);
		backButton.setOnClickListener(backOnClickListener);

		// remove ads button
		LinearLayout removeAdsLine = (LinearLayout) findViewById(R.id.removeAdsLine);
		removeAdsLine.setOnClickListener(removeAdsListener);

		// whole line showPreview
		LinearLayout showPreviewLine = (LinearLayout) findViewById(R.id.showPreviewLine);
		// Tapping anywhere on the row toggles the checkbox, which fires its change listener and
		// saves the value.
		showPreviewLine.setOnClickListener(showPreviewLineListener);

		// whole line silence
		LinearLayout silenceShutterLine = (LinearLayout) findViewById(R.id.silenceShutterLine);
		silenceShutterLine.setOnClickListener(silenceShutterLineListener);

		// whole line run with button
		LinearLayout runWithButtonLine = (LinearLayout) findViewById(R.id.runWithButtonLine);
		runWithButtonLine.setOnClickListener(runWithButtonLineListener);

		// whole line rate app
		LinearLayout rateAppLine = (LinearLayout) findViewById(R.id.rateAppLine);
		rateAppLine.setOnClickListener(rateAppListener);

		// whole line other apps
		LinearLayout otherAppsLine = (LinearLayout) findViewById(R.id.otherAppsLine);
		otherAppsLine.setOnClickListener(otherAppsListener);

		// if is not the regular app, remove the ads and other apps lines
		LinearLayout linearContainer = (LinearLayout) findViewById(R.id.homeview);        
		// If the package name differs from the one compared here, the remove-ads and other-apps
		// rows and their borders are removed from the container.
		String packageName = getApplicationContext().getPackageName();     
		if (!packageName.equals("ar.com.syvalix.zoomcamera")) {
			View removeAdsBottomBorder = findViewById(R.id.removeAdsBottomBorder);
			linearContainer.removeView(removeAdsLine);
			linearContainer.removeView(removeAdsBottomBorder);
			linearContainer.removeView(otherAppsLine);
			View otherAppsBottomBorder = findViewById(R.id.otherAppsBottomBorder);
			linearContainer.removeView(otherAppsBottomBorder);
		}

	} // end onCreate()

    /**
     * Analytics tracking is paired: it starts here and stops in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
	
	@Override
	public void onPause() {
		// Any exception here, including the case where ads is null, is swallowed, so super.onPause
		// always runs.
		try {
			ads.stop = true;
			ads = null;
		} catch (Exception ex) {

		}
		super.onPause();

	}


	@Override
	public void onResume() {

		// A new Ads instance is built on every resume, using the screen values measured in
		// onCreate.
		ads = new Ads(this, null, density, screenWidth, screenHeight, null, true);      

		super.onResume();

	}

	/**
	 * Camera 0 maps to the main file and every other id maps to the front file.
	 */
	public String preferencesFile() {        
		return (cameraId == 0) ? "ar.com.syvalix.zoomcamera" : "ar.com.syvalix.zoomcamera_front";
	}

        
	/**
	 * Returns the opposite file of preferencesFile(). The checkbox listeners use it to copy their
	 * value into the other camera's settings.
	 */
	public String alternativePreferencesFile() {        
		return (cameraId != 0) ? "ar.com.syvalix.zoomcamera" : "ar.com.syvalix.zoomcamera_front";

	}

	
	/**
	 * Maps positions 0 to 5 to 200, 300, 400, 500, 750 and 1000, and any other position to 1000.
	 * For example, position 4 stores a maxZoom of 750.
	 */
	public OnItemSelectedListener maxZoomSelectedListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

			// choose which file to read/write the camera settings
			SharedPreferences settings = getSharedPreferences(preferencesFile(), MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			int maxZoom;

			switch (position) {
			case 0:
				maxZoom = 200;
				break;
			case 1:
				maxZoom = 300;
				break;
			case 2:
				maxZoom = 400;
				break;
			case 3:
				maxZoom = 500;
				break;
			case 4:
				maxZoom = 750;
				break;
			case 5:
				maxZoom = 1000;
				break;
			default:
				maxZoom = 1000;
			}

			editor.putInt("maxZoom", maxZoom);

			editor.commit();

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}

	};

	public OnItemSelectedListener zoomStepsSelectedListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

			// choose which file to read/write the camera settings
			SharedPreferences settings = getSharedPreferences(preferencesFile(), MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			int zoomSteps;

			// A position p from 0 to 4 stores (p+1)*10, so position 2 stores 30; any other
			// position stores 20. This must stay the inverse of the mapping in onCreate.
			switch (position) {
			case 0:
				zoomSteps = 10;
				break;
			case 1:
				zoomSteps = 20;
				break;
			case 2:
				zoomSteps = 30;
				break;
			case 3:
				zoomSteps = 40;
				break;
			case 4:
				zoomSteps = 50;
				break;
			default:
				zoomSteps = 20;
			}

			editor.putInt("zoomSteps", zoomSteps);

			editor.commit();

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}

	};



	public OnItemSelectedListener resolutionSelectedListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

			SharedPreferences settings = getSharedPreferences(preferencesFile(), MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			// Stores the size string rather than its index, and onCreate finds it again by equals.
			// A saved size therefore still matches if the list order changes.
			editor.putString("currentPictureSize", pictureSizesArray[position]);

			editor.commit();

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}

	};


	public OnItemSelectedListener videoResolutionSelectedListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

			SharedPreferences settings = getSharedPreferences(preferencesFile(), MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			// videoSizesArray is the array that was given to this spinner's adapter, so the
			// position indexes the same list.
			editor.putString("currentVideoSize", videoSizesArray[position]);

			editor.commit();

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}

	};
	
	public OnItemSelectedListener qualitySelectedListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

			SharedPreferences settings = getSharedPreferences(preferencesFile(), MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			// Saves the position itself. onCreate uses it directly as the selection, so the order
			// of R.array.qualities defines what each stored value means.
			editor.putInt("quality", position);
			editor.commit();

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}

	};


	public OnItemSelectedListener zoomTypesListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

			SharedPreferences settings = getSharedPreferences(preferencesFile(), MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			ZoomCamera.println(position);

			// Stores true only for position 1, the phone zoom entry built in onCreate.
			editor.putBoolean("hardwareZoomSelected", (position == 1));

			editor.commit();

			// Zoom steps are hidden while phone zoom is selected. The 1x1 params collapse the row;
			// MATCH_PARENT width and WRAP_CONTENT height restore it.
			if (position == 1) {
				// if using the phone zoom control, no need to show these options
				zoomStepsLine.setVisibility(View.INVISIBLE);
				zoomStepsBottomBorder.setVisibility(View.INVISIBLE);
				LinearLayout.LayoutParams zoomStepsParams  = new LinearLayout.LayoutParams(1,1);
				zoomStepsLine.setLayoutParams(zoomStepsParams);

			} else {
				zoomStepsLine.setVisibility(View.VISIBLE);
				zoomStepsBottomBorder.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams zoomStepsParams  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				zoomStepsLine.setLayoutParams(zoomStepsParams);
			}


		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}

	};


	public OnClickListener directoryListener =new OnClickListener() {

		@Override
		public void onClick(View v) {

			// Passes the current directory as the "directory" extra and uses request code 1, which
			// onActivityResult checks before accepting a result.
			Intent directoryIntent = new Intent(getApplicationContext(), DirectoryChooser.class);
			Bundle b = new Bundle();
			b.putString("directory", ZoomCamera.imagesDirectory(getApplicationContext()).getPath());
			directoryIntent.putExtras(b);
			startActivityForResult(directoryIntent, 1);  


		}

	};

	public OnCheckedChangeListener showPreviewListener = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			SharedPreferences settings = getSharedPreferences(preferencesFile(), MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			// Stores 1 or 0 rather than a boolean, matching the getInt read in onCreate.
			if (isChecked) editor.putInt("showPreview", 1);
			else editor.putInt("showPreview", 0);
			editor.commit();             

			// The same value is then written to the other camera's file, so switching cameras
			// keeps this option.
			settings = getSharedPreferences(alternativePreferencesFile(), MODE_PRIVATE);
			editor = settings.edit();         

			if (isChecked) editor.putInt("showPreview", 1);
			else editor.putInt("showPreview", 0);
			editor.commit();         

		}

	};


	public OnCheckedChangeListener silenceShutterListener = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			SharedPreferences settings = getSharedPreferences(preferencesFile(), MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			if (isChecked) editor.putInt("silenceShutter", 1);
			else editor.putInt("silenceShutter", 0);
			editor.commit();             

			// The value is copied to the other camera's file, just as in showPreviewListener.
			settings = getSharedPreferences(alternativePreferencesFile(), MODE_PRIVATE);
			editor = settings.edit();         

			if (isChecked) editor.putInt("silenceShutter", 1);
			else editor.putInt("silenceShutter", 0);
			editor.commit();         

		}

	};

	public OnCheckedChangeListener runWithButtonListener = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			SharedPreferences settings = getSharedPreferences(preferencesFile(), MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			if (isChecked) editor.putInt("runWithButton", 1);
			else editor.putInt("runWithButton", 0);
			editor.commit();             

			// The value is copied to the other camera's file, just as in the other checkbox
			// listeners.
			settings = getSharedPreferences(alternativePreferencesFile(), MODE_PRIVATE);
			editor = settings.edit();         

			if (isChecked) editor.putInt("runWithButton", 1);
			else editor.putInt("runWithButton", 0);
			editor.commit();         

		}

	};

	public OnClickListener backOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Every change has already been committed by its listener, so finishing needs no save
			// step.
			finish();
		}

	};


	public OnClickListener rateAppListener =new OnClickListener() {

		@Override
		public void onClick(View arg0) {

			// Starts the rating screen as a separate activity; this screen stays in the back
			// stack.
			Intent rateIntent = new Intent(getApplicationContext(), RateApp.class);
			startActivity(rateIntent);  

		}

	};


	public OnClickListener removeAdsListener =new OnClickListener() {

		@Override
		public void onClick(View arg0) {

			String url = "http://market.android.com/details?id=ar.com.syvalix.zoomcamerapro";
			// Uses an implicit VIEW intent, so any installed app that handles the URI can open it.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);  


		}

	};

	public OnClickListener showPreviewLineListener =new OnClickListener() {

		@Override
		public void onClick(View arg0) {

			CheckBox c = (CheckBox) findViewById(R.id.showPreviewCheckbox);
			// toggle() goes through the checkbox's change listener, so the new value is saved to
			// both files.
			c.toggle();


		}

	};

	public OnClickListener silenceShutterLineListener =new OnClickListener() {

		@Override
		public void onClick(View arg0) {

			CheckBox c = (CheckBox) findViewById(R.id.silenceShutterCheckbox);
			c.toggle();


		}

	};

	public OnClickListener runWithButtonLineListener =new OnClickListener() {

		@Override
		public void onClick(View arg0) {

			CheckBox c = (CheckBox) findViewById(R.id.runWithButtonCheckbox);
			c.toggle();


		}

	};

	private OnClickListener otherAppsListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Reachable only when the other-apps row was not removed in onCreate.
        	Intent otherAppsIntent = new Intent(getApplicationContext(), OtherApps.class);             
        	startActivity(otherAppsIntent);
        }
    };
    
	
	// listener when finish selecting a directory
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A cancelled chooser, or a result without a path, leaves everything unchanged.
		if ((requestCode == 1) && (resultCode == RESULT_OK) && (data.getStringExtra("ar.com.syvalix.zoomcamera.directory") != null)) {
			// The null check in the condition guarantees that the extra read again here is a
			// non-null path.
			File directory = new File(data.getStringExtra("ar.com.syvalix.zoomcamera.directory"));


			// the directory is stored in the main settings file
			SharedPreferences settings = getSharedPreferences("ar.com.syvalix.zoomcamera", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			editor.putString("directory", directory.getAbsolutePath());

			editor.commit();

			// reset the gallery's stored file list
			settings = getSharedPreferences("ar.com.syvalix.zoomcamera.gallery", MODE_PRIVATE);
			editor = settings.edit();

			// The gallery list lives in its own preferences file. Its value is replaced with the
			// string "not-set" instead of the key being removed.
			editor.putString("files", "not-set");
			editor.commit();

			// Updates the label in place, so the new path shows without recreating the activity.
			TextView directoryTextView = (TextView) findViewById(R.id.directoryTextView);
			directoryTextView.setText(directory.getAbsolutePath());

		}
	}    

}
