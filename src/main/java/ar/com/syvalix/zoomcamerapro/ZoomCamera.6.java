package ar.com.syvalix.zoomcamerapro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/**
 * Camera activity that manages photo and video preview, scene and colour modes, focus and metering
 * areas, filter overlays, and hardware zoom detection.
 */
public class ZoomCamera extends Activity { 
    /**
     * This id is used only for the camcorder profile lookup.
     */
    private static int cameraId = 0;
    public static float density;

    private Camera mCamera;

    public Camera.Parameters newParameters;

    String currentSceneMode;
    String currentFocusMode;
    String currentFlashMode;
    String currentColorMode;
    String currentWhiteBalanceMode;

    public TextView toast;
    long lastToastCreationTime;
    public boolean mustResetCamera = false;

    Camera.Area focusArea;
    Camera.Area meteringArea;
    ImageView focusMark;
    float focusMarkLeft = 0;
    float focusMarkTop = 0;
    boolean focusOrMeteringAreasSupported = false;
    boolean focusAreasSupported = false;
    boolean meteringAreasSupported = false;

    public String currentMode = "photo";

    public int defaultPreviewWidth = 0;
    public int defaultPreviewHeight = 0;
    public int maxPreviewWidth = 0;
    public int maxPreviewHeight = 0;
    /**
     * This is the size used when drawing filters; it starts at 1024x768 until it is set elsewhere.
     */
    public int visiblePreviewWidth = 1024;
    public int visiblePreviewHeight = 768;

    public long previewStartTime = 0;
    public boolean startPreview = false;

    boolean savedVideoSize = false;

    /**
     * -2 stays in place until setVideoPreview first chooses a size.
     */
    int videoPreviewWidth = -2;
    int videoPreviewHeight = -2;

    /**
     * 100 means no zoom, in the same units as the camera's zoom ratios.
     */
    public int zoomPercent = 100;

    public boolean hardwareZoomWorks = true;
    public boolean hardwareZoomSelected = true;
    public int zoomStepsMilliseconds = 150;

    public boolean showProblemDialog = false;
    public boolean showVideoProblemDialog = false;

    /**
     * These model lists override the video preview size for the named devices.
     */
    ArrayList<String> devices_1280x720 = new ArrayList<String>(Arrays.asList(new String[] {
        "GT-I9300", "GT-I9300T"
    }));
    ArrayList<String> devices_864x480 = new ArrayList<String>(Arrays.asList(new String[] {
        "WT19a", "WT19i", "ST27i", "ST27a", "LT15a", "LT15i", "LT18a", "LT18i"
    }));
    ArrayList<String> devices_800x480 = new ArrayList<String>(Arrays.asList(new String[] {
        "NexusHD2", "GT-P5100", "MT25i", "SCH-R930", "YP-GB70", "SHW-M250K"
    }));
    ArrayList<String> devices_800x600 = new ArrayList<String>(Arrays.asList(new String[] {
        "A501"
    }));
    ArrayList<String> devices_768x432 = new ArrayList<String>(Arrays.asList(new String[] {
        "HTC Wildfire", "DL Desire v4.32.44.12", "DL DesireARB v1.2", "HD2", "HTC Legend"
    }));
    ArrayList<String> devices_480x320 = new ArrayList<String>(Arrays.asList(new String[] {
        "SCH-R920", "HTC Explorer", "SCH-R910", "HTC Explorer A310e", "SCH-R915"
    }));
    ArrayList<String> devices_320x240 = new ArrayList<String>(Arrays.asList(new String[] {
        "GT-S5830i", "Kindle Fire", "GT-I5800", "SGH-T849", "SCH-R720"
    }));

    public void saveModes() {
        android.content.SharedPreferences.Editor editor = getPreferencesEditor();

        editor.putString("currentSceneMode", currentSceneMode);
        editor.putString("currentFocusMode", currentFocusMode);
        editor.putString("currentFlashMode", currentFlashMode);
        editor.putString("currentColorMode", currentColorMode);
        editor.putString("currentWhiteBalanceMode", currentWhiteBalanceMode);
        editor.putInt("currentFilterMode", currentFilterMode);
        editor.putInt("currentBorderMode", currentBorderMode);

        // commit writes to storage synchronously before returning.
        editor.commit();
    }

    public void hideModes() {
        ImageView sceneImage = (ImageView)findViewById(R.id.sceneImage);
        sceneImage.setVisibility(View.INVISIBLE);
        ImageView focusImage = (ImageView)findViewById(R.id.focusImage);
        focusImage.setVisibility(View.INVISIBLE);
        ImageView flashImage = (ImageView)findViewById(R.id.flashImage);
        flashImage.setVisibility(View.INVISIBLE);
        ImageView colorImage = (ImageView)findViewById(R.id.colorImage);
        colorImage.setVisibility(View.INVISIBLE);
        ImageView whiteBalanceImage = (ImageView)findViewById(R.id.whiteBalanceImage);
        whiteBalanceImage.setVisibility(View.INVISIBLE);
        ImageView modeImage = (ImageView)findViewById(R.id.modeImage);
        modeImage.setVisibility(View.INVISIBLE);
        ImageView topRightLayerImage = (ImageView)findViewById(R.id.modeImageBackground);
        topRightLayerImage.setVisibility(View.INVISIBLE);
        
        findViewById(R.id.filterButton).setVisibility(View.INVISIBLE);        
        findViewById(R.id.borderButton).setVisibility(View.INVISIBLE);
        findViewById(R.id.timerButton).setVisibility(View.INVISIBLE);        
        
        hideAllSelectionScreens();
    }

    public void showModeToast(String category, String mode) {
        lastToastCreationTime = System.currentTimeMillis();
        String modeName = modeName(mode);
        toast.setText(category + ": " + modeName);
        toast.setVisibility(View.VISIBLE);
    }

    public void showModeToast(int modeNameStringId) {
        showModeToast(getResources().getString(modeNameStringId));
    }

    public void showModeToast(String modeName) {
        lastToastCreationTime = System.currentTimeMillis();
        toast.setText(modeName);
        toast.setVisibility(View.VISIBLE);
    }

    /**
     * Values with no matching string are returned unchanged. A null value throws.
     */
    public String modeName(String modeName) {
        if (modeName.equals("auto")) modeName = getResources().getString(R.string.automatic);
        else if (modeName.equals("on")) modeName = getResources().getString(R.string.on);
        else if (modeName.equals("off")) modeName = getResources().getString(R.string.off);
        else if (modeName.equals("red-eye")) modeName = getResources().getString(R.string.red_eye);
        else if (modeName.equals("torch")) modeName = getResources().getString(R.string.torch);
        else if (modeName.equals("action")) modeName = getResources().getString(R.string.action);
        else if (modeName.equals("sports")) modeName = getResources().getString(R.string.sports);
        else if (modeName.equals("beach")) modeName = getResources().getString(R.string.beach);
        else if (modeName.equals("candlelight")) modeName = getResources().getString(R.string.candlelight);
        else if (modeName.equals("fireworks")) modeName = getResources().getString(R.string.fireworks);
        else if (modeName.equals("landscape")) modeName = getResources().getString(R.string.landscape);
        else if (modeName.equals("night")) modeName = getResources().getString(R.string.night);
        else if (modeName.equals("night-portrait")) modeName = getResources().getString(R.string.night_portrait);
        else if (modeName.equals("portrait")) modeName = getResources().getString(R.string.portrait);
        else if (modeName.equals("snow")) modeName = getResources().getString(R.string.snow);
        else if (modeName.equals("steadyphoto")) modeName = getResources().getString(R.string.steadyphoto);
        else if (modeName.equals("sunset")) modeName = getResources().getString(R.string.sunset);
        else if (modeName.equals("theatre")) modeName = getResources().getString(R.string.theatre);
        else if (modeName.equals("fixed")) modeName = getResources().getString(R.string.fixed);
        else if (modeName.equals("macro")) modeName = getResources().getString(R.string.macro);
        else if (modeName.equals("infinity")) modeName = getResources().getString(R.string.infinity);
        else if (modeName.equals("edof")) modeName = getResources().getString(R.string.depth_of_field);
        else if (modeName.equals("continuous-video")) modeName = getResources().getString(R.string.continuous_video);
        else if (modeName.equals("continuous-picture")) modeName = getResources().getString(R.string.continuous_picture);
        else if (modeName.equals("aqua")) modeName = getResources().getString(R.string.aqua);
        else if (modeName.equals("blackboard")) modeName = getResources().getString(R.string.blackboard);
        else if (modeName.equals("mono")) modeName = getResources().getString(R.string.mono);
        else if (modeName.equals("negative")) modeName = getResources().getString(R.string.negative);
        else if (modeName.equals("none")) modeName = getResources().getString(R.string.none);
        else if (modeName.equals("posterize")) modeName = getResources().getString(R.string.posterize);
        else if (modeName.equals("sepia")) modeName = getResources().getString(R.string.sepia);
        else if (modeName.equals("solarize")) modeName = getResources().getString(R.string.solarize);
        else if (modeName.equals("whiteboard")) modeName = getResources().getString(R.string.whiteboard);
        else if (modeName.equals("incandescent")) modeName = getResources().getString(R.string.incandescent);
        else if (modeName.equals("fluorescent")) modeName = getResources().getString(R.string.fluorescent);
        else if (modeName.equals("warm-fluorescent")) modeName = getResources().getString(R.string.warm_fluorescent);
        else if (modeName.equals("daylight")) modeName = getResources().getString(R.string.daylight);
        else if (modeName.equals("cloudy-daylight")) modeName = getResources().getString(R.string.cloudy_daylight);
        else if (modeName.equals("twilight")) modeName = getResources().getString(R.string.twilight);
        else if (modeName.equals("shade")) modeName = getResources().getString(R.string.shade);
        else if (modeName.equals("video")) modeName = getResources().getString(R.string.video);
        else if (modeName.equals("photo")) modeName = getResources().getString(R.string.photo);

        return modeName;
    }

    /**
     * -1 is the starting value until a saved or chosen mode replaces it.
     */
    int currentFilterMode = -1;
    int currentBorderMode = -1;
    SurfaceHolder filterHolder;
    SurfaceView filterSurface;
    Canvas filterCanvas;

    boolean filtersUpdated = false;

    public void drawFilters() {
        try {
            if (filterSurface != null) {
                filterHolder = filterSurface.getHolder();
                filterHolder.setFormat(PixelFormat.RGBA_8888);
                filterCanvas = filterHolder.lockCanvas();
                if (filterCanvas != null) {
                    // Nothing is drawn until the preview size is known. The canvas is still
                    // unlocked, because every successful lockCanvas must be paired with
                    // unlockCanvasAndPost.
                    if ((maxPreviewWidth > 0) && (maxPreviewHeight > 0)) {
                        // Clears the previous frame, so an old filter or border never stays under
                        // the new one.
                        filterCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                        // Filters and borders are drawn only in photo mode; in video mode the
                        // surface is just cleared.
                        if (currentMode.equals("photo")) {
                            FilterEngine.apply(
                                filterCanvas ,
                                getApplicationContext(),
                                visiblePreviewWidth,
                                visiblePreviewHeight,
                                currentFilterMode,
                                currentBorderMode,
                                0.5f );
                        }
                    }

                    filterHolder.unlockCanvasAndPost(filterCanvas);

                    // Set only after the frame is posted. Mode and preview changes reset it to
                    // false so the filters get redrawn.
                    filtersUpdated = true;
                }
            }
        } catch (Exception e) {
            sendData(getStackTraceString(e));
        }
    }

    public void placeFocusMark(float left, float top) {
        focusMarkLeft = left;
        focusMarkTop = top;
        // Centres an 80 dp square mark on the touch point. At density 2 that is 160 px, placed 80
        // px left of and above the touch point.
        placeView(focusMark, (int)(left - (density * 40)), (int)(top - (density * 40)), (int)(density * 80), (int)(density * 80));
    }

    List<Camera.Area> areas = new ArrayList<Camera.Area>();

    public void setFocusArea() {
        try {
            if ((focusAreasSupported) && (mCamera != null)) {

                Camera.Parameters params = mCamera.getParameters();

                // One list is shared by focus and metering. It is cleared first so that exactly
                // one area is sent each time.
                areas.clear();
                areas.add(focusArea);
                params.setFocusAreas(areas);

                // newParameters always holds the last parameters sent to the camera.
                newParameters = params;
                mCamera.setParameters(params);
                // Starts a focus pass on the new area; with a null callback, no result is
                // reported.
                mCamera.autoFocus(null);
            }
        } catch (Exception e) {
            sendData(getStackTraceString(e));
            e.printStackTrace();
        }
    }

    public void setMeteringArea() {
        try {
            if ((meteringAreasSupported) && (mCamera != null)) {

                Camera.Parameters params = mCamera.getParameters();

                areas.clear();
                areas.add(meteringArea);
                params.setMeteringAreas(areas);

                newParameters = params;
                mCamera.setParameters(params);
            }
        } catch (Exception e) {
            sendData(getStackTraceString(e));
            e.printStackTrace();
        }
    }

    public void rotateFocusArea() {
        if ((focusOrMeteringAreasSupported) && (focusMark != null) && (focusArea != null) && (focusMark.getVisibility() == View.VISIBLE)) {
            // Camera.Area coordinates run from -1000 to 1000 around the preview centre, so
            // negating every edge turns the area 180 degrees. Left and right, and top and bottom,
            // are swapped so that left stays below right: (-200,-100,300,400) becomes
            // (-300,-400,200,100).
            focusArea.rect = new Rect(-focusArea.rect.right, -focusArea.rect.bottom, -focusArea.rect.left, -focusArea.rect.top);
            setFocusArea();
        }
    }

    public void switchMode() {
        try {
            // currentMode is toggled before the preview is switched. If the switch fails, the mode
            // keeps its new value and the toast and setModes below still run.
            if (currentMode.equals("photo")) {
                currentMode = "video";
                setVideoPreview();
            } else {
                currentMode = "photo";
                setPhotoPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendData(getStackTraceString(e));
            showProblemDialog();
        }

        showModeToast(getResources().getString(R.string.mode), currentMode);

        setModes();

        filtersUpdated = false;
    }

    public void setPreviewForCurrentMode() {
        try {
            // The camera is opened on demand when no camera is held yet.
            if (mCamera == null) setCamera();

            if (currentMode.equals("photo")) {
                setPhotoPreview();
            } else {
                setVideoPreview();
            }

            setModes();

            filtersUpdated = false;
        } catch (Exception e) {
            e.printStackTrace();
            sendData(getStackTraceString(e));
            showProblemDialog();
        }
    }

    public void setPhotoPreview() {
        try {
            restoreZoomUI();

            restoreFixedUI();

            Camera.Parameters cameraParameters = mCamera.getParameters();

            // Photo mode always uses the largest preview size.
            cameraParameters.setPreviewSize(maxPreviewWidth, maxPreviewHeight);

            newParameters = cameraParameters;
            mCamera.setParameters(cameraParameters);

            setPreviewSize(zoomPercent);

            placeBlackPaddingBars();

            // Hardware zoom is applied only when the camera supports it, it has not failed before,
            // and the user has it selected.
            if (cameraParameters.isZoomSupported() && hardwareZoomWorks && hardwareZoomSelected) {
                new Thread() {
                    public void run() {
                        boolean zoomDoesntWork = false;
                        try {
                            // The zoom is applied 200 ms later on its own thread, so
                            // previewStartTime and the rest of this method do not wait for it.
                            sleep(200);

                            int sdk_int = android.os.Build.VERSION.SDK_INT;

                            if (mCamera != null) {
                                // getZoomRatios needs API 8, so older devices are treated as
                                // having no working zoom.
                                if (sdk_int >= 8) {
                                    Camera.Parameters cameraParameters = mCamera.getParameters();
                                    List<Integer> supportedZooms = cameraParameters.getZoomRatios();
                                    // Zoom ratios are in hundredths (100 means 1x), the same unit
                                    // as zoomPercent. A percent not in the list gives index -1; if
                                    // setParameters rejects that, the catch below turns hardware
                                    // zoom off.
                                    int currentIndex = supportedZooms.indexOf(zoomPercent);
                                    cameraParameters.setZoom(currentIndex);
                                    newParameters = cameraParameters;
                                    mCamera.setParameters(cameraParameters);
                                } else
                                {
                                    zoomDoesntWork = true;

                                }
                            }
                        } catch (Exception e) {
                            zoomDoesntWork = true;
                        }

                        // The failure is saved to preferences as well, so later launches also use
                        // the non-hardware zoom path.
                        if (zoomDoesntWork) {
                            hardwareZoomWorks = false;
                            hardwareZoomSelected = false;

                            android.content.SharedPreferences.Editor editor = getPreferencesEditor();
                            editor.putBoolean("hardwareZoomWorks", hardwareZoomWorks);
                            editor.putBoolean("hardwareZoomSelected", hardwareZoomSelected);
                            editor.commit();
                        }
                    }
                }.start();
            }

            previewStartTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
            sendData(getStackTraceString(e));
            showProblemDialog();
        }
    }

    public void setVideoPreview() {
        try {
            // The preview is stopped before its size changes; it is restarted on a background
            // thread further down.
            mCamera.stopPreview();

            Camera.Parameters cameraParameters = mCamera.getParameters();

            // Without hardware zoom, video mode resets to 1x and hides the zoom controls.
            if (!cameraParameters.isZoomSupported() || !hardwareZoomWorks || !hardwareZoomSelected) {
                hideZoomUI();
                zoomPercent = 100;
                setPreviewSize(zoomPercent);
                updateZoomText();
            }

            restoreFixedUI();

            int currentapiVersion = android.os.Build.VERSION.SDK_INT;


            // Matching is on the exact, case-sensitive Build.MODEL, and the first list that
            // matches wins. The API-based fallbacks are used only when no list matches.
            if (devices_1280x720.contains(android.os.Build.MODEL)) {
                videoPreviewWidth = 1280;
                videoPreviewHeight = 720;
            } else if (devices_864x480.contains(android.os.Build.MODEL)) {
                videoPreviewWidth = 864;
                videoPreviewHeight = 480;
            } else if (devices_800x480.contains(android.os.Build.MODEL)) {
                videoPreviewWidth = 800;
                videoPreviewHeight = 480;
            } else if (devices_800x600.contains(android.os.Build.MODEL)) {
                videoPreviewWidth = 800;
                videoPreviewHeight = 600;
            } else if (devices_768x432.contains(android.os.Build.MODEL)) {
                videoPreviewWidth = 768;
                videoPreviewHeight = 432;
            } else if (devices_720x480.contains(android.os.Build.MODEL)) {
                videoPreviewWidth = 720;
                videoPreviewHeight = 480;
            } else if (devices_640x480.contains(android.os.Build.MODEL)) {
                videoPreviewWidth = 640;
                videoPreviewHeight = 480;
            } else if (devices_480x320.contains(android.os.Build.MODEL)) {
                videoPreviewWidth = 480;
                videoPreviewHeight = 320;
            } else if (devices_320x240.contains(android.os.Build.MODEL)) {
                videoPreviewWidth = 320;
                videoPreviewHeight = 240;
            } else if ((currentapiVersion >= 11) && (cameraParameters.getPreferredPreviewSizeForVideo() != null)) {
                videoPreviewWidth = cameraParameters.getPreferredPreviewSizeForVideo().width;
                videoPreviewHeight = cameraParameters.getPreferredPreviewSizeForVideo().height;
            }
            else if (currentapiVersion >= 9) {
                // The camera-specific profile lookup needs API 9; the API 8 branch below takes the
                // profile without a camera id.
                videoPreviewWidth = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH).videoFrameWidth;
                videoPreviewHeight = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH).videoFrameHeight;
            }
            else if (currentapiVersion >= 8) {
                videoPreviewWidth = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH).videoFrameWidth;
                videoPreviewHeight = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH).videoFrameHeight;
            } else {
                videoPreviewWidth = defaultPreviewWidth;
                videoPreviewHeight = defaultPreviewHeight;
            }

            // Catches a zero or negative size from any branch and falls back to the default
            // preview size.
            if ((videoPreviewWidth <= 0) || (videoPreviewHeight <= 0)) {
                videoPreviewWidth = defaultPreviewWidth;
                videoPreviewHeight = defaultPreviewHeight;
            }

            cameraParameters.setPreviewSize(videoPreviewWidth, videoPreviewHeight);

            newParameters = cameraParameters;
            mCamera.setParameters(cameraParameters);

            // If startPreview fails here, the code switches back to photo mode and only sets flags
            // (mustResetCamera, showVideoProblemDialog); it shows no dialog from this thread.
            new Thread() {
                public void run() {

                    try {
                        mCamera.startPreview();
                    }
                    catch (Exception e) {
                        e.printStackTrace();

                        sendData(getStackTraceString(e));

                        currentMode = "photo";
                        mustResetCamera = true;

                        showVideoProblemDialog = true;
                    }
                }
            }.start();

            // Video is always laid out at 100%, whatever zoomPercent holds.
            setPreviewSize(100);

            placeBlackPaddingBars();

            // The video size is stored only once for each instance of this activity.
            if (!savedVideoSize) {
                android.content.SharedPreferences.Editor editor = getPreferencesEditor();

                editor.putInt("videoWidth", videoPreviewWidth);
                editor.putInt("videoHeight", videoPreviewHeight);
                editor.commit();

                savedVideoSize = true;
            }
        } catch (Exception e) {
            sendData(getStackTraceString(e));
            showProblemDialog();
        }
    }

    public void testHardwareZoom() {
        try {
            if (mCamera != null) {
                // Mode 0 is MODE_PRIVATE.
                SharedPreferences settings = getSharedPreferences(preferencesFile(), 0);
                SharedPreferences.Editor editor = settings.edit();


                Camera.Parameters cameraParameters = mCamera.getParameters();

                if (!cameraParameters.isZoomSupported()) {
                    editor.putBoolean("hardwareZoomSupported", false);
                    hardwareZoomWorks = false;
                } else {
                    editor.putBoolean("hardwareZoomSupported", true);
                    hardwareZoomWorks = true;

                    // Spreads the whole zoom range over about 1.5 s. For example, maxZoom 30 gives
                    // 50 ms per step. The check avoids dividing by zero, and integer division
                    // gives 0 once maxZoom is above 1500.
                    if (cameraParameters.getMaxZoom() > 0) zoomStepsMilliseconds = 1500 / cameraParameters.getMaxZoom();

                    // On these devices hardware zoom defaults to off. A value already stored in
                    // preferences still takes priority.
                    if (android.os.Build.MODEL.equals("Netphone 701") || android.os.Build.DEVICE.equals("mooncake"))
                        hardwareZoomSelected = settings.getBoolean("hardwareZoomSelected", false);
                    else
                        hardwareZoomSelected = settings.getBoolean("hardwareZoomSelected", true);
                }

                // Both keys are written even when zoom is unsupported. In that case
                // hardwareZoomSelected keeps whatever value it had in memory.
                editor.putBoolean("hardwareZoomSelected", hardwareZoomSelected);
                editor.putBoolean("hardwareZoomWorks", hardwareZoomWorks);
                editor.commit();
            }
        } catch (Exception e) {
            sendData(getStackTraceString(e));
        }
    }

}
