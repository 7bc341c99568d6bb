package ar.com.syvalix.zoomcamerapro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class ZoomCamera extends Activity {

	/**
	 * Static reference to the running activity, set in onCreate.
	 */
	public static Context context;
	Handler mHandler;
	
	AudioManager audioManager;
	
	public ImageProcessingThread imageProcessingThread;
	public ZoomCameraThread zoomThread;
	RelativeLayout mainHolder;
	SurfaceView filterSurface;
	Button okButton, cancelButton;
	ImageView recordingImage,galleryImage,videoPauseResumeImage;
	ImageView batteryIcon,videoStopImage;	
	ImageView trashCanImage,sendImage,facebookImage;
	TextView zoomText,batteryText, timerCountdown, sdText;
	public TextView toast;
	
	ArrayList<Bundle> filesToProcess;
	public File lastPhoto;
	Bitmap lastThumb = null;
	
	public int screenHeight = 1024;
	public int screenWidth = 768;
	
	public boolean zoomIn = false;
	public boolean zoomOut = false;
	public boolean startPreview = false;
	
	long initialMillis=0;
	
	private Camera mCamera;
	int setRotation = -1;
	
	public boolean mustReturnPhoto=false;
	public boolean mustReturnVideo=false;
	
	public boolean showProblemDialog = false;
	public boolean showVideoProblemDialog = false;
	
	public static float density;
	Uri returnFileUri;
	
	private View.OnClickListener videoStopListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Stop is ignored unless recording; the pause flag is cleared first so the stop is not
			// handled as a pause.
			if (isRecording) {
				recordingPaused = false;
				sendMessageToHandler("stopRecording");
			}
		}
	};
	
	private View.OnClickListener switchCameraButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Toggles between camera ids 0 and 1; this listener is only attached when more than
			// one camera is reported.
			cameraId = 1 - cameraId;
			showModeToast(R.string.switchingCamera);
			mustResetCamera = true;
		}
	};
	
	private View.OnTouchListener zoomInListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning true consumes ACTION_DOWN, which is needed to receive the matching
			// ACTION_UP; the flag stays true while the finger is held.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				zoomIn = true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				zoomIn = false;
			}
			return true;
		}
	};
	
	private View.OnTouchListener zoomOutListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Same press-and-hold rule as zoom in: true from down until up.
				zoomOut = true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				zoomOut = false;
			}
			return true;
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		// Start time for the onCreate duration printed at the end of this method.
		initialMillis = System.currentTimeMillis();
	    context = this;
	    
	    filesToProcess = new ArrayList<Bundle>();
	    
	    try { 
		    Window w = getWindow();
		    // Window flag failures are ignored so the activity still starts.
		    w.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		    w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    } catch (Exception w) { };
	    
	    Intent receivedIntent = getIntent();
	    String intentAction = receivedIntent.getAction();
	    
	    if (intentAction!=null) {
	    	
	    	try {
		    	if (intentAction.equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
		    		mustReturnPhoto=true;
		    		// The flag is set before the extra is read, so if the intent has no extras the
		    		// catch below leaves mustReturnPhoto true with returnFileUri still null.
		    		returnFileUri = (Uri)receivedIntent.getExtras().get(MediaStore.EXTRA_OUTPUT);
		    	}
		    
		    	if (intentAction.equals(MediaStore.ACTION_VIDEO_CAPTURE)) {
		    		mustReturnVideo=true;
		    		// Same ordering as the photo case: mustReturnVideo stays true even when
		    		// EXTRA_OUTPUT cannot be read.
		    		returnFileUri = (Uri)receivedIntent.getExtras().get(MediaStore.EXTRA_OUTPUT);
		    	}
	    	} catch (Exception e) {};
	    }
	    
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.main);
	    
	    mainHolder = (RelativeLayout) findViewById(R.id.main_holder);
	    	    	    
	    filterSurface = (SurfaceView) findViewById(R.id.filter_surface);
	        
	    Display display = getWindowManager().getDefaultDisplay(); 
	    screenWidth = display.getWidth(); 
	    screenHeight = display.getHeight(); 

	    
	    
	    DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    density = dm.density;
	    
	    ImageView button = (ImageView) findViewById(R.id.moreZoom);
	    // The zoom buttons are 0.8 of a button size and shifted by 0.1 of it, so they sit centred
	    // in the button column.
	    placeView(button,(int) ((buttonMargin(density) + buttonSize(screenWidth) * 0.1f)), (int) (screenHeight - buttonMargin(density) * 3 - buttonSize(screenWidth)*2),(int) (buttonSize(screenWidth)*0.8f), (int) (buttonSize(screenWidth)*0.8f));
	    button.setOnTouchListener(zoomInListener);
	    
	    button = (ImageView) findViewById(R.id.lessZoom);
	    placeView(button,(int) ((buttonMargin(density) + buttonSize(screenWidth) * 0.1f)), (int) (screenHeight - buttonSize(screenWidth)),(int) (buttonSize(screenWidth)*0.8f), (int) (buttonSize(screenWidth)*0.8f));
	    button.setOnTouchListener(zoomOutListener);
	    
	    zoomText = (TextView) findViewById(R.id.zoomText);		    
	    zoomText.setGravity(Gravity.CENTER);
	    placeView(zoomText,0, (int) (screenHeight - buttonMargin(density) * 3 - buttonSize(screenWidth)),(int) (buttonSize(screenWidth) + buttonMargin(density) * 2), (int) (24 * density));

	    float adLeft=0;
	    
	    // Only for this package name, a 320 dp strip on the right is kept free and the status
	    // icons shift left by it; at density 1.5 that is 480 px.
	    if (getApplication().getPackageName().equals("ar.com.syvalix.zoomcamera")) {
	    	adLeft = 320*density;
	    }
	    
	    
	    batteryText = (TextView) findViewById(R.id.batteryText);		    
	    placeView(batteryText, (int) (screenWidth - adLeft - 42 * density),(int) (screenHeight - 25 * density),(int) (40 * density), (int) (30 * density));	    
	    batteryText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	    	    
	    batteryIcon = (ImageView) findViewById(R.id.batteryIcon);		    
	    placeView(batteryIcon,(int) (screenWidth - adLeft - 65 * density),(int) (screenHeight - 27 * density),(int) (30 * density), (int) (30 * density));

	    ImageView sdIcon = (ImageView) findViewById(R.id.sdIcon);
	    
	    sdText = (TextView) findViewById(R.id.sdText);		    
	    	        	    
	    // With too little width, the SD text and icon are placed 100 dp below the bottom edge, off
	    // screen, rather than hidden.
	    if (screenWidth > 160 * density + adLeft) {
	    	
	    	sdText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		    placeView(sdText, (int) (screenWidth - adLeft - 120 * density),(int) (screenHeight - 25 * density),(int) (60 * density), (int) (30 * density));
		    
		    placeView(sdIcon,(int) (screenWidth - adLeft - 145 * density),(int) (screenHeight - 27 * density),(int) (30 * density), (int) (30 * density));
		
	    } else {
	    	
	    	placeView(sdText, (int) (screenWidth - adLeft - 120 * density),(int) (screenHeight + 100 * density),(int) (60 * density), (int) (30 * density));
	    	placeView(sdIcon,(int) (screenWidth - adLeft - 145 * density),(int) (screenHeight +100 * density),(int) (30 * density), (int) (30 * density));
	    	
	    }
	    

	    recordingImage = (ImageView) findViewById(R.id.recordingImage);
	    
	    videoPauseResumeImage = (ImageView) findViewById(R.id.videoPauseResumeImage);
	    placeView(videoPauseResumeImage, (int) (screenWidth - buttonSize(screenWidth) * 1.1f - buttonMargin(density)), (int) (screenHeight / 2f - buttonSize(screenWidth) * 1.2f), (int)(buttonSize(screenWidth) * 1f), (int)(buttonSize(screenWidth) * 1f));
	    videoPauseResumeImage.setOnClickListener(videoPauseResumeListener);
	    
	    videoStopImage = (ImageView) findViewById(R.id.videoStopImage);
	    placeView(videoStopImage, (int) (screenWidth - buttonSize(screenWidth) * 1.1f - buttonMargin(density)), (int) (screenHeight / 2f + buttonSize(screenWidth) * 0.2f), (int)(buttonSize(screenWidth) * 1f), (int)(buttonSize(screenWidth) * 1f));
	    videoStopImage.setOnClickListener(videoStopListener);
	    
	    Button screenShooter = (Button) findViewById(R.id.screenShooter);
	    placeView(screenShooter,(int) (1.3 * buttonSize(screenWidth)),(int) (1.3 * buttonSize(screenWidth)),(int) (screenWidth - 1.3 * buttonSize(screenWidth)),(int) (screenHeight - 1.3 * buttonSize(screenWidth)));
	    screenShooter.setOnTouchListener(screenTouchListener);
	    
	    galleryImage = (ImageView) findViewById(R.id.galleryImage);
	    placeView(galleryImage,(int)buttonMargin(density),(int) (buttonMargin(density)),(int) (buttonSize(screenWidth)*1.77f),(int) (buttonSize(screenWidth)));
	    galleryImage.setOnClickListener(galleryButtonListener);
	    
	    ImageView settingsImage = (ImageView) findViewById(R.id.settingsImage);
	    placeView(settingsImage,(int)buttonMargin(density),(int) (buttonSize(screenWidth)+ buttonMargin(density)*2),(int) (buttonSize(screenWidth)),(int) (buttonSize(screenWidth)));
	    settingsImage.setOnClickListener(settingsButtonListener);
	    
	    ImageView switchCameraImage = (ImageView) findViewById(R.id.switchCameraImage);
	    
	    int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		
	    // The && short-circuits, so getNumberOfCameras, which needs API 9, is never called on
	    // older versions.
	    if (currentapiVersion >= android.os.Build.VERSION_CODES.GINGERBREAD && android.hardware.Camera.getNumberOfCameras() > 1) {
		    placeView(switchCameraImage,(int)buttonMargin(density),(int) (buttonSize(screenWidth)*2+ buttonMargin(density)*3),(int) (buttonSize(screenWidth)),(int) (buttonSize(screenWidth)));
		    switchCameraImage.setOnClickListener(switchCameraButtonListener);
	    } else {
	    	switchCameraImage.setVisibility(View.INVISIBLE);
	    }
	    
	    trashCanImage = (ImageView) findViewById(R.id.trashCanImage);
	    // Trash, send and facebook icons run right to left along the top edge, each one button
	    // size plus margin further left.
	    placeView(trashCanImage,screenWidth - (buttonMargin(density)+buttonSize(screenWidth)),(int) (buttonMargin(density)),(int) (buttonSize(screenWidth)),(int) (buttonSize(screenWidth)));
	    trashCanImage.setOnClickListener(deleteLastPhotoListener);
	    
	    sendImage = (ImageView) findViewById(R.id.sendImage);
	    placeView(sendImage,screenWidth - (buttonMargin(density)+buttonSize(screenWidth))*2,(int) (buttonMargin(density)),(int) (buttonSize(screenWidth)),(int) (buttonSize(screenWidth)));
	    sendImage.setOnClickListener(sendLastPhotoListener);
	    
	    facebookImage = (ImageView) findViewById(R.id.facebookImage);
	    placeView(facebookImage,screenWidth - (buttonMargin(density)+buttonSize(screenWidth))*3,(int) (buttonMargin(density)),(int) (buttonSize(screenWidth)),(int) (buttonSize(screenWidth)));
	    facebookImage.setOnClickListener(facebookLastPhotoListener);
	    
	    LinearLayout recordingUI = (LinearLayout) findViewById(R.id.recordingUI);
	    placeView(recordingUI,(int) (screenWidth/2 - 40*density),(int) (3*density),LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	    
	    setModes();

	    toast = (TextView) findViewById(R.id.toast);
	    // A 220 dp wide box centred horizontally: its left edge is half the width (110 dp) left of
	    // centre.
	    placeView(toast,(int) (screenWidth/2 - 110f*density),(int) (screenHeight - 120f*density),(int) (220f * density),LinearLayout.LayoutParams.WRAP_CONTENT);
	    
	    okButton = (Button) findViewById(R.id.okButton);
	    // Two 150 dp buttons with a 10 dp gap centred on the screen: OK starts 155 dp left of
	    // centre, Cancel 5 dp right of it.
	    placeView(okButton,(int) (screenWidth/2 - 155f*density),(int) (screenHeight - 100f*density),(int) (150f*density),LinearLayout.LayoutParams.WRAP_CONTENT);
	    
	    cancelButton = (Button) findViewById(R.id.cancelButton);
	    placeView(cancelButton,(int) (screenWidth/2 + 5f*density),(int) (screenHeight - 100f*density),(int) (150f*density),LinearLayout.LayoutParams.WRAP_CONTENT);
	    
	    timerCountdown = (TextView) findViewById(R.id.timerCountdown);
	    // A 260 dp square centred on the screen.
	    placeView(timerCountdown,(int) (screenWidth/2 - 130*density),(int) (screenHeight /2 - 130*density),(int) (260*density),(int) (260*density));
	    timerCountdown.setGravity(Gravity.CENTER);
	    timerCountdown.setTextSize(180);
	    
	    TextView filterButton = (TextView) findViewById(R.id.filterButton);
	    TextView borderButton = (TextView) findViewById(R.id.borderButton);
	    
	    // setTextSize(float) takes sp, so the pixel button size is divided by density; a 90 px
	    // button at density 1.5 gives 90 / 2.9 / 1.5, about 20.7 sp.
	    filterButton.setTextSize(buttonSize(screenWidth)/2.9f/density);
	    borderButton.setTextSize(buttonSize(screenWidth)/3.2f/density);
	    
	    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	    
	    
	    
	    mHandler = new Handler() {
	    	@Override
	    	public void handleMessage(Message msg) {
	    		// Every message posted to this handler must carry a String action in obj; a null
	    		// obj throws on equals.
	    		String action = (String)msg.obj;
	    		if (action.equals("zoomIn")) {
	    			zoomIn();
	    		} else if (action.equals("zoomOut")) {
	    			zoomOut();
	    		} else if (action.equals("startPreview")) {
	    			startPreview();
	    		} else if (action.equals("startPreviewAfterTakePhotoFail")) {
	    			Toast.makeText(ZoomCamera.this,R.string.takePhotoFailed,Toast.LENGTH_LONG).show();
	    			startPreview();
	    		} else if (action.equals("updateRecordingTime")) {
	    			updateRecordingTime();
	    		} else if (action.equals("hideToast")) {
	    			toast.setVisibility(View.INVISIBLE);
	    		} else if (action.substring(0, 6).equals("toast:")) {
                    int toastId = Integer.valueOf(action.substring(6));
                    showModeToast(toastId);
                } else if (action.equals("showFacebookCaptionDialog")) {
                    if (lastPhoto!=null) {
                        Facebook.showCaptionDialog(lastPhoto.getName(), context, mHandler);
                    }
                } else if (action.equals("showProblemDialog")) {
                    showProblemDialog();
                } else if (action.equals("showVideoProblemDialog")) {
                    showVideoProblemDialog();
                } else if (action.equals("resetCamera")) {
                    resetCamera();
                } else if (action.equals("setRotation")) {

                    try {
                    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
                    		mCamera.setDisplayOrientation(setRotation);
                    	}
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Error e) {
                        //no disponible api 9 o superior
                    }

                    // -1 marks that no rotation is pending; it is reset even when
                    // setDisplayOrientation failed or mCamera was null.
                    setRotation = -1;
                } else if (action.equals("update_and_animate_last_thumb")) {
    				updateLastThumb();
    				animateLastThumb();
                } else if (action.equals("update_last_thumb")) {
    				updateLastThumb();
    			} else if (action.equals("resize_gallery_image")) {
    				// Each message shrinks the thumbnail by 2% and clamps it at 1; from the 1.6
    				// set in animateLastThumb, 1.6 * 0.98^24 is below 1, so about 24 messages
    				// return it to normal size.
    				galleryImage.setScaleX(galleryImage.getScaleX() * 0.98f);
    				galleryImage.setScaleY(galleryImage.getScaleY() * 0.98f);
    				if (galleryImage.getScaleX() < 1) {
    					galleryImage.setScaleX(1);
        				galleryImage.setScaleY(1);
    				}
    			} else if (action.equals("takePhoto")) {
    	    		takePhoto();
    	    	} else if (action.equals("update_battery_level")) {
    	    		updateBatteryLevel();
    	    	} else if (action.equals("update_space_left")) {
    	    		updateSpaceLeft();
    	    	} else if (action.equals("update_timer_countdown")) {
    	    		updateTimerCountdown();
    	    	} else if (action.equals("startRecordingAfterPause")) {
    	    		startRecording(true);
    	    	} else if (action.equals("stopRecordingForPause")) {
    	    		stopRecording(true);
    	    	} else if (action.equals("processPostVideo")) {
    	    		processPostVideo();
    	    	} else if (action.equals("stopRecording")) {
    	    		stopRecording();
    	    	} else if (action.equals("showVideoProcessingToast")) {
    	    		showModeToast(R.string.processingVideo);
    	    	}
	    	}
	    	
	    };
	    
	    // The gallery scan runs on its own thread so onCreate does not wait for it.
	    new Thread() {
	    	public void run() {
	    		Gallery.getFiles(context, true);
	    	}
	    }.start();
	    
	    zoomThread = new ZoomCameraThread();
	    zoomThread.start();
	    
	    imageProcessingThread = new ImageProcessingThread();
	    imageProcessingThread.start();
		    
	    println("FIN ON CREATE: " + (System.currentTimeMillis() - initialMillis));
	    
	}
	
	public void updateLastThumb() {
    	try {
	    	    
			if (galleryImage!=null && lastThumb!=null) {
				
				// Catching Error as well keeps a failed bitmap allocation, such as
				// OutOfMemoryError, from ending the activity.
				lastThumb = Bitmap.createBitmap(lastThumb, 0, 0, lastThumb.getWidth(), lastThumb.getHeight(), null, true);
				
				galleryImage.setImageBitmap(lastThumb);
				
				// The 2 dp padding over a white background draws a frame around the thumbnail.
				galleryImage.setPadding((int)(2*density), (int)(2*density), (int)(2*density), (int)(2*density));
				galleryImage.setBackgroundColor(Color.WHITE);
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    	} catch (Error err) {
    		err.printStackTrace();
    	} 
		
	}
	
	public void animateLastThumb() {
		if (galleryImage!=null) {
	    	// setScaleX and setScaleY need API 11, so older versions skip the enlarge step.
	    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
	    		galleryImage.setScaleX(1.6f);
	    		galleryImage.setScaleY(1.6f);
	    	}
    	}
	}

}
