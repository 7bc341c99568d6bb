package ar.com.syvalix.zoomcamerapro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ZoomCamera extends Activity {
	
	public static Context context;

	// preview
	public FrameLayout preview;
	SurfaceView filterSurface;
	RelativeLayout mainHolder;
	
	ScrollView filtersScreen;
	ScrollView bordersScreen;
	
	ImageView sendImage;
	ImageView trashCanImage;
	ImageView facebookImage;
	
	public TextView toast;
	long lastToastCreationTime;
	TextView zoomText;
	
	Handler mHandler;
	
	public File directory;
	
	String currentFocusMode;
	public Camera.Parameters newParameters;
	
	int maxZoom;
	int zoomSteps;
	
	// this allows to pause the preview
	public boolean showingLastPhoto = false;
	
	public boolean callPreview = false;
	public boolean userRequestedPreview = false;
	
	public boolean startPreviewRequested = false;
	
	public boolean processingPhoto = false;
	
	public boolean sendLast = false;
	public boolean facebookLast = false;
	public long lastTakePhotoTime = 0;
	public boolean mustResetCamera = false;
	
	public double cameraHeight = 1024;
	public double cameraWidth = 768;
	
	public double defaultZoomHeight = 1024;
	public double defaultZoomWidth = 768;
	
	public int visiblePreviewWidth = 1024;
	public int visiblePreviewHeight = 768;
	
	public int screenHeight = 1024;
	public int screenWidth = 768;
	
	/**
	 * 100 means no zoom. With hardware zoom this must hold one of the getZoomRatios values for the
	 * index lookups to work.
	 */
	public int zoomPercent = 100;
	
	public boolean zoomIn = false;
	public boolean zoomOut = false;
	
	public static float density;
	
	private Camera mCamera;
	
	public File lastPhoto;
	public File lastVideo;
	
	public int toastMessageIdForUI = 0;
	
	public String currentMode = "photo";
	
	public boolean isRecording = false;
	public boolean recordingPaused = false;
	public long recordingStartMilliseconds = 0;
	public long alreadyRecordedMillis = 0;
	
	// preferences
	public long previewStartTime = 0;
	public int silenceShutter = 0;
	public int showPreview = 0;
	public boolean startPreview = false;
	
	public boolean hardwareZoomWorks = true;
	public boolean hardwareZoomSelected = true;
	
	// intent of getting the picture
	public boolean mustReturnPhoto = false;
	
	public boolean showProblemDialog = false;
	
	int timer = 0;
	long timerShootMillis = 0;
	boolean timerDone = false;
	
	private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
			// unmute the system stream muted before taking the picture
			if (silenceShutter == 1) {
				AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				audio.setStreamMute(AudioManager.STREAM_SYSTEM, false);
			}
		}
	};
	
	public void setSelectionScreenVisibility(View v, boolean visible) {
		if (visible) {
			// Removing any visible panel first also detaches v if it is already shown, so addView
			// below never gets a view that still has a parent.
			hideAllSelectionScreens();
			
			v.setVisibility(View.VISIBLE);
			// The panel is six buttons plus four margins wide and four and a half buttons tall,
			// centred on the screen.
			placeView(v, (int) ((screenWidth-(buttonSize(screenWidth)*6+buttonMargin(density)*4))/2), (int) ((screenHeight-(buttonSize(screenWidth)*4.5))/2), (int) (buttonSize(screenWidth)*6+buttonMargin(density)*4), (int) (buttonSize(screenWidth)*4.5));
			mainHolder.addView(v);
		} else {
			v.setVisibility(View.INVISIBLE);
			mainHolder.removeView(v);
		}
	}
	
	public void hideAllSelectionScreens() {
		if (filtersScreen != null && filtersScreen.getVisibility() == View.VISIBLE) {
			setSelectionScreenVisibility(filtersScreen, false);
		}
		
		if (bordersScreen != null && bordersScreen.getVisibility() == View.VISIBLE) {
			setSelectionScreenVisibility(bordersScreen, false);
		}
	}
	
	public void placeBlackPaddingBars() {
		View padding1 = findViewById(R.id.padding1);
		View padding2 = findViewById(R.id.padding2);
		View padding3 = findViewById(R.id.padding3);
		View padding4 = findViewById(R.id.padding4);
		
		int viewWidth = (int) defaultZoomWidth, viewHeight = (int) defaultZoomHeight;
		
		if (mCamera != null) {
			Camera.Parameters cameraParameters = mCamera.getParameters();
			// The camera preview size is used only while hardware zoom works and is selected;
			// otherwise the default zoom size applies.
			if (cameraParameters.isZoomSupported() && hardwareZoomWorks && hardwareZoomSelected) {
				Camera.Size adjustedPreview = getAdjustedSize(cameraParameters.getPreviewSize());
				viewWidth = adjustedPreview.width;
				viewHeight = adjustedPreview.height;
			}
		}
		
		padding1.setVisibility(View.VISIBLE);
		padding2.setVisibility(View.VISIBLE);
		padding3.setVisibility(View.VISIBLE);
		padding4.setVisibility(View.VISIBLE);
		
		// After getAdjustedSize one side always equals the screen and the other is no larger, so
		// with hardware zoom this first branch is never taken.
		if (viewWidth < screenWidth && viewHeight < screenHeight) {
			// padding bars in both sides
			padding1.setLayoutParams(new RelativeLayout.LayoutParams((screenWidth-viewWidth)/2, screenHeight));
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((screenWidth-viewWidth)/2, screenHeight);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
			padding2.setLayoutParams(params);	
			
			padding3.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, (screenHeight-viewHeight)/2));
			params = new RelativeLayout.LayoutParams(screenWidth, (screenHeight-viewHeight)/2);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
			padding4.setLayoutParams(params);
			
			placeView(filterSurface, (screenWidth-viewWidth)/2, (screenHeight-viewHeight)/2, viewWidth, viewHeight);
		} else if (viewWidth < screenWidth) {
			// padding bars in both sides
			padding1.setLayoutParams(new RelativeLayout.LayoutParams((screenWidth-viewWidth)/2, screenHeight));
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((screenWidth-viewWidth)/2, screenHeight);
			placeView(filterSurface, (screenWidth-viewWidth)/2, 0, viewWidth, screenHeight);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
			padding2.setLayoutParams(params);	
			padding3.setVisibility(View.INVISIBLE);
			padding4.setVisibility(View.INVISIBLE);
		} else if (viewHeight < screenHeight) {
			// padding bars in top and bottom
			padding3.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, (screenHeight-viewHeight)/2));
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth, (screenHeight-viewHeight)/2);
			placeView(filterSurface, 0, (screenHeight-viewHeight)/2, screenWidth, viewHeight);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
			padding4.setLayoutParams(params);
			padding1.setVisibility(View.INVISIBLE);
			padding2.setVisibility(View.INVISIBLE);
		}

	}
	
	/**
	 * Calculates the preview size when hardware zoom doesn't work
	 * based on the camera screen size but limiting to fit the screen.
	 */
	public void calculateDefaultZoomSize() {
		if (mCamera != null) {
			Camera.Parameters cameraParameters = mCamera.getParameters();
	        Camera.Size adjustedPreview = getAdjustedSize(cameraParameters.getPreviewSize());
	        defaultZoomWidth = adjustedPreview.width;
	        defaultZoomHeight = adjustedPreview.height;
		} else {
			defaultZoomWidth = cameraWidth;
			defaultZoomHeight = cameraHeight;
		}
		
		// if preview width is too big, limit it
		if (defaultZoomWidth > screenWidth) {
			// The fields are doubles, so the ratio is not truncated by integer division. On a
			// 768x1024 screen, 1536x1152 becomes 768x576.
			defaultZoomHeight = defaultZoomHeight * (screenWidth/defaultZoomWidth);
			defaultZoomWidth = screenWidth;
		}
		
		// if the height is too big now, take that into account
		if (defaultZoomHeight > screenHeight) {
			defaultZoomWidth = defaultZoomWidth * (screenHeight/defaultZoomHeight);
			defaultZoomHeight = screenHeight;
		}
	}
	
	/*
	 * If the size of this has a different aspect ratio
	 * than the screen resolution, or is too small, increase
	 * the size to fit the screen (all the screen has a visible
	 * preview view).
	 */
	public Camera.Size getAdjustedSize(Camera.Size size) {
		// if width doesn't cover all the screen
		if (size.width < screenWidth) {
			// The Size passed in is changed in place and also returned, keeping its aspect ratio.
			// The first two steps grow it until it covers the screen, and the last two shrink it
			// until it fits. On a 768x1024 screen, 640x480 becomes 768x576, then 1365x1024, then
			// 768x576 again.
			size.height = (int) (size.height*((double) screenWidth/size.width));
			size.width = screenWidth;
		}
		
		// if height doesn't cover all the screen
		if (size.height < screenHeight) {
			size.width = (int) (size.width*((double) screenHeight/size.height));
			size.height = screenHeight;
		}
		
		// if width is too big
		if (size.width > screenWidth) {
			size.height = (int) (size.height*((double) screenWidth/size.width));
			size.width = screenWidth;
		}
		
		// if height is too big
		if (size.height > screenHeight) {
			size.width = (int) (size.width*((double) screenHeight/size.height));
			size.height = screenHeight;
		}
		
		// Store this temporally to place padding pieces
		this.visiblePreviewWidth = size.width;
		this.visiblePreviewHeight = size.height;
		
		return size;
	}
	
	public void setPreviewSize(int number) {
		try {
			if (mCamera != null) {
				Camera.Parameters cameraParameters = mCamera.getParameters();
				if (cameraParameters.isZoomSupported() && hardwareZoomWorks && hardwareZoomSelected) {
					if (preview != null) {
						Camera.Size adjustedPreview = getAdjustedSize(cameraParameters.getPreviewSize());

				        // centre the preview horizontally
						int paddingH = (screenWidth-adjustedPreview.width)/2;
						
						// centre the preview vertically
						int paddingV = (screenHeight-adjustedPreview.height)/2;
						// With hardware zoom the preview frame covers the whole screen, and equal
						// padding centres the adjusted preview inside it.
						preview.setPadding(paddingH, paddingV, paddingH, paddingV);
						
						RelativeLayout.LayoutParams lpholder = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
						preview.setLayoutParams(lpholder);	
					}
					
				} else {
					if (preview != null) {
						
						// Software zoom scales the default size by number percent and centres it
						// with margins. Above 100 the margins go negative and the preview
						// overflows equally on each side. At 150 with a 768 wide default, the
						// width is 1152 and the left margin is -192.
						RelativeLayout.LayoutParams lpholder = new RelativeLayout.LayoutParams((int) (defaultZoomWidth*number/100), (int) (defaultZoomHeight*number/100));
						
						// centre the preview (with horizontal and vertical padding)
						int imageMarginLeft = (int) (((screenWidth-(defaultZoomWidth*number/100))/2));
						int imageMarginTop = (int) (((screenHeight-(defaultZoomHeight*number/100))/2));
						
						lpholder.setMargins(imageMarginLeft, imageMarginTop, imageMarginLeft, imageMarginTop);
						preview.setLayoutParams(lpholder);
						preview.setPadding(0, 0, 0, 0);				
					}
				}
			}
		} catch (Exception e) {
			sendData(getStackTraceString(e));
		}
	}
	
	public void zoomOut() {
		try {
			if (mCamera != null) {
				Camera.Parameters cameraParameters = mCamera.getParameters();
				if (cameraParameters.isZoomSupported() && hardwareZoomWorks && hardwareZoomSelected) {
					try {
						List<Integer> supportedZooms = cameraParameters.getZoomRatios();
						// If zoomPercent is not one of the supported ratios, indexOf gives -1 and
						// nothing changes.
						int currentIndex = supportedZooms.indexOf(zoomPercent);
						if (currentIndex-1 >= 0) {
							cameraParameters.setZoom(currentIndex-1);
							newParameters = cameraParameters;
							mCamera.setParameters(cameraParameters);
							zoomPercent = supportedZooms.get(currentIndex-1);
						}
					} catch (Exception e) {
						// Any failure turns hardware zoom off and stores that in preferences, so
						// this and later calls take the software zoom branch.
						hardwareZoomWorks = false;
						hardwareZoomSelected = false;
						SharedPreferences.Editor editor = getPreferencesEditor();
						editor.putBoolean("hardwareZoomSelected", hardwareZoomSelected);
						editor.putBoolean("hardwareZoomWorks", hardwareZoomWorks);
						editor.commit();
					}
					
				} else {
					// Software zoom moves by zoomSteps and stays within 100 and maxZoom.
					if (zoomPercent > 100) {
						zoomPercent -= zoomSteps;
						if (zoomPercent < 100) {
							zoomPercent = 100;
						}
						updateZoomText();
						setPreviewSize(zoomPercent);
					}
				}
				updateZoomText();
			}
		} catch (Exception e) {
			sendData(getStackTraceString(e));
		}
	}
	
	public void zoomIn() {
		try {
			if (mCamera != null) {
				Camera.Parameters cameraParameters = mCamera.getParameters();
				if (cameraParameters.isZoomSupported() && hardwareZoomWorks && hardwareZoomSelected) {
					try {
						List<Integer> supportedZooms = cameraParameters.getZoomRatios();
						// If zoomPercent is not one of the supported ratios, indexOf gives -1 and
						// this step selects index 0, the first supported ratio.
						int currentIndex = supportedZooms.indexOf(zoomPercent);
						// getMaxZoom is the highest index into getZoomRatios, so this bound keeps
						// get(currentIndex+1) within the list.
						if (currentIndex+1 <= cameraParameters.getMaxZoom()) {
							cameraParameters.setZoom(currentIndex+1);
							newParameters = cameraParameters;
							mCamera.setParameters(cameraParameters);
							zoomPercent = supportedZooms.get(currentIndex+1);
						}
					} catch (Exception e) {
						// Same fallback as in zoomOut: hardware zoom is switched off and saved.
						hardwareZoomWorks = false;
						hardwareZoomSelected = false;
						SharedPreferences.Editor editor = getPreferencesEditor();
						editor.putBoolean("hardwareZoomSelected", hardwareZoomSelected);
						editor.putBoolean("hardwareZoomWorks", hardwareZoomWorks);
						editor.commit();
					}
				} else {
					if (zoomPercent < maxZoom) {
						zoomPercent += zoomSteps;
						if (zoomPercent > maxZoom) {
							zoomPercent = maxZoom;
						}
						setPreviewSize(zoomPercent);
					}
				}
				updateZoomText();
			}
		} catch (Exception e) {
			sendData(getStackTraceString(e));
		}
	}
	
	public void updateZoomText() {
		zoomText.setText(String.valueOf(zoomPercent)+"%");
	}
	
	public void updateRecordingTime() {
		TextView recordingTime = (TextView) findViewById(R.id.recordingTime);
		
		long recordingTotal;
		if (recordingPaused) {
			recordingTotal = (long) Math.floor(alreadyRecordedMillis/1000.0f);
		} else {
			// Elapsed time is what was recorded before the last pause plus the running segment.
			// 65000 ms stored plus 10 s running gives 75 s, shown as "01:15".
			recordingTotal = (long) Math.floor((alreadyRecordedMillis+System.currentTimeMillis()-recordingStartMilliseconds)/1000.0f);
		}
		
		long recordingSeconds = recordingTotal % 60;
		long recordingMinutes = (long) Math.floor(recordingTotal/60);
		recordingTime.setText(String.format("%02d", recordingMinutes)+":"+String.format("%02d", recordingSeconds));
	}
	
	public void takePhoto(View v) {
		takePhoto();
	}
	
	public void takePhoto() {
		// With a timer set, the first call only records the start time and returns. A second call
		// before the timer finishes cancels it. The call made once timerDone is set goes on to
		// shoot and clears both fields. While a video is recording the timer is skipped, so
		// recording stops at once.
		if (timer != 0) {
			if (timerDone) {
				// timer done, can continue
				timerDone = false;
				timerShootMillis = 0;
			} else {
				// timer not started yet
				if (timerShootMillis == 0) {
					if (!currentMode.equals("video") || !isRecording) {
						// start timer
						timerShootMillis = System.currentTimeMillis();
						return;
					}
				} else {
					// Always true here, since this branch is only reached when timerDone is false.
					if (!timerDone) {
						// timer not done, stop
						timerShootMillis = 0;
						return;
					}
				}
			}
		}
		
		try {
			if (currentMode.equals("photo")) {
				if (showingLastPhoto) {
					// must resume preview
					
					if (processingPhoto) {
						// last photo is still being processed, but leaving request for later
						userRequestedPreview = true;
					} else {
						if (!startPreviewRequested) {
							callPreview = true;
						}
					}
					// preview happens on background thread
					
				} else {
					// wait time needed to focus again after last photo
					if (previewStartTime+200 < System.currentTimeMillis()) {
						// allow taking photo, last image set time has passed
						
						processingPhoto = true;
						showingLastPhoto = true;
						
						if (showPreview == 1 || mustReturnPhoto) {
							toast.setText(R.string.processing);
							toast.setVisibility(View.VISIBLE);	
							lastToastCreationTime = System.currentTimeMillis();
						}
						
						if (currentFocusMode != null && (currentFocusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) ||
								currentFocusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO))) {
							
							// autoFocus before taking the photo
							new Thread() {
								@Override
				                public void run(){
									if (mCamera != null) {
										try {
											mCamera.autoFocus(autoFocusCallback);
										} catch (Exception e) {
											// This runs off the UI thread, so the failure is only
											// recorded in fields; the UI side shows the message
											// and resets the camera.
											toastMessageIdForUI = R.string.takePhotoFailed;
											lastTakePhotoTime = 0;
											mustResetCamera = true;
										}
									}
									
								}
							}.start();
							
						} else {
							
							// The system stream is muted here and unmuted in shutterCallback once
							// the shutter fires.
							if (silenceShutter == 1) {
								AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
								audio.setStreamMute(AudioManager.STREAM_SYSTEM, true);
							}
							
							// takePicture on background thread
							new Thread() {
								@Override
				                public void run(){
				                    // garbage collector
									System.gc();
									
									if (mCamera != null) {
										lastTakePhotoTime = System.currentTimeMillis();
										try {
											mCamera.takePicture(shutterCallback, null, null, photoCallback);
										} catch (Exception e) {
											toastMessageIdForUI = R.string.takePhotoFailed;
											lastTakePhotoTime = 0;
											mustResetCamera = true;
										}
									}
									
								}
							}.start();
						}
						
						sendImage.setVisibility(View.VISIBLE);
						trashCanImage.setVisibility(View.VISIBLE);
						facebookImage.setVisibility(View.VISIBLE);
						hideModes();
					}
				}
			} else {
				println("Take photo on video mode");
				if (isRecording) {
					stopRecording();
				} else {
					startRecording();
				}
			}
		} catch (Exception e) {
			sendData(getStackTraceString(e));
			showProblemDialog();
		}
	}
	
	static AudioRecord micRecorder;
	static int micBufferSize;
	static short[] audioData;
	
	public void enableMic() {
		try {		
			// The buffer is three times the minimum for 8 kHz mono 16-bit PCM. The recorder is
			// static, so it is created once and shared until disableMic releases it.
			micBufferSize = 3*AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			if (micRecorder == null) {
				micRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, 
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, micBufferSize);
			}
			audioData = new short[micBufferSize];
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void disableMic() {
		try {
			if (micRecorder != null) {
				try {
					micRecorder.stop();
				} catch (Exception e) {
					// throws if it was already stopped; release it anyway
				}
				micRecorder.release();
				// Cleared so that the next enableMic builds a new recorder instead of reusing a
				// released one.
				micRecorder = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	Button cancelButton;
	Button okButton;
	
	public void deleteLastPhoto(File f) {
		// A null file is ignored; the preview restarts only after a deletion.
		if (f != null) {
			Gallery.deleteFile(context, f.getName());
			galleryRemoveMedia(this, f.getAbsolutePath());
			startPreview();
		}
	}
	
	public void sendLastPhoto(File f) {
		try {
			if (f.exists()) {
				// The shared file is looked up by name in directory, not at f's own path.
				File imageFile = new File(directory.getPath()+File.separator+f.getName());
				
				// Send the image with SEND request
				Intent i2 = new Intent(android.content.Intent.ACTION_SEND);
				
				i2.setType("image/jpg");
				        
				Uri imageFileUri = Uri.fromFile(imageFile);
				
				i2.putExtra(Intent.EXTRA_STREAM, imageFileUri);
				startActivity(Intent.createChooser(i2, getText(R.string.shareThisPhoto)));
				
			}
		} catch (Exception e) {
			sendData(getStackTraceString(e));
			showProblemDialog();
		}
		
		// Cleared whether or not sharing succeeded.
		sendLast = false;
	}
	
	public void facebookLastPhoto(File f) {
		try {
			if (f.exists()) {
				Facebook.postPhotoBackground(f.getName(), null, this, mHandler);
			}
		} catch (Exception e) {
			sendData(getStackTraceString(e));
			showProblemDialog();
		}
		
		// Cleared whether or not posting succeeded.
		facebookLast = false;
	}
	
	public Bitmap applyCurrentFilters(Bitmap b, int previewFilterIndex, int previewBorderIndex) {
		
		if (previewFilterIndex != -1 || previewBorderIndex != -1) {
			
			// Canvas needs a mutable bitmap. The conversion may produce a different object, so
			// callers must use the returned bitmap. With -1 for both indexes, b is returned
			// untouched.
			if (!b.isMutable()) {
				b = convertToMutable(b);
			}
			
		    Canvas c = new Canvas(b);
			
			FilterEngine.apply(c, getApplicationContext(), b.getWidth(), b.getHeight(), previewFilterIndex, previewBorderIndex, 1f);
		}
		
		return b;
	}
	
	public void showReturnFileButtons() {
		okButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.VISIBLE);
	}
	
	public void hideReturnFileButtons() {
		okButton.setVisibility(View.INVISIBLE);
		cancelButton.setVisibility(View.INVISIBLE);
	}
	
	public void returnLastFile(View v) {
		// mustReturnPhoto picks the photo; otherwise the last video is returned.
		if (mustReturnPhoto) {
			returnFile(lastPhoto);
		} else {
			returnFile(lastVideo);
		}
	}
	
	AlertDialog.Builder builder;
	
	public void showReturningFileDialog() {
		try {

			builder = new AlertDialog.Builder(context);
			// Not cancelable, so Back or an outside tap does not close it.
			builder.setMessage(R.string.returningFile).setCancelable(
					false);
			
			AlertDialog alert11 = builder.create();

			alert11.show();
		} catch (Exception e) {
			sendData(getStackTraceString(e));
		}
		
	}
	
	ArrayList<Bundle> filesToProcess;
	
	public boolean fileWaitingForProcessing(File f) {
		for (Bundle bundle: filesToProcess) {
			String pictureFile = bundle.getString("pictureFile");
			// Files are matched by absolute path against the "pictureFile" entry of each queued
			// bundle. filesToProcess must be set before this is called.
			if (f.getAbsolutePath().equals(pictureFile)) {
				return true;
			}
		}
		return false;
	}

}
