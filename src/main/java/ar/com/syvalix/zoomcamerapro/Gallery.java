/*
 * Shows the app's saved photos and .3gp videos in a grid, opens a tapped item in the Photo
 * activity, and lets the user long-press to select several items and delete them after a
 * confirmation. The list of file names is cached in shared preferences as one semicolon-joined
 * string. getFiles either splits that cache or rescans the images directory newest-first and
 * rewrites it, and addFile, removeFromFilesList and saveFiles keep it in step. onResume builds or
 * reloads the GalleryAdapter and, on a first start, posts a "loadGallery" message through mHandler
 * so the grid is set up on the main thread. When started for ACTION_PICK or with return flags,
 * those flags are passed to Photo, and a file it returns is handed back as this activity's result.
 */
package ar.com.syvalix.zoomcamerapro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class Gallery extends Activity{

	//Gallery
	static GridView galleryGrid;
	/**
	 * Static, so it is shared by every Gallery instance; it only changes on Honeycomb and later,
	 * where setMultipleSelection does its work.
	 */
	private static boolean multipleSelection=false;
	/**
	 * Holds the tags of the selected grid cells. switchSelectedItem toggles entries in and out,
	 * selection mode ending clears it, and deleteSelectedFiles walks it.
	 */
	static ArrayList<String> selectedPaths = new ArrayList<String>();
	/**
	 * These are defaults until loadGallery recomputes them from the screen width; imageHeight is
	 * then kept at 9/16 of columnWidth.
	 */
	static int columnWidth=320;
	static int imageHeight=180;
	int screenHeight;
	int screenWidth;
	public float density;
	GalleryAdapter galleryAdapter;
	ImageView cancelSelectionButton;
	ImageView deleteSelectedButton;
	RelativeLayout mainHolder;

	/**
	 * Stays -1 until an item is opened in normal mode, then holds that grid position.
	 */
	public int lastSelectedItem=-1;
	/**
	 * Set in onCreate from extras or ACTION_PICK and forwarded to Photo with every opened item.
	 */
	private boolean mustReturnPhoto = false;
	private boolean mustReturnVideo = false;

	//ADS
	Ads ads;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);

		//Screen parameters
		Display display = getWindowManager().getDefaultDisplay();	
		// Raw pixel sizes: loadGallery uses the width to pick the column count, and Ads receives
		// both.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density;

		//Views
		mainHolder = (RelativeLayout)findViewById(R.id.main_holder);
		ImageView backToCameraButton = (ImageView)findViewById(R.id.backToCameraButton);
		cancelSelectionButton = (ImageView)findViewById(R.id.cancelSelection);
		deleteSelectedButton = (ImageView)findViewById(R.id.deleteSelected);

		//Clicklisteners
		backToCameraButton.setOnClickListener(backToCameraListener);


		//Show loading text
		Toast t = Toast.makeText(getApplicationContext(), R.string.loadingGallery, Toast.LENGTH_SHORT);
		t.show();

		//Check if this app was started from other app and capture parameters
		Intent i = getIntent();
		Bundle b = i.getExtras();
		// Without extras, both return flags stay false unless the ACTION_PICK check below sets
		// one.
		if(b!=null){
			mustReturnPhoto = b.getBoolean("mustReturnPhoto", false);
			mustReturnVideo = b.getBoolean("mustReturnVideo", false);
		}

		String intentAction = i.getAction();
		if(intentAction!=null && intentAction.equals(Intent.ACTION_PICK)){
			if("image/*".equals(i.getType())){
				mustReturnPhoto=true;
			}else{
				mustReturnVideo=true;
			}
		}				
		
		// Created on the main thread, so posted messages run there. Dispatch uses exact string
		// equality on msg.obj, and an obj that is not a String fails the cast.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String action = (String) msg.obj;				
				if(action.equals("loadGallery")){
					loadGallery();
				}else if (action.equals("nofityDatasetChanged")) {
					galleryAdapter.notifyDataSetChanged();
				}

			}
		};				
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
	
	/**
	 * Leaves selection mode, drops the grid reference and stops the ads; the try block swallows
	 * any exception so super.onPause still runs.
	 */
	public void onPause() {
		try {
			setMultipleSelection(false);
			// With galleryGrid null, the next onResume takes the first-start branch and runs
			// loadGallery again.
			galleryGrid=null;
			ads.stop=true;
			ads=null;
		} catch (Exception e) {
			//Silence is golden
		}		
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// The adapter is only created in onResume, so it is null if the activity is destroyed
		// before ever resuming.
		if(galleryAdapter!=null){
			galleryAdapter.stopThread();
		}
		super.onDestroy();
	}

	public void onResume() {
		//Ads
		ads = new Ads(this, null, density, screenWidth, screenHeight, null, true);
		// The adapter is created once; later resumes re-read the file list into the same adapter.
		if(galleryAdapter==null){
			//Gallery adapter first instance
			galleryAdapter = new GalleryAdapter(this, density, mHandler);
		}else{
			//Only update gallery adapter
			galleryAdapter.loadDataSet(this);
		}
		if(galleryGrid==null){
			//First start
			new Thread() {
				@Override
				public void run() {
					Message msg = new Message();
					msg.obj="loadGallery";
					mHandler.sendMessage(msg);
				};
			}.start();
		}else{
			//Update dataset
			galleryAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	public void loadGallery(){
		//Gallery
		galleryGrid = (GridView) findViewById(R.id.galleryGrid);
		// Narrow screens get two columns. Example: width 480 at density 1.5 gives 240 - 12 = 228
		// px, height 228*9/16 = 128. Wider screens aim for about 160 dp per column: width 1280 at
		// density 2 gives round(1280/320) = 4 columns, 320 - 16 = 304 px, height 171.
		if(screenWidth<640){
			//Phone: two columns
			columnWidth= (int) (screenWidth/2f)-(int) (8*density);
		}else{
			int numberOfColumns = Math.round(screenWidth/(160*density));
			columnWidth = (int) ((float) screenWidth/numberOfColumns)-(int) (8*density); 
		}
		ZoomCamera.println("Column width: "+columnWidth);
		//Images have a standard 16:9 aspect ratio, so the height is already calculated for any width
		imageHeight = columnWidth*9/16;
		// Set adapter
		galleryGrid.setColumnWidth(columnWidth);
		galleryGrid.setAdapter(galleryAdapter);

		//Gallery Clicklistener
		galleryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// In selection mode a tap toggles the cell; otherwise the cell's tag holds the
				// file name passed to openFile.
				if(multipleSelection) {
					switchSelectedItem(v,position);						
				}else{
					String f = (String) v.getTag();
					lastSelectedItem=position;
					openFile(f);
				}
			}
		});
		//Gallery Long Clicklistener
		galleryGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Selection mode starts only on Honeycomb and later. Returning true consumes the
				// long press, so no normal click follows it.
				if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.HONEYCOMB){
					setMultipleSelection(true);
					galleryGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);						
					switchSelectedItem(v,position);
				}
				return true;
			}
		});
	}

	/**
	 * Membership of the tag in selectedPaths decides the toggle: a new tag is added, highlighted
	 * yellow and checked, a present one is removed and reset to white. Once no cell is checked,
	 * selection mode ends, which also clears selectedPaths.
	 */
	public void switchSelectedItem(View v, int pos) {
		if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.HONEYCOMB){
			String f = (String) v.getTag();
			if(!selectedPaths.contains(f)){
				selectedPaths.add(f);
				v.setBackgroundColor(Color.YELLOW);
				galleryGrid.setItemChecked(pos, true);
			}else{
				selectedPaths.remove(f);
				v.setBackgroundColor(Color.WHITE);
				galleryGrid.setItemChecked(pos, false);
			}
			if(galleryGrid.getCheckedItemCount()==0){
				setMultipleSelection(false);
			}
		}
	}

	/**
	 * Turning the mode off also empties selectedPaths and clears checked states. The null checks
	 * matter because galleryGrid is null before loadGallery and after onPause.
	 */
	public void setMultipleSelection(boolean multiple) {
		if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.HONEYCOMB){
			multipleSelection = multiple;
			if(multiple){
				cancelSelectionButton.setVisibility(View.VISIBLE);
				deleteSelectedButton.setVisibility(View.VISIBLE);
				if(galleryGrid!=null){
					galleryGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
				}
			}else{
				selectedPaths.clear();
				cancelSelectionButton.setVisibility(View.INVISIBLE);
				deleteSelectedButton.setVisibility(View.INVISIBLE);
				if(galleryGrid!=null){
					galleryGrid.setChoiceMode(GridView.CHOICE_MODE_NONE);
					galleryGrid.clearChoices();
				}
			}			
		}
	}

	/**
	 * Only the positive button acts; the negative button shares the listener but falls through the
	 * switch and just closes the dialog.
	 */
	public void deleteSelected(View v) {
		Gallery gallery =this;
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					deleteSelectedFiles(gallery);
					// Deletion must come first, because setMultipleSelection(false) clears the
					// selectedPaths list that deleteSelectedFiles iterates.
					setMultipleSelection(false);
					break;
				}
			}
		};

		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(Gallery.this);
		builder.setMessage(R.string.areYouSure).setPositiveButton(R.string.yes, dialogClickListener)
		.setNegativeButton(R.string.no, dialogClickListener).show();

	}

	public void cancelSelection(View v) {
		setMultipleSelection(false);		
	}

	/**
	 * The "not-set" default tells a missing cache apart from an empty one, and readDirectory true
	 * forces a rescan. An empty saved list is stored as "", which splits to one empty string and
	 * is skipped; "b.jpg;a.3gp;" yields [b.jpg, a.3gp]. Any exception gives an empty list.
	 */
	public static ArrayList<String> getFiles(Context context, boolean readDirectory) {
		ArrayList<String> fileNamesArrayList;
		try {
			String fileNamesString = context.getSharedPreferences("ar.com.syvalix.zoomcamera.gallery", MODE_PRIVATE).getString("files", "not-set");
			if(!fileNamesString.equals("not-set") && !readDirectory){
				//Files list is up-to-date, so we should load it from shared preferences
				fileNamesArrayList = new ArrayList<String>();
				for(String fileName:fileNamesString.split(";")){
					if(!fileName.equals("")){
						fileNamesArrayList.add(fileName);
					}
				}		
			}else{
				//The Files list is not up to date, so we have to read the saved files on disk and save the new list
				File imagesDir = ZoomCamera.imagesDirectory(context);
				File thumbsDir = ZoomCamera.thumbsDirectory(context);
				// If either directory is missing, an empty list is returned and the cache is left
				// as it was.
				if(imagesDir.exists() && imagesDir.isDirectory() && thumbsDir.exists() && thumbsDir.isDirectory()){

					final ArrayList<String> filesList = new ArrayList<String>();			        

					//Files filter
					FilenameFilter fileNameFilter = new FilenameFilter() {
						@Override
						public boolean accept(File dir, String name) {
							try {
								// Only names ending in .jpg or .3gp are listed; other files in the
								// directory are ignored.
								return (name.endsWith(".jpg") || name.endsWith(".3gp"));
							} catch (Exception e) {
								return false;
							}
						}
					};

					File[] mFiles = imagesDir.listFiles(fileNameFilter);
					Arrays.sort(mFiles, new Comparator<File>(){
						@Override
						public int compare(File f1, File f2) {							
							// Sorts by descending modification time so the newest file comes
							// first; getLastThumb relies on index 0 being the newest.
							return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
						}
					});

					//Read every file and make a list 
					for (File file : mFiles) {							
						filesList.add(file.getName());							
					}

					//Save the files list
					saveFiles(context, filesList);

					//Return the files array
					fileNamesArrayList = filesList; 
				}else{
					//Directory doesnt exists so return empty array
					fileNamesArrayList = new ArrayList<String>();
				}
			}
		} catch (Exception e) {
			//Return empty array
			fileNamesArrayList = new ArrayList<String>();
		}
		return fileNamesArrayList;
	}

	public static void saveFiles(Context c, ArrayList<String> fileNamesArrayList) {
		SharedPreferences settings = c.getSharedPreferences("ar.com.syvalix.zoomcamera.gallery", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// concat puts ';' after every name, so the stored string ends with a delimiter.
		editor.putString("files", concat(fileNamesArrayList,";"));
		editor.commit();		
	}

	/**
	 * Prepends the name so the newest file stays first. Without a cache it does nothing, since the
	 * next getFiles rescans the directory anyway.
	 */
	public static void addFile(Context c, String fileName) {
		SharedPreferences settings = c.getSharedPreferences("ar.com.syvalix.zoomcamera.gallery", MODE_PRIVATE);
		String oldFileNames = settings.getString("files", "not-set");
		if (!oldFileNames.equals("not-set")) {
			//We should save this file because there is a list already saved in shared preferences
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("files", fileName+";"+oldFileNames);
			editor.commit();			
		}
	}

	/**
	 * Drops every entry equal to fileName, duplicates included, and rewrites the cache; a null
	 * context or a missing cache leaves it untouched.
	 */
	public static void removeFromFilesList(Context c, String fileName) {
		if(c!=null){
			SharedPreferences settings = c.getSharedPreferences("ar.com.syvalix.zoomcamera.gallery", MODE_PRIVATE);
			String oldFileNames = settings.getString("files", "not-set");
			if (!oldFileNames.equals("not-set")) {
				String[] oldFileNamesArray = oldFileNames.split(";");
				ArrayList<String> newFileNamesArrayList = new ArrayList<String>(); 
				for(String fileNameIterator : oldFileNamesArray){
					if(!fileNameIterator.equals(fileName)){
						newFileNamesArrayList.add(fileNameIterator);
					}
				}
				//And now we save the new files list
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("files", concat(newFileNamesArrayList,";"));
				editor.commit();
			}
		}
	}

	/**
	 * Each path is deleted and removed through ZoomCamera.galleryRemoveMedia, then the adapter
	 * reloads and redraws, and the stored last-thumbnail path is refreshed.
	 */
	public void deleteSelectedFiles(Activity a) {
		for(String path : selectedPaths){
			deleteFile(a,path);			
			ZoomCamera.galleryRemoveMedia(a, path);
		}
		galleryAdapter.loadDataSet(this);
		galleryAdapter.notifyDataSetChanged();		
		getLastThumb();
	}

	/**
	 * The cache is updated at once, but the disk deletion runs on a background thread, so the
	 * files may still exist briefly after this returns.
	 */
	public static void deleteFile(Context c, String fileName) {		
		removeFromFilesList(c,fileName);
		final File imagesDirectory = ZoomCamera.imagesDirectory(c);
		final File thumbsDirectory = ZoomCamera.thumbsDirectory(c);
		Thread thread = new Thread(){
			@Override
			public void run() {
				// Assumes a four-character extension: "clip.3gp" gives "clip", so the thumbnails
				// deleted are "clip.jpg" and, if present, "clip_big.jpg".
				String fileNameWithoutExtension = fileName.substring(0, fileName.length()-4);
				File file = new File(imagesDirectory,fileName);
				File thumbFile = new File(thumbsDirectory,fileNameWithoutExtension+".jpg");
				File thumbBigFile = new File(thumbsDirectory,fileNameWithoutExtension+"_big.jpg");
				file.delete();
				thumbFile.delete();
				if(thumbBigFile.exists()){
					thumbBigFile.delete();
				}
			}
		};
		thread.start();

	}

	public void openFile(String f) {
		if(f.endsWith(".3gp")){
			//Show video
			showVideo(f);			
		}else{
			//Show photo
			showPhoto(f);
		}
	}

	/**
	 * Example: item 0 "/x/IMG1.3gp" stores thumbsDir + "/IMG1.jpg" as lastThumbPath in the
	 * ZoomCamera preferences; an empty adapter leaves the preference unchanged.
	 */
	public void getLastThumb() {
		if(galleryAdapter.getCount()>0 && galleryAdapter.getItem(0)!=null){
			//Now we get the first image in files list (because the list is always ordered from newest to oldest)
			String path = (String) galleryAdapter.getItem(0);
			File f = new File(path);
			File thumbsDir = ZoomCamera.thumbsDirectory(this);
			String thumbPath = thumbsDir.getPath()+File.separator+f.getName().substring(0,f.getName().length()-4)+".jpg";
			SharedPreferences sp = getSharedPreferences(ZoomCamera.preferencesFile(), MODE_PRIVATE);
			SharedPreferences.Editor e = sp.edit();
			e.putString("lastThumbPath",thumbPath);
			e.commit();
		}
	}

	/**
	 * Photo, started with request code 0, which onActivityResult checks for; showVideo differs
	 * only in using the "video" key.
	 */
	public void showPhoto(String f) {
		Intent photoIntent = new Intent(getApplicationContext(), Photo.class);		
		Bundle b = new Bundle();
		b.putString("photo", f);
		b.putBoolean("mustReturnPhoto", mustReturnPhoto);
		b.putBoolean("mustReturnVideo", mustReturnVideo);
		photoIntent.putExtras(b);
		startActivityForResult(photoIntent,0);		
	}

	public void showVideo(String f) {
		Intent videoIntent = new Intent(getApplicationContext(), Photo.class);		
		Bundle b = new Bundle();
		b.putString("video", f);
		b.putBoolean("mustReturnPhoto", mustReturnPhoto);
		b.putBoolean("mustReturnVideo", mustReturnVideo);
		videoIntent.putExtras(b);
		startActivityForResult(videoIntent,0);		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The returned path is passed back both as an extra and as a file URI in the data, and
		// finish() delivers it to the caller. If the extra is absent, the gallery stays open.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			//Photo activity returned something
			Intent returnIntent = new Intent();
			if(data.getStringExtra("ar.com.syvalix.zoomcamera.returnFile")!=null){
				returnIntent.putExtra("ar.com.syvalix.zoomcamera.returnFile",data.getStringExtra("ar.com.syvalix.zoomcamera.returnFile"));
				returnIntent.setData(Uri.fromFile(new File(data.getStringExtra("ar.com.syvalix.zoomcamera.returnFile"))));
				setResult(Activity.RESULT_OK,returnIntent);
				finish();
			}
		}
	}

	/**
	 * f is a bare name resolved against the images directory. Videos and photos both go out as
	 * "image/jpg"; only the chooser title differs.
	 */
	public void shareFile(String f) {
		Intent shareCaptionIntent = new Intent(Intent.ACTION_SEND);
		shareCaptionIntent.setType("image/jpg");
		File file = new File(ZoomCamera.imagesDirectory(getApplicationContext()),f);
		Uri imageFileUri = Uri.fromFile(file);				
		shareCaptionIntent.putExtra(Intent.EXTRA_STREAM, imageFileUri);
		if(f.endsWith(".3gp")){			
			startActivity(Intent.createChooser(shareCaptionIntent,getText(R.string.shareThisVideo)));
		}else{			
			startActivity(Intent.createChooser(shareCaptionIntent,getText(R.string.shareThisPhoto)));			
		}
	}

	/**
	 * finish() returns to whichever activity started the gallery.
	 */
	public void backToCamera() {
		finish();
	}

	// Back to camera button
	private View.OnClickListener backToCameraListener = new View.OnClickListener() {
		public void onClick(View v) {
			backToCamera();
		}
	};
	
	//Main listener
	Handler mHandler;	
	
	//Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);		
		// Item ids are ZoomCamera's menu constants, matched again in onOptionsItemSelected.
		menu.add(0, ZoomCamera.MENU_SETTINGS, 0, R.string.menuSettings);
		menu.add(0, ZoomCamera.MENU_HELP, 0, R.string.menuHelp);
		menu.add(0, ZoomCamera.MENU_ABOUT, 0, R.string.menuAbout);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unknown ids return false so the framework can keep handling the item.
		switch (item.getItemId()) {
		case ZoomCamera.MENU_SETTINGS:
			Intent settingsIntent = new Intent(getApplicationContext(), Settings.class);
			startActivity(settingsIntent);
			break;
		case ZoomCamera.MENU_ABOUT:
			Intent aboutIntent = new Intent(getApplicationContext(), About.class);
			startActivity(aboutIntent);
			break;
		case ZoomCamera.MENU_HELP:
			Intent helpIntent = new Intent(getApplicationContext(), Help.class);
			startActivity(helpIntent);
			break;
		default:
			return false;
		}
		return true;
	}

	//Some utils
	public static String concat(ArrayList<String> arrayList, String delimiter) {
		// Every element is followed by the delimiter, the last included: ["a","b"] gives "a;b;",
		// and an empty list gives "".
		StringBuilder sb = new StringBuilder();
		for (String s: arrayList)
			sb.append(s).append(delimiter);
		return sb.toString();
	}


	public void printMemory() {
		//Debug trace memory
		String memoryInfo = "VM Heap Size: "+String.format("%.2f",((Runtime.getRuntime().totalMemory()/1048576f)));
		memoryInfo += " - VM Used: "+String.format("%.2f",((Runtime.getRuntime().totalMemory()/1048576f)-(Runtime.getRuntime().freeMemory())/1048576f));
		memoryInfo += " - Native: "+String.format("%.2f",  (Debug.getNativeHeapAllocatedSize()/1048576f));
		memoryInfo += " - VM LIMIT: "+String.format("%.2f",((Runtime.getRuntime().maxMemory())/1048576f));
		ZoomCamera.println(memoryInfo);
	}
}
