/*
 * Lists the subdirectories of the current folder as tappable rows, each row tagged with its
 * absolute path. Tapping a row makes it current and rebuilds the list. An empty tag instead
 * switches to the storage list from StorageOptions. Writable folders get a select button that
 * returns the path. An Ads helper is created in onResume and stopped in onPause, so its polling
 * thread runs only while the activity is in the foreground.
 */
package ar.com.syvalix.zoomcamerapro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Browses folders and returns the chosen absolute path in the "ar.com.syvalix.zoomcamera.directory"
 * extra with RESULT_OK. A missing "directory" extra ends the activity at once.
 */
public class DirectoryChooser extends Activity {

	/**
	 * The folder currently listed; enterDirectory replaces it and listFiles reads it.
	 */
	File directory;
	public float density;
	private Ads ads;
	private int screenWidth;
	private int screenHeight;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.directory_chooser);
        
        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
		screenHeight = display.getHeight();
        
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density;
		
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        
        // mkdir creates only the last path segment. If a parent is missing, the later listing
        // returns null and only the header and parent rows are shown.
        if(extras != null && extras.getString("directory") != null){
        	directory = new File(extras.getString("directory"));
        	
        	try{
        		if(!directory.exists()) directory.mkdir();
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }else{
        	// The return keeps listFiles from running with a null directory.
        	finish();
        	return;
        }
        listFiles();
    }
    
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
    public void onPause(){
    	try{
	    	// Setting stop makes AdsThread post removeAll and exit; the catch absorbs a null ads.
	    	ads.stop = true;
			ads = null;
    	}catch(Exception e){
    		
    	}
		super.onPause();
	}
	
	@Override
	public void onResume(){
		// A null mainHolder sends the smart banner into the adsView strip. Each resume builds a
		// fresh helper and polling thread.
		ads = new Ads(this, null, density, screenWidth, screenHeight, null, true);
		super.onResume();
	}
    
	/**
	 * Builds the header and the divider, then one row per storage path with no select button. On
	 * any exception it falls back to listing the current directory.
	 */
	public void listStorageUnits(){
		try{
			LinearLayout container = (LinearLayout) findViewById(R.id.directoriesContainer);
			container.removeAllViews();
			
			TextView link = new TextView(getApplicationContext());
			link.setText(R.string.storage_units);
			link.setSingleLine(false);
			link.setPadding(0, 10, 0, 10);
			link.setTextColor(0xFF99FF99);
			link.setTextSize(17);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			           LinearLayout.LayoutParams.MATCH_PARENT,
			           LinearLayout.LayoutParams.WRAP_CONTENT);
			link.setLayoutParams(lp);
			container.addView(link);
			
			View v = new View(getApplicationContext());
			v.setBackgroundColor(0xaaFFFFFF);
			LinearLayout.LayoutParams lpv = new LinearLayout.LayoutParams(
			           LinearLayout.LayoutParams.MATCH_PARENT,
			           2);
			lpv.setMargins(0, 0, 0, 10);
			v.setLayoutParams(lpv);
			
			container.addView(v);
			
			StorageOptions.determineStorageOptions(this);
			
			// The labels array is indexed in step with paths, so it needs at least as many
			// entries.
			for(int i=0; i<StorageOptions.paths.length; i++){
				addDirectoryLine(container, StorageOptions.paths[i], StorageOptions.labels[i], false);
			}
		}catch(Exception e){
			e.printStackTrace();
			listFiles();
		}
	}
    
    public void listFiles(){
		// The filter keeps only directories. The result is null when the folder cannot be listed,
		// and the null checks below cover that case.
		File[] directories = directory.listFiles( new FileFilter() {
			public boolean accept( File pathname ){
				return pathname.isDirectory();
			}
		});
		
		if( directories != null ){
			//Sort them aphabetically
			Arrays.sort( directories, new Comparator<File>() {
				public int compare( File f1, File f2 ){
					// Comparing lowercased names keeps the order case-insensitive, so "alpha",
					// "Beta", "camera" sort in that order rather than with "Beta" first.
					return f1.getName().toLowerCase().compareTo( f2.getName().toLowerCase());
				}
			});
		}
		
		LinearLayout container = (LinearLayout) findViewById(R.id.directoriesContainer);
		container.removeAllViews();
		
		TextView link = new TextView(getApplicationContext());
		link.setText(directory.getAbsolutePath());
		link.setSingleLine(false);
		link.setPadding(0, 10, 0, 10);
		link.setTextColor(0xFF99FF99);
		link.setTextSize(17);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
		           LinearLayout.LayoutParams.MATCH_PARENT,
		           LinearLayout.LayoutParams.WRAP_CONTENT);
		link.setLayoutParams(lp);
		container.addView(link);
		
		View v = new View(getApplicationContext());
		v.setBackgroundColor(0xaaFFFFFF);
		LinearLayout.LayoutParams lpv = new LinearLayout.LayoutParams(
		           LinearLayout.LayoutParams.MATCH_PARENT,
		           2);
		lpv.setMargins(0, 0, 0, 10);
		v.setLayoutParams(lpv);
		container.addView(v);
		
		// At the filesystem root getParentFile is null. The empty tag on this row is the marker
		// enterDirectory uses to show storage units.
		if(directory.getParentFile() != null){
			addDirectoryLine(container, directory.getParentFile().getAbsolutePath(), "< " + getString(R.string.parent), false);
		}else{
			addDirectoryLine(container, "", "< " + getString(R.string.storage_units), false);
		}
		
		if( directories != null ){
			for( File file: directories ){
				// Only writable folders can be selected.
				addDirectoryLine(container, file.getAbsolutePath(), file.getName(), file.canWrite());
	        }
		}
	}
    
    public void addDirectoryLine(LinearLayout container, String absolutePath, String directoryName, boolean showSelectButton){
    	LinearLayout ll = new LinearLayout(getApplicationContext());
    	// Each row is 40 dp high, for example 80 px at density 2.
    	LayoutParams lpll = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                (int) (40 * density));
    	ll.setPadding(3, 3, 3, 3);
    	ll.setGravity(Gravity.CENTER_VERTICAL);
    	ll.setTag(absolutePath);
    	ll.setOnClickListener(enterDirectory);
    	ll.setLayoutParams(lpll);
    	
    	TextView link = new TextView(getApplicationContext());
    	link.setText(directoryName);
    	link.setSingleLine(true);
    	link.setTextSize(18);
    	link.setTextColor(Color.WHITE);
    	link.setEllipsize(TextUtils.TruncateAt.END);
		// A width of 1 with weight 1 lets the name fill whatever the button leaves, ellipsized at
		// the end.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT);
		lp.weight = 1;
		link.setLayoutParams(lp);
		ll.addView(link);
		
		if(showSelectButton){
			Button button = new Button(getApplicationContext());
			button.setTag(absolutePath);
			button.setText(R.string.select);
			button.setTextSize(16);
			LayoutParams lpbutton = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT);
			button.setLayoutParams(lpbutton);
			button.setOnClickListener(selectDirectory);
			ll.addView(button);
		}
		container.addView(ll);
	}
    
    public OnClickListener enterDirectory = new OnClickListener(){
		public void onClick(View v){
			// Highlights the tapped row briefly; the rebuild below discards it.
			v.setBackgroundColor(0x33FFFFFF);
			String newDirectory = (String) v.getTag();
			if(newDirectory.equals("")){
				listStorageUnits();
			}else{
				directory = new File(newDirectory);
				listFiles();
			}
		}
	};
	
	public OnClickListener selectDirectory = new OnClickListener(){
		public void onClick(View v){
			
			Intent returnIntent = new Intent();
	        // The returned path is the absolute path stored in the button's tag by
	        // addDirectoryLine.
	        returnIntent.putExtra("ar.com.syvalix.zoomcamera.directory", (String)v.getTag());
	        setResult(RESULT_OK, returnIntent);     
	        finish();
		}
	};
}
