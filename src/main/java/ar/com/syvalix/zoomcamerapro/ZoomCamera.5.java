package ar.com.syvalix.zoomcamerapro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ZoomCamera extends Activity {
	private Camera mCamera;
	public boolean showingLastPhoto = false;
	public boolean callPreview = false;
	public boolean userRequestedPreview = false;
	public boolean startPreviewRequested = false;
	public boolean processingPhoto = false;
	public boolean deleteLast = false;
	public boolean sendLast = false;
	public boolean facebookLast = false;
	public int focusButtonLeft = 0;
	public int screenHeight = 1024;
	public int screenWidth = 768;
	float focusMarkLeft = 0;
	float focusMarkTop = 0;
	boolean fixFocus = false;
	boolean sceneModesSupported = true;
	boolean focusOrMeteringAreasSupported = false;
	boolean focusAreasSupported = false;
	boolean meteringAreasSupported = false;
	public String currentMode = "photo";
	public long previewStartTime = 0;
	public boolean startPreview = false;
	int timer=0;
	public static Context context;
	AlertDialog.Builder builder;
	ImageView sendImage;
	ImageView trashCanImage;
	ImageView facebookImage;
	ImageView focusMark;
	float modeHorizontalButtons;
	float modeVerticalButtons;
	TextView timerButton;
	List<String> focusModes;
	List<String> flashModes;
	List<String> sceneModes;
	List<String> whiteBalanceModes;
	List<String> colorModes;
	String currentSceneMode;
	String currentWhiteBalanceMode;
	String currentColorMode;
	String currentFlashMode;
	String currentFocusMode;
	public static float density;
	public Camera.Parameters newParameters;

	/**
	 * The dialog cannot be dismissed. The user must either retry opening the camera or close the
	 * activity. It is built on the static context field.
	 */
	public void showCameraNotAvailableDialog(){
		try {
			builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.cameraNotAvailable).setCancelable(false)
					.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							setCamera();
						}
					}).setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});
			builder.create().show();
		}catch (Exception ex){
			sendData(getStackTraceString(ex));
		}
	}
	public void saveAvailablePictureSizes(){
		try {
			if (mCamera != null){
				SharedPreferences.Editor editor = getPreferencesEditor();
				List<Camera.Size> pictureSizes = mCamera.getParameters().getSupportedPictureSizes();
				Camera.Size currentPictureSize = mCamera.getParameters().getPictureSize();

				String savedPictures = "";
				// If the camera reports no sizes, nothing is written, including the current size.
				if (pictureSizes != null){
					for (int i=0; i<pictureSizes.size(); i++){
						// Each size is stored as "WxH;", trailing separator included. For example,
						// 640x480 and 1280x720 give "640x480;1280x720;".
						savedPictures += (""+pictureSizes.get(i).width+"x"+pictureSizes.get(i).height+";");
					}
					editor.putString("pictureSizes", savedPictures);
					editor.putString("currentPictureSize", ""+currentPictureSize.width+"x"+currentPictureSize.height);
					editor.commit();
				}
			}
		}catch (Exception ex){
			sendData(getStackTraceString(ex));
		}catch (Error err){
		}

	}
	public void saveAvailableVideoSizes(){
		try {
			if (mCamera != null){
 
				SharedPreferences sharedPreferences = getSharedPreferences(preferencesFile(), MODE_PRIVATE);
				SharedPreferences.Editor editor = getPreferencesEditor();
				List<Camera.Size> videoSizes = mCamera.getParameters().getSupportedVideoSizes();
				String currentVideoSize;
				// A saved video size is kept. The camera's "video-size" value is used only when
				// none has been stored yet.
				if (sharedPreferences.getString("currentVideoSize", "").equals(""))
					currentVideoSize = mCamera.getParameters().get("video-size");
				else
					currentVideoSize = sharedPreferences.getString("currentVideoSize", "");
				String savedVideos = "";
				if (videoSizes != null){
					for (int i=0; i<videoSizes.size(); i++){
						savedVideos += (""+videoSizes.get(i).width+"x"+videoSizes.get(i).height+";");
					}
					editor.putString("videoSizes", savedVideos);
					editor.putString("currentVideoSize", currentVideoSize);
					editor.commit();
				}
			}
		}catch (Exception ex){
			sendData(getStackTraceString(ex));
		}catch (Error err){
		}

	}

	public void loadPictureSize() {
		try {
			if (mCamera != null) {
				SharedPreferences sharedPreferences = getSharedPreferences(preferencesFile(), MODE_PRIVATE);
				String pictureSize = sharedPreferences.getString("currentPictureSize", null);
				String[] sizes;
				int width = 0;
				int height = 0;
				Camera.Parameters params = mCamera.getParameters();
				// The saved "WxH" string is applied as is, and none of the defaults below run. A
				// malformed value throws and is reported by the catch below.
				if (pictureSize != null) {
					sizes = pictureSize.split("x");
					params.setPictureSize(Integer.valueOf(sizes[0]), Integer.valueOf(sizes[1]));
					newParameters = params;
					mCamera.setParameters(newParameters);
				} else {
					Camera.Size maxPicSize = params.getPictureSize();
					List<Camera.Size> supportedPictureSizes = params.getSupportedPictureSizes();

					// a small default size is raised to the largest supported one
					if (maxPicSize.width <= 800 && maxPicSize.height <= 600) {
						for (int i = 0; i < supportedPictureSizes.size(); i++) {
							// A size wins only if both its width and height beat the best so far,
							// so the result depends on list order. For example, 1600x1200 followed
							// by 2048x1000 keeps 1600x1200.
							if (supportedPictureSizes.get(i).width > width && supportedPictureSizes.get(i).height > height){
								width = supportedPictureSizes.get(i).width;
								height = supportedPictureSizes.get(i).height;
							}
						}
						params.setPictureSize(width, height);
						newParameters = params;
						mCamera.setParameters(params);
					}
					// these devices get a picture size of at most 1600x1200
					List<String> devicesWithSmallSizes = new ArrayList<>(Arrays.asList("Nexus S 4G", "Nexus S", "U20a", "U20i", "E10a", "E10i", "DROID RAZR", "ADR6400L", "SCH-I535"));
					// This tests the size read before any change above, so it still applies after
					// the small default has been raised.
					if (devicesWithSmallSizes.contains(android.os.Build.MODEL) && maxPicSize.width > 1600 && maxPicSize.height > 1200) {
						for (int i = 0; i < supportedPictureSizes.size(); i++) {
							// The first supported size within 1000–1600 wide and 700–1200 high is
							// used, and the loop stops there. If none fits, the earlier size
							// stays.
							if (supportedPictureSizes.get(i).width <= 1600 && supportedPictureSizes.get(i).width >= 1000 && supportedPictureSizes.get(i).height <= 1200 && supportedPictureSizes.get(i).height >= 700) {
								params.setPictureSize(supportedPictureSizes.get(i).width, supportedPictureSizes.get(i).height);
								newParameters = params;
								mCamera.setParameters(params);
								break;
							}
						}
					}

				}
			}
		} catch (Exception ex) {
			sendData(getStackTraceString(ex));
		}
	}
	/**
	 * The camera call runs on a background thread so it does not block the caller. The state flags
	 * below are reset at once, before the preview has actually started.
	 */
	public void startPreview(){
		new Thread() {
			@Override
			public void run() {
				try {
					if (mCamera != null){
						mCamera.startPreview();
					}
				} catch (Exception ex) {
					sendData(getStackTraceString(ex));
				}
			}

		}.start();
		showingLastPhoto = false;
		startPreviewRequested = false;
		// Records when the preview was requested, not when it began.
		previewStartTime = System.currentTimeMillis();
		userRequestedPreview = false;
		callPreview = false;
		processingPhoto = false;
		deleteLast = false;
		sendLast = false;
		facebookLast = false;
		hideReturnFileButtons();
		hidePreviewButtons();
		setModes();
	}
	public void hidePreviewButtons(){
		sendImage.setVisibility(View.INVISIBLE);
		trashCanImage.setVisibility(View.INVISIBLE);
		facebookImage.setVisibility(View.INVISIBLE);
	}

	private View.OnClickListener switchModeListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchMode();
			}
	};
    private View.OnClickListener sceneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            changeSceneMode();
        }
    };
    private View.OnClickListener focusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            changeFocusMode();
        }
    };
    private View.OnClickListener flashListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            changeFlashMode();
        }
    };
    private View.OnClickListener colorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            changeColorMode();
        }
    };
    private View.OnClickListener whiteBalanceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            changeWhiteBalanceMode();
        }
    };
    private View.OnClickListener timerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			changeTimerMode();
        }
    };

	/**
	 * Rebuilds the mode buttons from the camera's current parameters. modeHorizontalButtons counts
	 * slots leftward from the right edge along the top row. modeVerticalButtons counts rows down
	 * the right edge. Hidden controls take no slot, so the remaining ones close up.
	 */
	public void setModes() {
	    try{

			if (mCamera != null) {
				hideModes();
				Camera.Parameters cameraParameters = mCamera.getParameters();
				modeVerticalButtons = 0;
				// After the mode image adds 1.5, the first control sits at 2.5 slots. Its left
				// edge is screenWidth - 2.5 * (margin + size).
				modeHorizontalButtons = 1;
				ImageView topRightLayerImage = (ImageView) findViewById(R.id.modeImageBackground);
				placeView(topRightLayerImage, (int) (screenWidth - buttonSize(screenWidth) * 1.89f - buttonMargin(density) * .5f), 0, (int) (buttonSize(screenWidth) * 1.89f + buttonMargin(density) * .5f), (int) (buttonSize(screenWidth) * 1.8f + buttonMargin(density) * .5f));
				topRightLayerImage.setVisibility(View.VISIBLE);
				ImageView imageView = (ImageView) findViewById(R.id.modeImage);
				placeView(imageView, (int) (screenWidth - buttonSize(screenWidth) * 1.32f - buttonMargin(density) * .3f), (int) (buttonMargin(density) * .3f), (int) (buttonSize(screenWidth) * 1.32f), (int) (buttonSize(screenWidth) * 1.1));
				// Drawable names are built from mode strings, with '-' turned into '_', because
				// resource names cannot contain hyphens. For example, focus "continuous-picture"
				// becomes "focus_continuous_picture_new". getIdentifier returns 0 when no such
				// drawable exists.
				int id = getResources().getIdentifier(currentMode + "_mode_new", "drawable", getPackageName());
				imageView.setImageResource(id);
				imageView.setOnClickListener(switchModeListener);
				imageView.setVisibility(View.VISIBLE);
				modeVerticalButtons+=1.5;
				modeHorizontalButtons +=1.5;
				// sceneModesSupported can hide the scene control even when the camera reports
				// scene modes.
				if (cameraParameters.getSupportedSceneModes() != null && sceneModesSupported) {
					sceneModes = cameraParameters.getSupportedSceneModes();
					imageView = (ImageView) findViewById(R.id.sceneImage);
					// A control is shown only when there is more than one mode to cycle through.
					if (sceneModes.size() > 1) {
						currentSceneMode = cameraParameters.getSceneMode();
						placeView(imageView, (int) (screenWidth - modeHorizontalButtons * (buttonMargin(density) + buttonSize(screenWidth))), buttonMargin(density), buttonSize(screenWidth), buttonSize(screenWidth));
						imageView.setOnClickListener(sceneListener);
						id = getResources().getIdentifier("scene_" + currentSceneMode.replace("-", "_") + "_new", "drawable", getPackageName());
						imageView.setImageResource(id);
						imageView.setVisibility(View.VISIBLE);
						modeHorizontalButtons+= 1;
					} else {
						imageView.setVisibility(View.INVISIBLE);
					}
				}
                if (cameraParameters.getSupportedFocusModes() != null) {
                    focusModes = cameraParameters.getSupportedFocusModes();
                    imageView = (ImageView) findViewById(R.id.focusImage);
					focusMark = (ImageView) findViewById(R.id.focusMark);
					Camera.Parameters params = mCamera.getParameters();
                    if (focusModes.size() > 1) {
                        currentFocusMode = cameraParameters.getFocusMode();
						List<String> currentSupportedFocusModes = new ArrayList<String>();
						currentSupportedFocusModes.add(Camera.Parameters.FOCUS_MODE_AUTO);
						currentSupportedFocusModes.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
						currentSupportedFocusModes.add("continuous-video");
						currentSupportedFocusModes.add(Camera.Parameters.FOCUS_MODE_MACRO);
						currentSupportedFocusModes.add(Camera.Parameters.FOCUS_MODE_FIXED);
						// Focus and metering areas exist from API 14 on. The mark is offered only
						// when the current mode is in the list above and at least one area kind is
						// supported.
						if (android.os.Build.VERSION.SDK_INT >= 14 && currentSupportedFocusModes.contains(currentFocusMode)&& (params.getMaxNumFocusAreas() > 0 || params.getMaxNumMeteringAreas() > 0)){
							if (params.getMaxNumMeteringAreas() > 0){
								meteringAreasSupported = true;
							}if (params.getMaxNumFocusAreas() > 0){
								focusAreasSupported = true;
							}
							focusOrMeteringAreasSupported = true;
							// (0, 0) means the mark was never placed, so it starts at the screen
							// centre. A mark stored at exactly (0, 0) would also be re-centred.
							if (focusMarkLeft == 0 && focusMarkTop == 0){
								placeFocusMark(screenWidth / 2.0f, screenHeight / 2.0f);
							}else{
								placeFocusMark(focusMarkLeft, focusMarkTop);
							}
							focusMark.setVisibility(View.VISIBLE);
						}else{
							focusOrMeteringAreasSupported = false;
							meteringAreasSupported = false;
							focusAreasSupported = false;
							focusMark.setVisibility(View.INVISIBLE);

						}
                         // This changes only the icon picked below. Camera parameters are not set
                         // to fixed here.
                         if (fixFocus){
                            currentFocusMode= Camera.Parameters.FOCUS_MODE_FIXED;
                        }
						// The focus icon is 1.15 buttons wide and raised by 0.075 of a button so
						// it stays centred on the row. The extra 0.15 slot makes room for the
						// wider icon.
						modeHorizontalButtons+=.15;
						focusButtonLeft = (int) (screenWidth - modeHorizontalButtons * (buttonMargin(density) + buttonSize(screenWidth)));
                        placeView(imageView, focusButtonLeft, (int) (buttonMargin(density) - buttonSize(screenWidth)*.075f), (int)(buttonSize(screenWidth)*1.15f), (int)(buttonSize(screenWidth)*1.15f));
                        imageView.setVisibility(View.VISIBLE);
                    	id = getResources().getIdentifier("focus_"+currentFocusMode.replace("-", "_")+"_new", "drawable", getPackageName());
                    	imageView.setImageResource(id);
                        imageView.setOnClickListener(focusListener);
                        modeHorizontalButtons+=1;
                    }else{
                        imageView.setVisibility(View.INVISIBLE);
						// With only one focus mode, only focus areas decide the mark.
						// meteringAreasSupported and focusAreasSupported keep whatever values they
						// had before.
						if (android.os.Build.VERSION.SDK_INT >= 14 && params.getMaxNumFocusAreas() > 0 ){
							focusOrMeteringAreasSupported = true;
							if (focusMarkLeft == 0 && focusMarkTop == 0){
								placeFocusMark(screenWidth / 2.0f, screenHeight / 2.0f);
							}else{
								placeFocusMark(focusMarkLeft, focusMarkTop);
							}
							focusMark.setVisibility(View.VISIBLE);
						}else{
							focusOrMeteringAreasSupported = false;
							focusMark.setVisibility(View.INVISIBLE);
						}
					}
                }
				if (cameraParameters.getSupportedFlashModes() != null) {
					flashModes = cameraParameters.getSupportedFlashModes();
					imageView = (ImageView) findViewById(R.id.flashImage);
					if (flashModes.size() > 1) {
						currentFlashMode = cameraParameters.getFlashMode();
						placeView(imageView, (int) (screenWidth - modeHorizontalButtons * (buttonMargin(density) + buttonSize(screenWidth))), buttonMargin(density), buttonSize(screenWidth), buttonSize(screenWidth));
						imageView.setVisibility(View.VISIBLE);
						id = getResources().getIdentifier("flash_" + currentFlashMode.replace("-", "_") + "_new", "drawable", getPackageName());
						imageView.setImageResource(id);
						imageView.setOnClickListener(flashListener);
						modeHorizontalButtons+=1;
					} else {
						imageView.setVisibility(View.INVISIBLE);
					}
				}
                if (cameraParameters.getSupportedWhiteBalance() != null) {
                    whiteBalanceModes = cameraParameters.getSupportedWhiteBalance();
                    imageView = (ImageView) findViewById(R.id.whiteBalanceImage);
                    if (whiteBalanceModes.size() > 1) {
						// Same widening as for focus: 1.11 buttons wide, raised by 0.055, with
						// 0.16 of a slot added.
						modeHorizontalButtons+=.16f;
                        currentWhiteBalanceMode = cameraParameters.getWhiteBalance();
						placeView(imageView, (int) (screenWidth - modeHorizontalButtons * (buttonMargin(density) + buttonSize(screenWidth))), (int) (buttonMargin(density) - buttonSize(screenWidth)*.055f), (int)(buttonSize(screenWidth)*1.11f), (int)(buttonSize(screenWidth)*1.11f));
                        imageView.setVisibility(View.VISIBLE);
                        id = getResources().getIdentifier("white_balance_"+currentWhiteBalanceMode.replace("-", "_")+"_new", "drawable", getPackageName());
                        imageView.setImageResource(id);
                        imageView.setOnClickListener(whiteBalanceListener);
                        modeHorizontalButtons+=1;
                    }else{
                        imageView.setVisibility(View.INVISIBLE);
                    }
                }
					// The timer button is always shown, whatever the camera supports.
					timerButton = (TextView)findViewById(R.id.timerButton);
					placeView(timerButton,(int) (screenWidth - modeHorizontalButtons * (buttonMargin(density) + buttonSize(screenWidth))), buttonMargin(density), buttonSize(screenWidth), buttonSize(screenWidth));
					timerButton.setPadding(0, (int) (buttonSize(screenWidth) * .1f), 0, 0);

            		timerButton.setVisibility(View.VISIBLE);
					timerButton.setOnClickListener(timerListener);
					timerButton.setText(String.valueOf(timer));
					// setTextSize takes sp, so the pixel size is divided by density. For example,
					// a 99 px button at density 3 gives 99 / 3.3 / 3 = 10.
					timerButton.setTextSize(buttonSize(screenWidth) / 3.3f / density);
					modeHorizontalButtons+=1;
				if (cameraParameters.getSupportedColorEffects() != null){
					colorModes = cameraParameters.getSupportedColorEffects();
					imageView = (ImageView) findViewById(R.id.colorImage);
					if (colorModes.size() > 1){
						currentColorMode = cameraParameters.getColorEffect();
						// The right-hand column starts at row 0, so its first button touches the
						// top edge.
						placeView(imageView, screenWidth - buttonSize(screenWidth) - buttonMargin(density), (int)(modeVerticalButtons*(buttonMargin(density)+buttonSize(screenWidth))), buttonSize(screenWidth), buttonSize(screenWidth));
						imageView.setVisibility(View.VISIBLE);
						id = getResources().getIdentifier("color_"+currentColorMode.replace("-", "_")+"_new", "drawable", getPackageName());
						imageView.setImageResource(id);
						imageView.setOnClickListener(colorListener);
						modeVerticalButtons+=1;
					}else{
						imageView.setVisibility(View.INVISIBLE);
					}
				}
				// The border and filter buttons exist only in photo mode and follow the color
				// button down the column.
				if(currentMode.equals("photo")){
					TextView borderTextView = (TextView) findViewById(R.id.borderButton);
					placeView(borderTextView,screenWidth- buttonSize(screenWidth) - buttonMargin(density),(int)(modeVerticalButtons*(buttonMargin(density)+buttonSize(screenWidth))),buttonSize(screenWidth),buttonSize(screenWidth));
					borderTextView.setVisibility(View.VISIBLE);
					borderTextView.setOnClickListener(borderListener);
					updateBorderButton();
					modeVerticalButtons+=1;

					TextView filterButton = (TextView) findViewById(R.id.filterButton);
					placeView(filterButton,screenWidth- buttonSize(screenWidth) - buttonMargin(density),(int)(modeVerticalButtons*(buttonMargin(density)+buttonSize(screenWidth))),buttonSize(screenWidth),buttonSize(screenWidth));
					filterButton.setVisibility(View.VISIBLE);
					filterButton.setOnClickListener(filterListener);
					updateFilterButton();
					modeVerticalButtons+=1;
				}
				// Preview buttons are hidden again and the chosen modes are saved only after a
				// complete layout. An exception skips both.
				hidePreviewButtons();
				saveModes();
			}
        }catch (Exception e){
			e.printStackTrace();
			sendData(getStackTraceString(e));
		}
	}
}
