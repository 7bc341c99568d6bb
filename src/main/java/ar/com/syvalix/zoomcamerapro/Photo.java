/*
 * Shows one saved photo or video full-screen, with zoom and pan for photos, swiping between
 * gallery files, rotate, delete and share, and an optional OK button that hands the file back to
 * the caller. onCreate places every control by absolute margins computed from screen size and
 * density, loads the file named in the intent extras, and then starts ZoomThread. Most listeners
 * and dialogs only set flags such as zoomIn, nextPhoto or deletePhoto. ZoomThread polls these
 * flags every 20 ms and posts action strings to mHandler, which runs the matching method on the
 * main thread. Photo geometry is shared through defaultZoomWidth/Height, zoomPercent and the two
 * image margins.
 */
package ar.com.syvalix.zoomcamerapro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Photo extends Activity {

	/**
	 * The activity itself, kept so inner listeners and the handler can pass a Context to Gallery
	 * and Facebook calls.
	 */
	Context context;

	/**
	 * Overwritten in onCreate with the default display's size in pixels; every absolute margin
	 * below is derived from these two values.
	 */
	public int screenHeight = 1024;
	public int screenWidth = 768;
	
	/**
	 * Pixel size of the decoded photo, set by loadPhoto; if decoding yields no bitmap, it falls
	 * back to the screen size.
	 */
	public double cameraHeight = 1024;
	public double cameraWidth = 768;
	
	/**
	 * Photo size at 100% zoom, meaning the photo shrunk to fit the screen with its aspect ratio
	 * kept; computed by calculateDefaultZoomSize.
	 */
	public double defaultZoomHeight = 1024;
	public double defaultZoomWidth = 768;
	
	/**
	 * Zoom as a percentage of the default size; zoomIn and zoomOut move it in steps of 20, between
	 * 100 and 1000.
	 */
	public int zoomPercent = 100;

	/**
	 * Finger positions as event coordinates plus the current image margin; they are reset to -1 on
	 * ACTION_UP.
	 */
	public float lastTouchX = 0;
	public float lastMoveX = 0;
	public float lastTouchY = 0;
	public float lastMoveY = 0;
	/**
	 * Time of the last ACTION_DOWN; 0 means no gesture is in progress, which disables both panning
	 * and swipe detection.
	 */
	public long lastTouchTime = 0;
	/**
	 * Time of the previous ACTION_DOWN, used to spot a second tap within 300 ms; 0 after a double
	 * tap so a third tap starts over.
	 */
	public long lastTouchTimeDoubleTap = 0;
	/**
	 * Offset of imageHolder from the screen's top-left corner; it goes negative when the zoomed
	 * image is larger than the screen on that axis.
	 */
	public int imageMarginLeft = 0;
	public int imageMarginTop = 0;
	public float density;
	
	/**
	 * Time of the last zoom step posted by ZoomThread; holding a zoom button then steps at most
	 * once every 150 ms.
	 */
	public long lastZoom;
	
	/**
	 * Set by the zoom buttons while they are pressed and read by ZoomThread to repeat zoom steps.
	 */
	public boolean zoomIn = false;
	public boolean zoomOut = false;
	/**
	 * Guards previousPhoto and nextPhoto against overlapping runs; ZoomThread does not post a
	 * navigation action while this is true.
	 */
	public boolean changingPhoto = false;
	/**
	 * Request flags that ZoomThread turns into handler actions and then clears: delete after the
	 * confirm dialog, reload after a rotation, and navigation after a swipe.
	 */
	public boolean deletePhoto = false;
	public boolean reloadPhoto = false;
	public boolean nextPhoto;
	public boolean previousPhoto;
	long adCreationTime = 0;
	
	RelativeLayout mainHolder;
	AdView adView;
	private Ads ads;
	boolean adShown = false;
	int adMargin = -50;
	
	/**
	 * Replaced by a fresh instance in every loadVideo; it is always inserted into mainHolder at
	 * index 1.
	 */
	MyVideoView videoView;
	/**
	 * On-screen size of the video view, filled by getVideoPreviewSize and used by showVideoUI to
	 * centre it.
	 */
	double videoWidth = 0;
	double videoHeight = 0;
	
	public ImageView image;
	public FrameLayout imageHolder;
	ImageView moreZoom;
	ImageView lessZoom;
	ImageView galleryImage;
	Bitmap photo;
	/**
	 * Snapshot of the gallery list from Gallery.getFiles, refetched before each navigation or
	 * delete so the indexes match the files on disk.
	 */
	private ArrayList<String> files;
	private int buttonMargin;
	private int buttonSize;
	public ZoomThread zoomThread;
	Handler mHandler;
	public String currentFilename;
	
	/**
	 * Read from the intent extras; when set, the OK button appears for files of the matching type
	 * and returnFile sends the path back.
	 */
	boolean mustReturnPhoto = false;
	boolean mustReturnVideo = false;
	
	ImageView playButton;
	ImageView pauseButton;
	ImageView stopButton;
	TextView playingTime;
	
	ImageView rotateLeftButton;
	ImageView rotateRightButton;
	
	View seekLine;
	ImageView playBig;
	ImageView positionKnob;
	/**
	 * While true, updateVideoTime leaves the position knob where it is.
	 */
	boolean movingPositionKnob = false;
	long lastPlayingTimeUpdate = 0;
	/**
	 * Video length in ms; -1 means not known yet, and updateVideoTime keeps asking the view until
	 * it gets a positive value.
	 */
	int videoDuration = -1;
	/**
	 * Distance in dp from the bottom of the screen to the top of the seek line; 40 by default or
	 * 90 for the package name checked in onCreate.
	 */
	int seekLineTop;
	int seekLineLeft;
	int seekLineWidth;

	/**
	 * Time of the last showToast call; ZoomThread hides the toast once 1200 ms have passed.
	 */
	long lastToastCreationTime;
	TextView toast;
	ImageView batteryIcon;
	TextView batteryText;	
	
	/**
	 * Bitmap shown on the gallery button, loaded from the path saved in preferences.
	 */
	Bitmap lastThumb;
	/**
	 * Limits battery refreshes to one every 2000 ms.
	 */
	long lastBatteryTime;
	
	/**
	 * Loop condition for ZoomThread; cleared in onDestroy so the thread ends.
	 */
	boolean runThread = true;
	
	Button okButton; 
	  
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.photo);
        
        try {
        	// Lets the viewer show over the lock screen and keeps the display on; any failure is
        	// ignored, and the viewer runs without these flags.
        	Window w = getWindow();
        	w.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | 
        			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        	w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) { }
        
        mainHolder = (RelativeLayout) findViewById(R.id.main_holder);    
        Display display = getWindowManager().getDefaultDisplay(); 
    	// Size in pixels of the default display; controls are placed by margins from the top-left
    	// corner, so these values set every position.
    	screenWidth = display.getWidth();  // deprecated
    	screenHeight = display.getHeight();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		density =dm.density;
		ZoomCamera.density = density; // ZoomCamera.buttonSize reads it

		// An initial video view is placed at index 1, so loadPhoto and loadVideo always have a
		// view to remove, hide or stop.
		videoView = new MyVideoView(this);
		mainHolder.addView(videoView,1);
		
		try { videoView.setOnTouchListener(imageTouchListener); } catch (Exception e) { }
        
        imageHolder=(FrameLayout) findViewById(R.id.imageHolder);
        image = (ImageView) findViewById(R.id.image);        
        image.setOnTouchListener(imageTouchListener);

    	galleryImage = (ImageView) findViewById(R.id.galleryImage);
    	moreZoom = (ImageView) findViewById(R.id.moreZoom);
    	lessZoom = (ImageView) findViewById(R.id.lessZoom);
    	
    	playButton = (ImageView) findViewById(R.id.playButton);
    	pauseButton = (ImageView) findViewById(R.id.pauseButton);
    	stopButton = (ImageView) findViewById(R.id.stopButton);
    	rotateLeftButton = (ImageView) findViewById(R.id.rotateLeftButton);
    	rotateRightButton = (ImageView) findViewById(R.id.rotateRightButton);
    	playBig = (ImageView) findViewById(R.id.playBig);
    	playingTime = (TextView) findViewById(R.id.playingTime);
    	
    	seekLine = findViewById(R.id.seekLine);
    	positionKnob = (ImageView) findViewById(R.id.positionKnob);
    	okButton = (Button) findViewById(R.id.okButton);

    	// For the package name checked here, the battery widgets shift 320 dp to the left. With
    	// density 2 and a width of 1280 px, batteryText starts at 1280 - 640 - 84 = 556 px.
    	float adLeft = 0;
    	if ( getApplication().getPackageName().equals("ar.com.syvalix.zoomcamera")) {
    		adLeft = 320 * density ;
    	} 

    	batteryText = (TextView) findViewById(R.id.batteryText);
    	placeView(batteryText, (int) (screenWidth - adLeft - 42*density), (int) (screenHeight - 25*density), 
    			(int) (40*density), (int) (30*density));
    	batteryText.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
    	
    	batteryIcon = (ImageView) findViewById(R.id.batteryIcon);
    	placeView(batteryIcon, (int) (screenWidth - adLeft - 65*density), (int) (screenHeight - 27*density), 
    			(int) (30*density), (int) (30*density));
    	
		// If a "photo" extra is present it wins and is loaded as a picture; otherwise the "video"
		// extra is loaded as a video.
		Intent i = getIntent();
		Bundle b = i.getExtras();
		if(b!=null) {
			mustReturnPhoto = b.getBoolean("mustReturnPhoto",false);
			mustReturnVideo = b.getBoolean("mustReturnVideo",false);
		}

		currentFilename = b.getString("photo");
		if (currentFilename == null) {
			currentFilename = b.getString("video");
			loadVideo(currentFilename);
		} else {
			loadPhoto(currentFilename);
		}
		
		// All of the button rectangles below are sized and spaced with these two values.
		buttonMargin = ZoomCamera.buttonMargin(density);
		buttonSize = ZoomCamera.buttonSize(screenWidth);
		
    	// The gallery button is 1.77 times as wide as it is tall, in the top-left corner.
    	RelativeLayout.LayoutParams lpGallery = new RelativeLayout.LayoutParams((int) (buttonSize*1.77f), buttonSize);
    	lpGallery.setMargins(buttonMargin,buttonMargin,0,0);
    	galleryImage.setLayoutParams(lpGallery);
    	
    	RelativeLayout.LayoutParams lpPlay = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
    	// Play, pause and stop sit in the left column, three, two and one slots up from the
    	// bottom. With buttonSize 100, margin 10 and height 720, their tops are at 390, 500 and
    	// 610.
    	lpPlay.setMargins(buttonMargin,screenHeight-(buttonSize+buttonMargin)*3,0,0);
    	playButton.setLayoutParams(lpPlay);
    	playButton.setOnTouchListener(playListener);
    	playBig.setOnTouchListener(playListener);

    	RelativeLayout.LayoutParams lpPause = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
    	lpPause.setMargins(buttonMargin,screenHeight-(buttonSize+buttonMargin)*2,0,0);
    	pauseButton.setLayoutParams(lpPause);
    	pauseButton.setOnTouchListener(pauseListener);
    	
    	RelativeLayout.LayoutParams lpStop = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
    	lpStop.setMargins(buttonMargin,screenHeight-(buttonSize+buttonMargin)*1,0,0);
    	stopButton.setLayoutParams(lpStop);
    	stopButton.setOnTouchListener(stopListener);
    	
    	RelativeLayout.LayoutParams lpPlayingTime = new RelativeLayout.LayoutParams(
    			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	// The time label starts 55 dp left of the horizontal centre.
    	lpPlayingTime.setMargins((int) (screenWidth/2-(55*density)),(int) (3*density),0,0);
    	playingTime.setLayoutParams(lpPlayingTime);

    	RelativeLayout.LayoutParams lpPlayBig = new RelativeLayout.LayoutParams((int) (120*density),(int) (120*density));
    	// The 120 dp play button is centred on screen by offsetting half its size (60 dp) from the
    	// screen's midpoint.
    	lpPlayBig.setMargins((int) (screenWidth/2-(60*density)), (int) (screenHeight/2-(60*density)), 0, 0);
    	playBig.setLayoutParams(lpPlayBig);

    	RelativeLayout.LayoutParams lpRotateLeft = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
    	// The rotate buttons, 4.3 and 3.3 slots up, overlap the video buttons' column; only one
    	// set is visible at a time, since the photo and video show/hide methods toggle them.
    	lpRotateLeft.setMargins(buttonMargin,(int) (screenHeight-(buttonSize+buttonMargin)*4.3),0,0);
    	rotateLeftButton.setLayoutParams(lpRotateLeft);
    	rotateLeftButton.setOnClickListener(rotateLeftListener);

    	RelativeLayout.LayoutParams lpRotateRight = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
    	lpRotateRight.setMargins(buttonMargin,(int) (screenHeight-(buttonSize+buttonMargin)*3.3),0,0);
    	rotateRightButton.setLayoutParams(lpRotateRight);
    	rotateRightButton.setOnClickListener(rotateRightListener);
    	
    	// The zoom buttons are 80% of a slot, indented by 1.5 margins, and placed two slots and
    	// one slot up from the bottom.
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (buttonSize*0.8f), (int) (buttonSize*0.8f));
    	lp.setMargins((int) (buttonMargin*1.5f), (int) (screenHeight-((buttonSize*1f)+buttonMargin)*2), 0, 0);
    	moreZoom.setLayoutParams(lp);
    	moreZoom.setOnTouchListener(zoomInListener);

    	RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams((int) (buttonSize*0.8f), (int) (buttonSize*0.8f));
    	lp2.setMargins((int) (buttonMargin*1.5f), (int) (screenHeight-((buttonSize*1f)+buttonMargin)), 0, 0);
    	lessZoom.setLayoutParams(lp2);
    	lessZoom.setOnTouchListener(zoomOutListener);
    	
    	RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
    	// The top-right row holds trash, send and Facebook, laid out from the right edge leftward,
    	// one slot each.
    	lp4.setMargins(screenWidth-(buttonSize+buttonMargin), buttonMargin, 0, 0);
    	ImageView trashCanImage = (ImageView) findViewById(R.id.trashCanImage) ;
    	trashCanImage.setLayoutParams(lp4);

    	RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
    	lp5.setMargins(screenWidth-(buttonSize+buttonMargin)*2, buttonMargin, 0, 0);
    	ImageView sendImage = (ImageView) findViewById(R.id.sendImage) ;
    	sendImage.setLayoutParams(lp5);

    	RelativeLayout.LayoutParams lp6 = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
    	lp6.setMargins(screenWidth-(buttonSize+buttonMargin)*3, buttonMargin, 0, 0);
    	ImageView facebookImage = (ImageView) findViewById(R.id.facebookImage) ;
    	facebookImage.setLayoutParams(lp6);
    	
    	// The toast is 220 dp wide, centred horizontally, with its top 120 dp above the bottom
    	// edge.
    	RelativeLayout.LayoutParams lp9 = new RelativeLayout.LayoutParams(
    			(int) (220*density), LayoutParams.WRAP_CONTENT);
    	lp9.setMargins((int) (screenWidth/2-(110*density)), (int)(screenHeight-(120*density)), 0, 0);
    	toast = (TextView) findViewById(R.id.toast);
    	toast.setLayoutParams(lp9);
    	
    	String packageName = getApplicationContext().getPackageName();
    	seekLineTop = 40;
    	if (packageName.equals("ar.com.syvalix.zoomcamera")) {
    		seekLineTop = 90;
    	}
    	// The seek line runs from 105 dp to 55 dp short of the right edge (105 + width =
    	// screenWidth - 55 dp), so touch x maps onto this width.
    	seekLineWidth = (int) (screenWidth-(160*density));
    	seekLineLeft = (int) (105*density);
    	
    	
    	RelativeLayout.LayoutParams lp10 = new RelativeLayout.LayoutParams(
    			seekLineWidth,(int) (40*density));
    	lp10.setMargins(seekLineLeft, (int) (screenHeight-(seekLineTop*density)), 0, 0);
    	seekLine.setLayoutParams(lp10);
    	seekLine.setOnTouchListener(seekLineListener);
    	
    	RelativeLayout.LayoutParams lp11 = new RelativeLayout.LayoutParams(
    			(int) (17*density),(int) (17*density));
    	// The 17 dp knob starts 9 dp left of the line's start, so its centre roughly sits on
    	// position zero.
    	lp11.setMargins( (int) (seekLineLeft-(9*density)), (int) (screenHeight-(seekLineTop*density)+(11*density)), 0, 0);
    	positionKnob.setLayoutParams(lp11);
    	positionKnob.setOnTouchListener(positionKnobListener);
    	
		// The OK button is 150 dp wide and centred; it is only made visible by
		// showReturnFileButtons.
		placeView(okButton, (int) (screenWidth / 2 - 75 * density), (int) (screenHeight - 100*density),
				 (int) (150 * density), LayoutParams.WRAP_CONTENT);


    	// The handler is created on the main thread, so every view change requested by ZoomThread
    	// or the rotation thread runs here. Actions are matched as plain strings; any other string
    	// falls through and does nothing.
    	mHandler = new Handler() {
    		@Override
    		public void handleMessage(Message msg) {
    			String action = (String) msg.obj;
    			if (action.equals("zoomIn")) {
    				zoomIn();

    			} else if (action.equals("zoomOut")) {
    				zoomOut();

    			} else if  (action.equals("previousPhoto")) {
    				previousPhoto();
    				
    			} else if  (action.equals("nextPhoto")) {
    				nextPhoto();
    				
    			} else if  (action.equals("reloadPhoto")) {
    				// Used after a rotation: it decodes the rewritten file again and resets the
    				// zoom to 100%.
    				loadPhoto(currentFilename);

    			} else if  (action.equals("deletePhoto")) {
    				deletePhoto();
    				
    			} else if  (action.equals("updateVideoTime")) {
					updateVideoTime();
					
				} else if  (action.substring(0,6).equals("toast:")) {
					// The text after "toast:" is parsed as a decimal string resource id and shown
					// through showToast(int).
					int toastId = Integer.valueOf(action.substring(6));
					showToast(toastId);
					
				} else if  (action.equals("hideToast")) {
					toast.setVisibility(View.INVISIBLE);
					
				} else if  (action.equals("showFacebookCaptionDialog")) {
					// The caption dialog only opens when a file is loaded.
					if (currentFilename != null) {
						Facebook.showCaptionDialog(currentFilename, context, mHandler);
					}
		
				} else if (action.equals("update_last_thumb")) {
					try {
						if (galleryImage != null && lastThumb != null) {
							// Copies the thumbnail at full size (null matrix) before showing it
							// with a 2 dp white border as a frame.
							lastThumb = Bitmap.createBitmap(lastThumb, 0, 0, lastThumb.getWidth(), lastThumb.getHeight(), null, true);

							galleryImage.setImageBitmap(lastThumb);		
							galleryImage.setPadding( (int) (density * 2), (int) (density * 2), (int) (density * 2), (int) (density * 2));
							galleryImage.setBackgroundColor(Color.WHITE);
						}
					}  catch (Exception e) { e.printStackTrace();
					} catch (Error err) { err.printStackTrace(); }
					
				} else if (action.equals("update_battery_level")) {
	    			updateBatteryLevel();

				} 
    		}
    	};  	
    	
    	
		// Started last, because its loop reads playingTime and posts to mHandler, and both must
		// exist before then.
		zoomThread = new ZoomThread();
		zoomThread.start();
    }
    
    
	public void postOnFacebookBackground(View v) {
		// Hands the current file and mHandler to Facebook, so the result can come back as handler
		// actions.
		Facebook.postPhotoBackground(currentFilename, null, this, mHandler);
	}
	
	/**
	 * Places a view at an absolute position inside the RelativeLayout by setting only its left and
	 * top margins.
	 */
	public void placeView(View v , int left , int top , int width , int height ) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( width,height);
		lp.setMargins(left,top,0,0);
		v.setLayoutParams(lp);
	}
    
    @Override
    public void onStart() {
        super.onStart();
        // Reports the activity's start and stop to the analytics tracker, paired with onStop.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
    
    @Override
    public void onPause() {
    	// Stops playback when leaving the screen. Ads are flagged to stop and then dropped;
    	// onResume builds a new Ads object when the screen is wide enough.
    	if (videoView != null) {
        	if (videoView.isPlaying()) {
        		videoView.stopPlayback();
        	}
        }
    	
    	try { ads.stop = true; ads = null;} catch (Exception e) {};
        super.onPause();
    }

    @Override
    public void onDestroy() {
    	// Ends ZoomThread's loop; the thread exits after finishing its current 20 ms pass.
    	runThread = false;
        super.onDestroy();
    }       
    
	@Override
	public void onResume() {
		try {
        	// Locks the screen to landscape; from Gingerbread on, the sensor variant allows either
        	// landscape side.
        	if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        	} else {
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        	}
    	} catch (Exception e) {
    	} catch (Error err) { }
    	
    	
    	// Ads are created only if the width exceeds 320 dp plus two button slots. With density
    	// 1.5, buttonSize 90 and margin 10, that means more than 680 px.
    	if (screenWidth > (320*density+(buttonSize+buttonMargin)*2)) {
	    	ads = new Ads(this , mainHolder, density , screenWidth , screenHeight , null);
    	}
    	
    	// The gallery thumbnail is reloaded on every resume because another screen may have
    	// changed the saved path.
    	loadLastThumb();
		super.onResume();
	}
	
	/**
	 * Reads the saved thumbnail path; an empty value keeps the current lastThumb. It then posts
	 * "update_last_thumb" so the button is drawn on the main thread.
	 */
	public void loadLastThumb() {
    	//Loads the last thumb to show in the gallery button
    	try {
	    	SharedPreferences settings = getSharedPreferences(ZoomCamera.preferencesFile(), MODE_PRIVATE);
	    	String lastThumbPath = settings.getString("lastThumbPath",  "");
	    	if (!lastThumbPath.equals("")) { lastThumb = BitmapFactory.decodeFile(lastThumbPath);	} 
	    	sendMessageToHandler("update_last_thumb");
		} catch (Exception e) { e.printStackTrace(); } 
		catch (Error err) { err.printStackTrace(); }
	}
    
    public void sendMessageToHandler(String action) {
        // Wraps an action string in a Message for mHandler; it can be called from any thread.
        Message msg = new Message();
        msg.obj = action;
        mHandler.sendMessage(msg);
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Adds three items that reuse ZoomCamera's menu ids, so onOptionsItemSelected can dispatch
        // on them.
        menu.add(0, ZoomCamera.MENU_SETTINGS, 0, R.string.menuSettings);
        menu.add(0, ZoomCamera.MENU_HELP, 0, R.string.menuHelp);
        menu.add(0, ZoomCamera.MENU_ABOUT, 0, R.string.menuAbout);
        return true;
    }

    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each known id opens its activity and reports the event as handled; any other id returns
        // false so the default handling can run.
        switch (item.getItemId()) {
        
        case ZoomCamera.MENU_SETTINGS:
            Intent settingsIntent = new Intent(getApplicationContext(), Settings.class);
            startActivity(settingsIntent);
            return true;

        case ZoomCamera.MENU_ABOUT:
            Intent aboutIntent = new Intent(getApplicationContext(), About.class);
            startActivity(aboutIntent);
            return true;

        case ZoomCamera.MENU_HELP:
            Intent helpIntent = new Intent(getApplicationContext(), Help.class);
            startActivity(helpIntent);
            return true;
            
        }
        return false;
    }
    
	/**
	 * Scales the photo down to fit, first by width and then by height, keeping its aspect ratio;
	 * photos smaller than the screen are not enlarged. A 2048x1536 photo on a 1280x720 screen
	 * becomes 1280x960, then 960x720.
	 */
	public void calculateDefaultZoomSize(){
		defaultZoomWidth = cameraWidth;
		defaultZoomHeight = cameraHeight;
		
		if (defaultZoomWidth > screenWidth) {
			defaultZoomHeight = defaultZoomHeight * (screenWidth / defaultZoomWidth);
			defaultZoomWidth = screenWidth;
    	}
		
		if (defaultZoomHeight > screenHeight) {
			defaultZoomWidth = defaultZoomWidth * ((screenHeight) / defaultZoomHeight);
			defaultZoomHeight = screenHeight;
    	}
		
	}
    
    public void setImageSize(int percent) {
    	// Builds the holder's new size for this percentage, then shifts the margins by half the
    	// growth relative to the holder's current size so the view stays centred. Going from 960
    	// to 1152 px wide moves the left margin by -96.
    	RelativeLayout.LayoutParams lpholder = new RelativeLayout.LayoutParams( (int) (defaultZoomWidth*percent/100.0), (int) (defaultZoomHeight*percent/100.0));
    	imageMarginLeft -= (int) ((((defaultZoomWidth*percent/100.0))-imageHolder.getWidth())/2);
    	imageMarginTop -= (int) ((((defaultZoomHeight*percent/100.0))-imageHolder.getHeight())/2);
    	// Clamping has to come before the margins are applied, because the right and bottom
    	// margins are derived from the left and top ones.
    	checkBoundsAndAdjust();
		lpholder.setMargins(imageMarginLeft,imageMarginTop,screenWidth-imageMarginLeft-lpholder.width,screenHeight-imageMarginTop-lpholder.height);
		imageHolder.setLayoutParams(lpholder);
    }

    /**
     * Lowest zoom is 100%, the fitted size.
     */
    public void zoomOut(){
    	if (zoomPercent > 100) {
	    	zoomPercent -= 20;
	    	setImageSize(zoomPercent);
    	}
    }

    /**
     * Steps of 20 from 100 land exactly on 1000, which is the cap.
     */
    public void zoomIn(){
    	if (zoomPercent < 1000) {
    		zoomPercent += 20;
    		setImageSize(zoomPercent);
    	}
    }
    
    public void showToast(int stringId) {
    	// Resolves the resource to text and reuses the String version.
    	showToast(getResources().getString(stringId));
    }

    public void showToast(String text) {
		// Stores the time so ZoomThread hides the toast 1200 ms later.
		lastToastCreationTime = System.currentTimeMillis();
		toast.setText(text);
		toast.setVisibility(View.VISIBLE);
    }

    public void goToCamera(View v){
    	//Returns to the camera screen.
        Intent cameraIntent = new Intent(getApplicationContext(), ZoomCamera.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing camera activity to the front and closes the
        // activities above it, instead of stacking a new one.
        cameraIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(cameraIntent);
    }

    public void goToGallery(View v){
    	// Finishing returns to whichever activity started this viewer.
    	finish();
    }

    /**
     * The accept button only sets deletePhoto; the actual delete runs later, when ZoomThread posts
     * "deletePhoto" to the handler. File names ending in .3gp get the video wording.
     */
    public void deletePhoto(View v) {
    	AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(R.string.deleteFile);
        dialog.setMessage(getString(R.string.areYouSure));
        dialog.setCancelable(false);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int buttonId) {
            	if (currentFilename.endsWith(".3gp")) {
            		showToast(R.string.deletingVideo);
            	} else {
            		showToast(R.string.deletingPhoto);
            	}
            	deletePhoto = true;
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int buttonId) {
            }
        });
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.show();
    }
    
    public void deletePhoto () {
    	// The list is fetched before deleting so the current file's index can still be found. For
    	// files [a, b, c]: deleting c loads b, deleting a loads b, and deleting the only file
    	// closes the viewer.
    	files = Gallery.getFiles(this, false);

    	Gallery.deleteFile(this, currentFilename);
    	
    	ZoomCamera.galleryRemoveMedia(this, new File(ZoomCamera.imagesDirectory(this) , currentFilename).getAbsolutePath());

    	for (int i= 0; i<files.size(); i++) {
    		if (files.get(i).equals(currentFilename)) {
    			int indexToLoad = 0;
    			if (i == (files.size()-1)) { //The file is the last one.
    				if (i == 0) { //The file is the only one
        				finish();
        				return;
    				} else {
        				indexToLoad = i-1;
    				}
    			} else {
    				indexToLoad = i+1;
    			}
    			//Next or previous file should be loaded.
    			if (files.get(indexToLoad).endsWith(".jpg")) {
    				changingPhoto = false;
    				loadPhoto(files.get(indexToLoad));
    			} else {
    				changingPhoto = false;
    				loadVideo(files.get(indexToLoad));
    			}
    			// When the first entry was deleted, the gallery button must show the new first
    			// file, which was at index 1 in this older list.
    			if (i == 0) {
    				getLastThumb();
    				loadLastThumb();
    			}
	    		break;
    		}
    	}
    }
    
    /**
     * Saves the thumbnail path of the second list entry as the gallery thumbnail, if the list has
     * at least two entries. The name loses its last four characters and gains ".jpg", so
     * "clip.3gp" becomes thumbs/clip.jpg.
     */
    public void getLastThumb() {
    	//This finds the path of the last thumb to show in the gallery button
		if (files.size() > 1) {
			if (files.get(1) != null) {
	    	    String path = files.get(1);
	            File f = new File(path);
	            File thumbsDir = ZoomCamera.thumbsDirectory(this);
	            String thumbPath = thumbsDir.getPath() + File.separator +
	            		f.getName().substring(0,f.getName().length()-4) + ".jpg";
	                  	

	            SharedPreferences sp = getSharedPreferences(ZoomCamera.preferencesFile(), MODE_PRIVATE);
	        	SharedPreferences.Editor e = sp.edit();
	        	e.putString("lastThumbPath", thumbPath);
	        	e.commit(); 
			}
		}    	
    }
    
    /**
     * On a worker thread: decodes the photo, rotates it 90 degrees, overwrites the original as
     * JPEG at quality 100, and rebuilds its thumbnail. It then sets reloadPhoto so the handler
     * reloads on the main thread. Exceptions and out-of-memory errors are swallowed, and
     * reloadPhoto then stays false.
     */
    public void rotatePhoto(final String fileName, final String orientation) {
        File imagesDir = ZoomCamera.imagesDirectory(getApplicationContext());
        File thumbsDir = ZoomCamera.thumbsDirectory(getApplicationContext());
        final File imageFile = new File(imagesDir, fileName);
        final File thumbFile = new File(thumbsDir, fileName);
        
        Thread thread = new Thread() {
        	public void run() {
        		try {
		 			Bitmap b = ZoomCamera.decodeFileTrialAndError(imageFile.getPath());
		 			Matrix m = new Matrix();
		 			if (orientation.equals("right")) {
		 				m.postRotate(90);
		 			} else {
		 				m.postRotate(-90);
		 			}
		 			
		 			Bitmap rotatedBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, false);
		 					 			
		 			// The source is recycled before compressing because two full-size bitmaps
		 			// would otherwise be in memory together.
		 			b.recycle();
		 			b = null;
		 			System.gc();
		 			
				  	OutputStream outStream = null;
				    outStream = new FileOutputStream(imageFile);
				    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
				    outStream.close();

					m.reset();
					int useWidth = 0;
					int useHeight = 0;
					// True when the photo is at least as wide as 9:7. The crop is then centred at a
					// 9:7 ratio. Landscape 2048x1536 crops 1974x1536 from x = 37. Portrait
					// 1536x2048 and square photos keep their width: 1536x1194 from y = 427.
					if (rotatedBitmap.getWidth() * 7 >= rotatedBitmap.getHeight() * 9) {
						useWidth  = (int) (rotatedBitmap.getHeight()*9/7.0);
						useHeight = rotatedBitmap.getHeight();
					} else {
						useWidth = rotatedBitmap.getWidth();
						useHeight = (int) (rotatedBitmap.getWidth()*7/9.0);
					}
					// Scales the crop to a 90x70 thumbnail; a 1974x1536 crop is scaled by 90/1974
					// and 70/1536.
					m.postScale( (float) 90.0 / useWidth,  (float) 70.0 / useHeight);
					Bitmap thumbBitmap = Bitmap.createBitmap(rotatedBitmap, 
					(rotatedBitmap.getWidth() - useWidth)/2,
					(rotatedBitmap.getHeight() - useHeight)/2, useWidth, useHeight, m, true);

				    // The thumbnail is saved in the thumbs directory under the photo's own file
				    // name, at JPEG quality 60.
				    ZoomCamera.saveJpeg(thumbBitmap, 60, thumbFile);
				    
				    thumbBitmap.recycle();
				    thumbBitmap = null;
				    System.gc();
				    
				    reloadPhoto = true;
				    
				} catch (Exception e) {
				} catch (OutOfMemoryError err) {
				}
        	}
        
			
		};
		thread.start();

    }
       
    public void sendPhoto(View v){

    	File imagesDir = ZoomCamera.imagesDirectory(getApplicationContext());
		File imageFile = new File(imagesDir.getPath() + File.separator + currentFilename);

	    Intent shareCaptionIntent = new Intent(Intent.ACTION_SEND);
	    if (imageFile.getName().endsWith(".jpg")) {
	    	shareCaptionIntent.setType("image/jpg");
	    } else {
	    	shareCaptionIntent.setType("video/*");
	    }
    	Uri imageFileUri = Uri.fromFile(imageFile);
    	shareCaptionIntent.putExtra(Intent.EXTRA_STREAM, imageFileUri);
	    
    	if (imageFile.getName().endsWith(".3gp")) {
    		startActivity(Intent.createChooser(shareCaptionIntent, getText(R.string.shareThisVideo)));
    	} else {
    		startActivity(Intent.createChooser(shareCaptionIntent, getText(R.string.shareThisPhoto)));
    	}
    	
    	
    }
    
    
    public void showReturnFileButtons(){
    	// The OK button's visibility is the only state these two methods change.
    	okButton.setVisibility(View.VISIBLE);
    }
    
    public void hideReturnFileButtons(){
    	okButton.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Returns the full path under the images directory only when the file type matches what the
     * caller asked for. Otherwise nothing happens and the viewer stays open.
     */
    public void returnFile(View v){
    	File cameraDir = ZoomCamera.imagesDirectory(getApplicationContext());
    	
    	if ((mustReturnPhoto) && (currentFilename.endsWith(".jpg"))){
	    	Intent returnIntent = new Intent();
	    	returnIntent.putExtra("ar.com.syvalix.zoomcamera.returnFile", cameraDir + File.separator + currentFilename);
	    	setResult(RESULT_OK,returnIntent);
	    	finish();
    	} else if ((mustReturnVideo) && (!currentFilename.endsWith(".jpg"))){
	    	Intent returnIntent = new Intent();
	    	returnIntent.putExtra("ar.com.syvalix.zoomcamera.returnFile", cameraDir + File.separator + currentFilename);
	    	setResult(RESULT_OK,returnIntent);
	    	finish();
    	}
    	
    }
    
    /**
     * Both rotate buttons open a confirmation dialog first; the rotation itself starts only on
     * accept.
     */
    public Button.OnClickListener rotateLeftListener = new Button.OnClickListener() {
        public void onClick(View v) {
        	rotatePhotoDialog(currentFilename, "left");
        }
    };

    public Button.OnClickListener rotateRightListener = new Button.OnClickListener() {
        public void onClick(View v) {
        	rotatePhotoDialog(currentFilename, "right");
        }
    };    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
		// Volume and zoom keys step the photo zoom. While the video view is visible they fall
		// through to the default handling, so volume keeps working during playback.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_ZOOM_IN)) {
			if (videoView.getVisibility() == View.VISIBLE) {
				return super.onKeyDown(keyCode, event);
			} else {
				zoomIn();
				return true;
			}					
		} else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_ZOOM_OUT)) {
			if (videoView.getVisibility() == View.VISIBLE) {
				return super.onKeyDown(keyCode, event);
			} else {
				zoomOut();
				return true;
			}					
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back and the camera key are consumed here so the default key handling does not also
			// run.
			finish();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			goToCamera(image);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}	 
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
    	// Key-up events for the keys handled in onKeyDown are consumed too, so the system does not
    	// act on their release.
    	if (keyCode == KeyEvent.KEYCODE_CAMERA || (keyCode == KeyEvent.KEYCODE_VOLUME_UP) ||
    			(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_ZOOM_IN) || (keyCode == KeyEvent.KEYCODE_ZOOM_OUT)) {
    		return true;
    	} else {
    		return super.onKeyUp(keyCode, event);
    	}
    }
    
   
    /**
     * On each axis, an image larger than the screen keeps its margin within [screen - size, 0], so
     * no gap shows at either edge; a smaller image is centred. With a height of 720: 864 px allows
     * -144..0, and 600 px gives 60.
     */
    public void checkBoundsAndAdjust() {
    	
    	if ((int) (defaultZoomHeight*zoomPercent/100.0) > screenHeight) {
    		// Top limit
    		if (imageMarginTop > 0) {
    			imageMarginTop = 0;
    		}
    		// Bottom limit
    		if (imageMarginTop < (screenHeight-(int) (defaultZoomHeight*zoomPercent/100.0))) {
    			imageMarginTop = (screenHeight-(int) (defaultZoomHeight*zoomPercent/100.0));
    		}
    	} else {
    		imageMarginTop = (screenHeight-(int) (defaultZoomHeight*zoomPercent/100.0)) / 2;
    	}
    	
    	if ((int) (defaultZoomWidth*zoomPercent/100.0) > screenWidth) {
    		//Left limit
    		if (imageMarginLeft > 0) {
    			imageMarginLeft = 0;
    		}
    		
    		//Right limit
    		if (imageMarginLeft < (screenWidth-(int) (defaultZoomWidth*zoomPercent/100.0))) {
    			imageMarginLeft = (screenWidth-(int) (defaultZoomWidth*zoomPercent/100.0));
    		}
    	} else {
    		imageMarginLeft = (screenWidth-(int) (defaultZoomWidth*zoomPercent/100.0)) / 2;
    	}
    	
    }

    /**
     * Shared by the photo and the video view. Down records the start and detects double taps; up
     * detects swipes and toggles video playback; any other action pans the zoomed photo.
     */
    public View.OnTouchListener imageTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
        	
        	if (event.getAction() == MotionEvent.ACTION_DOWN) {
           		lastTouchX = event.getX()+imageMarginLeft;
           		lastTouchY = event.getY()+imageMarginTop;
           		lastMoveX = lastTouchX;
           		lastMoveY = lastTouchY;
           		lastTouchTime = System.currentTimeMillis();
           		
        		// A second down within 300 ms zooms in one step. Resetting to 0 stops a third
        		// quick tap from counting as another double tap.
        		if (System.currentTimeMillis() - lastTouchTimeDoubleTap < 300){
        			lastTouchTimeDoubleTap = 0;
       				zoomIn();
       				
       			} else {
       				lastTouchTimeDoubleTap = System.currentTimeMillis();
       			}
           		
           	} else if (event.getAction() == MotionEvent.ACTION_UP) {
           		
           		if (lastTouchTime != 0) {
           			// A gesture under 400 ms that moves more than 150 px horizontally is a swipe:
           			// rightward sets previousPhoto and leftward sets nextPhoto, which ZoomThread
           			// then acts on.
           			if (System.currentTimeMillis() - lastTouchTime < 400) {
	           			if (((event.getX()+imageMarginLeft) - lastTouchX) > 150 ) {
							showToast(R.string.loadingPreviousPhoto);
							previousPhoto = true;
	           			} else if (((event.getX()+imageMarginLeft) - lastTouchX) < -150 ) {
							showToast(R.string.loadingNextPhoto);
							nextPhoto = true;
	           			}
           			}
           		}

				if (videoView != null) {
					// For video files, every finger lift toggles play or pause, including the end
					// of a swipe.
					if (currentFilename.endsWith(".3gp")) {
						if (videoView.isPlaying()) {
							pauseVideo();
						} else {
							playVideo();						
						}
					}
				}
           		
           		// Clearing lastTouchTime stops any later move events from panning until the next
           		// down.
           		lastTouchX = -1;
           		lastTouchY = -1;
           		
           		lastMoveX = -1;
           	   	lastMoveY = -1;
           	   	lastTouchTime = 0;
           	   	
           	} else {
           		if (lastTouchTime != 0) {
		    		// Updates the margins from the finger's movement since the last move event,
		    		// clamps them, and rebuilds the holder layout so that right + left + width
		    		// equals the screen width.
		    		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( (int) (defaultZoomWidth*zoomPercent/100.0), (int) (defaultZoomHeight*zoomPercent/100.0));
		    		float lastMoveXtemp = event.getX()+imageMarginLeft;
		    		float lastMoveYtemp = event.getY()+imageMarginTop;
		    		imageMarginLeft += imageMarginLeft + ((int) (event.getX() - lastMoveX));
		    		imageMarginTop += imageMarginTop +((int) (event.getY() - lastMoveY));	    		
		    		lastMoveX = lastMoveXtemp;
		    		lastMoveY = lastMoveYtemp;
		    		
		    		checkBoundsAndAdjust();
		    		
					lp.setMargins(imageMarginLeft,imageMarginTop,screenWidth-imageMarginLeft-lp.width,screenHeight-imageMarginTop-lp.height);
					imageHolder.setLayoutParams(lp);
           		}
           		
           	}
        	return true;
        }
    };
    

    /**
     * Press-and-hold: the flag stays set from down to up, and ZoomThread keeps stepping the zoom
     * every 150 ms while it is set.
     */
    private View.OnTouchListener zoomInListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
           	if (event.getAction() == MotionEvent.ACTION_DOWN) {
           		zoomIn = true;
           	} else if (event.getAction() == MotionEvent.ACTION_UP) {
           		zoomIn = false;
           	}
        	return true;
        }
    };

    private View.OnTouchListener zoomOutListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
           	if (event.getAction() == MotionEvent.ACTION_DOWN) {
           		zoomOut = true;
           	} else if (event.getAction() == MotionEvent.ACTION_UP) {
           		zoomOut = false;
           	}
        	return true;
        }
    };

    /**
     * Runs on every touch event of the gesture, not just the release; play and pause are
     * idempotent, so repeats do no harm.
     */
    public Button.OnTouchListener playListener = new Button.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent me) {
        	return playVideo();
        }
    };

    public Button.OnTouchListener pauseListener = new Button.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent me) {
        	return pauseVideo();
        }
	};

	/**
	 * On touch-down, maps x along the line to a time in the video. With seekLineWidth 800, x 200
	 * and a 60000 ms video, it seeks to 15000 ms and plays. This only works once videoDuration is
	 * known.
	 */
	private View.OnTouchListener seekLineListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				float x = event.getX();
				if (videoView != null && videoDuration > 0) {
		        	float totalTime = videoView.getDuration();
		        	videoView.seekTo((int) ((x*totalTime/seekLineWidth)));
		        	videoView.start();
		        	if (playBig != null) {
		        		playBig.setVisibility(View.INVISIBLE);
		        	}
		        }
			}
			return true;
		}
	};

	/**
	 * Consumes touches on the knob so they do not reach the views beneath it; dragging is not
	 * handled.
	 */
	private View.OnTouchListener positionKnobListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};
    
    /**
     * Stop pauses, rewinds to 0 and restores the thumbnail background along with the big play
     * button.
     */
    public Button.OnTouchListener stopListener = new Button.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent me) {
        	videoView.pause();
        	videoView.seekTo(0);
        	playBig.setVisibility(View.VISIBLE);
        	setVideoThumb();
        	return true;
        }
    };

    /**
     * Background loop that does no view work directly: every 20 ms it turns flags and timers into
     * handler actions. Previous takes priority over next within a single pass.
     */
    class ZoomThread extends Thread {
    	public void run() {
    		while (runThread) {
    			try { sleep(20); } catch (InterruptedException e) { }
    			
    			// While a zoom button is held, this posts at most one zoom step every 150 ms.
    			if ((System.currentTimeMillis() - lastZoom) > 150) {
	    			if (zoomIn) {
	    				lastZoom = System.currentTimeMillis() ;
	            		String action = "zoomIn";
	    	            Message msg = new Message();
	    	            msg.obj = action;
	    	            mHandler.sendMessage(msg);
	    			}
	    			if (zoomOut) {
	    				lastZoom = System.currentTimeMillis() ;
	            		String action = "zoomOut";
	    	            Message msg = new Message();
	    	            msg.obj = action;
	    	            mHandler.sendMessage(msg);
	    			}
    			}
    			if (previousPhoto && !changingPhoto){
    				previousPhoto = false;
            		String action = "previousPhoto";
    	            Message msg = new Message();
    	            msg.obj = action;
    	            mHandler.sendMessage(msg);
    			} else if (nextPhoto && !changingPhoto){
    				nextPhoto = false;
            		String action = "nextPhoto";
    	            Message msg = new Message();
    	            msg.obj = action;
    	            mHandler.sendMessage(msg);
    			}
    			
    			if (deletePhoto){
    				deletePhoto = false;
            		String action = "deletePhoto";
    	            Message msg = new Message();
    	            msg.obj = action;
    	            mHandler.sendMessage(msg);
    			}
    			
    			if (reloadPhoto){
    				reloadPhoto = false;
            		String action = "reloadPhoto";
    	            Message msg = new Message();
    	            msg.obj = action;
    	            mHandler.sendMessage(msg);
    			}
    			
				
				// Refreshes the time label and knob at most every 50 ms while the time label is
				// visible.
				if (playingTime.getVisibility() == View.VISIBLE && videoView != null && (System.currentTimeMillis() - lastPlayingTimeUpdate) > 50) {
					lastPlayingTimeUpdate = System.currentTimeMillis();

            		String action = "updateVideoTime";
    	            Message msg = new Message();
    	            msg.obj = action;
    	            mHandler.sendMessage(msg);
				}
				
	    		if (System.currentTimeMillis() - lastToastCreationTime > 1200) {
	    			// Multiplying by 1000 pushes the stamp far into the future, so the difference
	    			// stays negative and "hideToast" is not sent again until showToast stores a
	    			// real time.
	    			lastToastCreationTime = System.currentTimeMillis()*1000;
	            	String action = "hideToast";
	                Message msg = new Message();
	                msg.obj = action;
	                mHandler.sendMessage(msg);
	    		}
	    		
	    		// The battery widgets refresh every 2000 ms.
	    		if (System.currentTimeMillis() - lastBatteryTime > 2000) {
	    			lastBatteryTime = System.currentTimeMillis();
	    			sendMessageToHandler("update_battery_level");
	    		}
				
    			
    		}
    	}
		
    }
    
	  /**
	   * Uses a fresh list and finds the current file at index 1 or higher, then loads the entry
	   * before it, as a photo if it ends in .jpg and as a video otherwise. The first entry has no
	   * previous, so nothing loads. The toast is hidden either way.
	   */
	  public void previousPhoto(){
		  	if (!changingPhoto) {
				changingPhoto = true;
				previousPhoto = false;
				files = Gallery.getFiles(context, false);
		    	for (int i= 1; i<files.size(); i++) {
		    		if (files.get(i).equals(currentFilename)) {
		    			if (files.get(i-1).endsWith(".jpg")) {
		    				changingPhoto = false;
		    				loadPhoto(files.get(i-1));
		    			} else {
		    				changingPhoto = false;
		    				loadVideo(files.get(i-1));
		    			}
		    			break;
		    		}
		    	}
					
				toast.setVisibility(View.INVISIBLE);
				changingPhoto = false;
		  	}
	  }

	  /**
	   * Mirror of previousPhoto: it loads the entry after the current one, and the last entry has
	   * nothing after it.
	   */
	  public void nextPhoto(){
		  	if (!changingPhoto) {
				changingPhoto = true;
				nextPhoto = false;
				files = Gallery.getFiles(context, false);
		    	for (int i= 0; i<files.size()-1; i++) {
		    		if (files.get(i).equals(currentFilename)) {
		    			if (files.get(i+1).endsWith(".jpg")) {
		    				changingPhoto = false;
		    				loadPhoto(files.get(i+1));
		    			} else {
		    				changingPhoto = false;
		    				loadVideo(files.get(i+1));
		    			}
		    			break;
		    		}
		    	}
					
				toast.setVisibility(View.INVISIBLE);
				changingPhoto = false;
		  	}
			
	      }
	  
	  /**
	   * Finishes with a result intent whose "video" extra names the file, so the caller can reopen
	   * it as a video.
	   */
	  public void changeToVideo(String fileName) {
		    Intent videoIntent = new Intent(getApplicationContext(), Photo.class);
	    	Bundle b = new Bundle();
	    	b.putString("video",fileName);
		    videoIntent.putExtras(b);
		    setResult(RESULT_OK, videoIntent);
		    finish();
		  	
	  }
    
	  public void loadPhoto(String fileName){
		// The video view is taken out of the layout while a photo shows; only loadVideo adds a new
		// one.
		if (videoView.getParent() != null) {
			mainHolder.removeView(videoView);
		}
		
		currentFilename = fileName;
		File imagesDir = ZoomCamera.imagesDirectory(getApplicationContext());
		File photoFile = new File(imagesDir + File.separator + currentFilename);

		// The previous bitmap is recycled before the next decode to keep only one full photo in
		// memory.
		if (photo != null) {
	    	photo.recycle();
	    	photo = null;
		}
		photo = ZoomCamera.decodeFileTrialAndError(photoFile.getPath());
		image.setImageBitmap(photo);
		
		// A null decode result throws here, and the screen size is used in its place.
		try {
			cameraHeight = photo.getHeight();
			cameraWidth = photo.getWidth();
		} catch (Exception e) {
	    	cameraHeight = screenHeight;
	    	cameraWidth = screenWidth;
		}
		zoomPercent = 100;
		// This pass uses the previous default size; showPhotoUI below rebuilds the layout from the
		// new defaults and resets the margins.
		setImageSize(zoomPercent);
		calculateDefaultZoomSize();
		hideVideoUI();

		showPhotoUI();
		
		if (mustReturnPhoto) {
			showReturnFileButtons();
		} else {
			hideReturnFileButtons();
		}
	  }	  

	  
	  public void loadVideo(String fileName){
		// Each video gets a new MyVideoView with the shared touch listener, added back at index 1.
		if (videoView.getParent() != null) { mainHolder.removeView(videoView); }
		currentFilename = fileName;
		File cameraDir = ZoomCamera.imagesDirectory(getApplicationContext());
		File videoFile = new File(cameraDir + File.separator + currentFilename);
		
		videoView = null;
		System.gc();
		
		videoView = new MyVideoView(this);
		videoView.setOnTouchListener(imageTouchListener);
		mainHolder.addView(videoView,1);
		
		// The thumbnail is set as the background before the path is set, so a still frame shows
		// until playVideo clears it.
		setVideoThumb();
		
		if (videoView.isPlaying()) { videoView.stopPlayback();	}
		
		videoView.setVideoPath(videoFile.getPath());
		// The duration is reset so updateVideoTime fetches it again for the new file.
		videoDuration = -1;
		
		hidePhotoUI();
		getVideoPreviewSize(videoFile.getPath());
		showVideoUI();
		
		if (mustReturnVideo) {
			showReturnFileButtons();
		} else {
			hideReturnFileButtons();
		}
	 }
	  
	  /**
	   * Prefers "<name>_big.jpg" and falls back to "<name>.jpg", after dropping the last four
	   * characters of the file name; "clip.3gp" first tries clip_big.jpg.
	   */
	  public void setVideoThumb() {
		    File thumbsDir = ZoomCamera.thumbsDirectory(getApplicationContext());
			File bigThumbFile = new File(thumbsDir.getPath() + File.separator + 
					currentFilename.substring(0,currentFilename.length()-4) + "_big.jpg" );
			File thumbFile = new File(thumbsDir.getPath() + File.separator + 
					currentFilename.substring(0,currentFilename.length()-4) + ".jpg" );
			if (bigThumbFile.exists()) {
				thumbFile = bigThumbFile;
			}
			Bitmap photo = ZoomCamera.decodeFileTrialAndError(thumbFile.getPath());
			BitmapDrawable thumbAsDrawable = new BitmapDrawable( photo);			

			videoView.setBackgroundDrawable( thumbAsDrawable);
	  }
	  
	  /**
	   * Centres the holder at the current zoom and overwrites any panned margins.
	   */
	  public void showPhotoUI() {

	    	RelativeLayout.LayoutParams lpholder = new RelativeLayout.LayoutParams( (int) (defaultZoomWidth*zoomPercent/100.0), (int) (defaultZoomHeight*zoomPercent/100.0));
	    	imageMarginLeft = (screenWidth - (int) (defaultZoomWidth*zoomPercent/100.0)) / 2;
	    	imageMarginTop = (screenHeight - (int) (defaultZoomHeight*zoomPercent/100.0)) / 2;
			lpholder.setMargins(imageMarginLeft,imageMarginTop,screenWidth-imageMarginLeft-lpholder.width,screenHeight-imageMarginTop-lpholder.height);
			imageHolder.setLayoutParams(lpholder);

			image.setVisibility(View.VISIBLE);
			lessZoom.setVisibility(View.VISIBLE);
			moreZoom.setVisibility(View.VISIBLE);
			rotateLeftButton.setVisibility(View.VISIBLE);
			rotateRightButton.setVisibility(View.VISIBLE);

	  }

	  /**
	   * Also hides the big play button, which showVideoUI shows again.
	   */
	  public void hidePhotoUI(){
		  image.setVisibility(View.INVISIBLE);
			lessZoom.setVisibility(View.INVISIBLE);
			moreZoom.setVisibility(View.INVISIBLE);
			rotateLeftButton.setVisibility(View.INVISIBLE);
			rotateRightButton.setVisibility(View.INVISIBLE);
			playBig.setVisibility(View.INVISIBLE);

	  }
	  
	  /**
	   * Centres the video view using the size from getVideoPreviewSize, with only the left and top
	   * margins set.
	   */
	  public void showVideoUI() {
			
		  	RelativeLayout.LayoutParams lpVideoView = new RelativeLayout.LayoutParams( (int) videoWidth, (int) videoHeight);
			int marginLeft = (int) (screenWidth - videoWidth) / 2;
			int marginTop = (int) (screenHeight - videoHeight) / 2;
			lpVideoView.setMargins(marginLeft,marginTop,0,0);
			videoView.setLayoutParams(lpVideoView);
			
			videoView.setVisibility(View.VISIBLE);
			playingTime.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.VISIBLE);
	    	pauseButton.setVisibility(View.VISIBLE);
	    	stopButton.setVisibility(View.VISIBLE);
	    	playBig.setVisibility(View.VISIBLE);
	    	
	    	seekLine.setVisibility(View.VISIBLE);
	    	positionKnob.setVisibility(View.VISIBLE);
	  }
	  
	  public void hideVideoUI() {
		   	// Playback is stopped and the view collapsed to 0x0, so the hidden video can neither
		   	// play nor catch touches meant for the photo.
		   	RelativeLayout.LayoutParams lpVideoView = new RelativeLayout.LayoutParams( 0, 0);
			lpVideoView.setMargins(0,0,0,0);
			try {videoView.stopPlayback(); } catch (Exception e) { }
			videoView.setLayoutParams(lpVideoView);
			
			videoView.setVisibility(View.INVISIBLE);
			playingTime.setVisibility(View.INVISIBLE);
			playButton.setVisibility(View.INVISIBLE);
	    	pauseButton.setVisibility(View.INVISIBLE);
	    	stopButton.setVisibility(View.INVISIBLE);
	    	playBig.setVisibility(View.INVISIBLE);
	    	
	    	seekLine.setVisibility(View.INVISIBLE);
	    	positionKnob.setVisibility(View.INVISIBLE);
	  }
	  
	  /**
	   * From Gingerbread MR1 on, the size is read from the file's metadata; older versions use
	   * sizes stored in preferences. A zero width falls back to the screen size. Videos smaller
	   * than the screen on both axes are scaled up 4x, then fitted: 320x240 on 1280x720 becomes
	   * 1280x960, then 960x720.
	   */
	  public void getVideoPreviewSize(String filePath) {

	    	//Reads the video size and fits it to the screen.
	    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
	    		videoWidth = 0;
	    		try {
			    	MediaMetadataRetriever metaRetriever;
	    			metaRetriever = new MediaMetadataRetriever();
	    			metaRetriever.setDataSource(filePath);
	    			// A missing metadata value makes Integer.valueOf throw; the catch leaves
	    			// videoWidth at 0, which triggers the screen-size fallback.
	    			videoWidth = Integer.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
	    			videoHeight = Integer.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
	    			metaRetriever.release();
	    		} catch (Exception e) { }
	    	} else {
			    SharedPreferences settings = getSharedPreferences("ar.com.syvalix.zoomcamera", MODE_PRIVATE);
			    videoWidth = settings.getInt("videoWidth", 0);
			    videoHeight = settings.getInt("videoHeight", 0);
	    	}	
	    	
	    	if (videoWidth == 0) {
	    		videoWidth = screenWidth;
	    		videoHeight = screenHeight;
	    	}
	    	
	    	if ((videoWidth < screenWidth) && (videoHeight < screenHeight)) {
	    		videoWidth = videoWidth * 4;
	    		videoHeight = videoHeight * 4;
	    	}
	    	
			if (videoWidth > screenWidth) {
				videoHeight = videoHeight * (screenWidth / videoWidth);
				videoWidth = screenWidth;
	    	}
			
			if (videoHeight > screenHeight) {
				videoWidth = videoWidth * ((screenHeight) / videoHeight);
				videoHeight = screenHeight;
	    	}
	  }
	  
	  public void updateVideoTime(){
	  	String text;

		// The duration can read as non-positive before the player is prepared, so it is asked for
		// again on each refresh until it is positive.
		if (videoDuration <= 0) {
			videoDuration = videoView.getDuration();
		}
		
		if (videoView != null && videoDuration > 0) {
			long totalTime = (long) videoView.getDuration() / 1000;
	    	long currentTime = (long) videoView.getCurrentPosition() / 1000;
	    	float currentExactTime = videoView.getCurrentPosition() / (float) 1000;
	    	float totalExactTime = videoView.getDuration() / (float) 1000 ;

	    	// Whole seconds are split into minutes and seconds. A position of 75500 ms in a 200 s
	    	// video shows "01:15 / 03:20".
	    	long totalSeconds = totalTime % 60;
	    	long totalMinutes =(long) Math.floor(totalTime / 60);

	    	long currentSeconds = currentTime % 60;
	    	long currentMinutes =(long) Math.floor(currentTime / 60);

			
			text=String.format("%02d",currentMinutes)+":"+String.format("%02d",currentSeconds);
			text=text+" / ";
			text=text+String.format("%02d",totalMinutes)+":"+String.format("%02d",totalSeconds);
			playingTime.setText(text);
			playingTime.invalidate();
			// The knob's left edge moves along the line by the exact fraction of time played,
			// minus 9 dp to centre it.
			if (!movingPositionKnob && totalTime > 0) {
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( (int) (17*density),(int) (17*density));//The knob is 17x17dp
		    	lp.setMargins( (int) (seekLineLeft+seekLineWidth*currentExactTime/totalExactTime-(9*density)), 
		    			(int) (screenHeight-(seekLineTop*density)+(12*density)), 0, 0);
		    	positionKnob.setLayoutParams(lp);
			}
		} else {
	    	playingTime.setText("00:00 / 00:00");	
		}

	  }

	  public boolean playVideo() {
		  videoView.start();
		  // Removing the background thumbnail lets the video frames show.
		  videoView.setBackgroundDrawable(null); //This is to remove the thumb when starting to play
		  playBig.setVisibility(View.INVISIBLE);		  
		  // Returning true consumes the touch, so the listener keeps receiving the rest of the
		  // gesture.
		  return true; 
	  }

	  public boolean pauseVideo() {
		  videoView.pause();
		  playBig.setVisibility(View.VISIBLE);		  
		  return true; 
	  }
	  
	  /**
	   * Accept shows a toast and starts the background rotation of currentFilename; cancel only
	   * closes the dialog.
	   */
	  public void rotatePhotoDialog(final String fileName, final String orientation ) {
	    AlertDialog dialog = new AlertDialog.Builder(this).create();
	    dialog.setTitle(R.string.rotatePhoto);
	    dialog.setMessage(getString(R.string.areYouSure));
	    dialog.setCancelable(false);
	    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.accept), new DialogInterface.OnClickListener() {
	       public void onClick(DialogInterface dialog, int buttonId) {
	    	   showToast(R.string.rotatingPhoto);
	    	   rotatePhoto(currentFilename, orientation);
	       }
	    });
	    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
	       public void onClick(DialogInterface dialog, int buttonId) {
	       }
	    });
	    dialog.setIcon(android.R.drawable.ic_dialog_alert);
	    dialog.show();
	  }	  
	  

	  public void updateBatteryLevel(){
		  //updates the battery icon and battery level
		  try{
			  // Shows the level rounded to a whole percent, with an icon band: at most 15 is low
			  // with red text, at most 50 is middle, at most 85 is high, and above that is full.
			  // 42.6 shows "43%" with the middle icon.
			  float batteryLevel = getBatteryLevel();
			  batteryText.setText(String.valueOf(Math.round(batteryLevel))+"%");
			  batteryText.setTextColor(Color.WHITE);
			  
			  if (batteryLevel <= 15) {
				  batteryIcon.setImageResource(R.drawable.battery_low);
				  batteryText.setTextColor(0xFFFF2222);
			  } else if (batteryLevel <= 50) {
				  batteryIcon.setImageResource(R.drawable.battery_middle);
			  } else if (batteryLevel <= 85) {
				  batteryIcon.setImageResource(R.drawable.battery_high);
			  } else  {
				  batteryIcon.setImageResource(R.drawable.battery_full);
			  }
		  } catch (Exception e) { e.printStackTrace(); }
	  }
	  
	  public float getBatteryLevel() {
		    // Registering a null receiver for the sticky battery broadcast returns its last intent
		    // without subscribing. The level is level / scale * 100, so 37 of 50 gives 74; missing
		    // values give 50.
		    Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		    int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		    int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		    if(level == -1 || scale == -1) {
		        return 50.0f;
		    }
		    return ((float)level / (float)scale) * 100.0f; 
		}
	  
	  /**
	   * Logs the VM heap size, VM heap in use, native heap and VM limit, in megabytes to two
	   * decimals, through ZoomCamera.println.
	   */
	  public void printMemory() {
		  String memoryInfo =null;
		  memoryInfo = "VM Heap Size: " + String.format("%.2f", Runtime.getRuntime().totalMemory()/(1024 * 1024f)) +
		  		" - VM Used: " + String.format("%.2f", ( Runtime.getRuntime().totalMemory()/(1024 * 1024f) ) - (Runtime.getRuntime().freeMemory()/(1024 * 1024f))) + 
		  		" - Native: " + String.format("%.2f", Debug.getNativeHeapAllocatedSize()/(1024 * 1024f)) ;

		  memoryInfo = memoryInfo +  " - VM LIMIT: " + String.format("%.2f", (Runtime.getRuntime().maxMemory()/(1024 * 1024f)));
		  ZoomCamera.println(memoryInfo);
	  }
	  
	  
}
