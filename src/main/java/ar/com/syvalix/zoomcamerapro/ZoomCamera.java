package ar.com.syvalix.zoomcamerapro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ZoomCamera extends Activity {

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static final int MENU_SETTINGS = 1;
    public static final int MENU_ABOUT = 2;
    public static final int MENU_HELP = 3;

    public static final String PREFS_FILE_FRONT = "ar.com.syvalix.zoomcamera_front";
    public static final String GALLERY_PREFS_FILE = "ar.com.syvalix.zoomcamera.gallery";
    public static final String PREFS_FILE = "ar.com.syvalix.zoomcamera";

    /**
     * Static and shared across instances. The delete dialog builds on this context rather than on
     * the listener's view.
     */
    public static Context context;
    public static float density;
    public static boolean waitingVideoThumb = true;
    Bitmap lastThumb = null;
    /**
     * Static, so the selected camera index is shared by every instance of this activity within the
     * process.
     */
    private static int cameraId = 0;
    Ads ads;
    Activity currentActivity;
    public long lastZoom;
    public File directory;
    public File lastPhoto;
    public File lastVideo;
    public boolean showingLastPhoto = false;
    public boolean callPreview = false;
    public boolean userRequestedPreview = false;
    public boolean startPreviewRequested = false;
    public boolean processingPhoto = false;
    public boolean deleteLast = false;
    public boolean sendLast = false;
    public boolean facebookLast = false;
    public boolean mustResetCamera = false;
    public boolean settingFocus = false;
    public int focusButtonLeft = 0;
    public long lastTakePhotoTime = 0;
    public double cameraHeight = 1024;
    public double cameraWidth = 768;
    public double defaultZoomHeight = 1024;
    public double defaultZoomWidth = 768;
    public int visiblePreviewWidth = 1024;
    public int visiblePreviewHeight = 768;
    public int screenHeight = 1024;
    public int screenWidth = 768;
    public int zoomPercent = 100;
    boolean filtersUpdated = false;
    ArrayList<String> recordedVideos = new ArrayList<String>();
    private Camera mCamera;
    private CameraPreview mPreview;
    private MediaRecorder mMediaRecorder;
    private boolean retryingVideo;
    public FrameLayout preview;

    public ZoomCameraThread zoomThread;
    public boolean zoomIn = false;
    public boolean zoomOut = false;
    
    ImageView galleryImage;
    ImageView trashCanImage;
    ImageView sendImage;
    ImageView facebookImage;
    ImageView recordingImage;
    ImageView focusMark;
    ImageView videoPauseResumeImage;
    ImageView videoStopImage;
    public TextView toast;
    TextView zoomText;
    TextView timerButton;
    TextView timerCountdown;
    ImageView batteryIcon;
    TextView batteryText;
    TextView sdText;
    Button cancelButton;
    Button okButton;
    RelativeLayout mainHolder;

    Canvas filterCanvas;
    SurfaceView filterSurface;
    SurfaceHolder filterHolder;

    int currentFilterMode = -1;
    int currentBorderMode = -1;

    float focusMarkLeft = 0;
    float focusMarkTop = 0;


    boolean fixFocus = false;

    public Camera.Parameters newParameters;

    Uri returnFileUri;
    Handler mHandler;
    AlertDialog.Builder builder;
    ScrollView filtersScreen;
    ScrollView bordersScreen;

    boolean focusOrMeteringAreasSupported = false;
    boolean focusAreasSupported = false;
    boolean meteringAreasSupported = false;
    Camera.Area focusArea;
    Camera.Area meteringArea;

    long touchedFocusMillis = 0;

    public int toastMessageIdForUI = 0;

    public String currentMode = "photo"; // or "video"
    public boolean isRecording = false;
    public boolean recordingPaused = false;

    public int defaultPreviewWidth = 0;
    public int defaultPreviewHeight = 0;
    public int maxPreviewWidth = 0;
    public int maxPreviewHeight = 0;

    public long recordingStartMilliseconds = 0;
    public long alreadyRecordedMillis = 0;
    public long previewStartTime = 0;

    public int silenceShutter = 0;
    public int showPreview = 0;
    public boolean startPreview = false;

    int modeChanges = 0;
    boolean savedVideoSize = false;
    int videoPreviewWidth = -2;
    int videoPreviewHeight = -2;
    int videoRecorderWidth = -2;
    int videoRecorderHeight = -2;
    int videoRecorderBitrate = -2;

    boolean placeAd = false;
    public boolean hardwareZoomWorks = true;
    public boolean  hardwareZoomSelected = true;
    public int zoomStepsMilliseconds = 150;
    public boolean mustReturnPhoto = false;
    public boolean mustReturnVideo = false;
    public String requestedSaveLocation = null;
    public boolean showProblemDialog = false;
    public boolean showVideoProblemDialog = false;
    public boolean threadedRelease = false;
    public double	porterDuffMode = 0;

    public ImageProcessingThread imageProcessingThread;
    ArrayList<Bundle> filesToProcess;

    AudioManager audioManager;

    static int micBufferSize;
    static AudioRecord micRecorder;
    static short[] audioData;

    public Toast modeToast;


    ArrayList<String> devices_1280x720 = new ArrayList<String>(
            Arrays.asList("GT-I9300", "GT-I9300T"));

    ArrayList<String> devices_864x480 = new ArrayList<String>(
            Arrays.asList("WT19a", "WT19i", "ST27i", "ST27a", "LT15a", "LT15i", "LT18a", "LT18i"));

    ArrayList<String> devices_800x480 = new ArrayList<String>(
            Arrays.asList("NexusHD2", "GT-P5100", "MT25i", "SCH-R930", "YP-GB70", "SHW-M250K"));

    ArrayList<String> devices_800x600 = new ArrayList<String>(
            Arrays.asList("A501"));

    ArrayList<String> devices_768x432 = new ArrayList<String>(
            Arrays.asList("HTC Wildfire", "DL Desire v4.32.44.12", "DL DesireARB v1.2", "HD2", "HTC Legend"));

    ArrayList<String> devices_720x480 = new ArrayList<String>(
            Arrays.asList("GT-I9100", "GT-I9100G", "GT-I9003", "GT-I9003L", "GT-I9070", "GT-I9070P", "GT-I8150", "GT-I8160", "GT-I8160L", "GT-I8160P",
                    "GT-I8530", "GT-I9000", "GT-P1000", "GT-P1000L", "GT-P1000N", "GT-P1000T", "U8860", "U8820", "SPH-D700", "SGH-T959V", "MB870", "LG-E510",
                    "Fast", "MK808", "LG-P999", "LG-P990", "YP-G70", "T-Mobile G2", "Nexus S", "Nexus S 4G", "HTC One V", "DROID2", "DROID2 GLOBAL", "SAMSUNG-SGH-I897",
                    "HTC Desire", "HTC Desire S", "HTC Desire V", "Desire HD", "HTC Desire HD", "HTC Desire HD A9191", "LG-MS910", "MB860", "MB855", "DROIDX", "DROID3",
                    "DROID RAZR", "DROID BIONIC", "DROID X2", "Droid Incredible", "SPH-M830", "HTC Glacier", "YP-G1", "M886", "LG-E739", "Galaxy Nexus"));

    ArrayList<String> devices_640x480 = new ArrayList<String>(
            Arrays.asList("GT-S7562", "SCH-I800", "MT11i", "SK17a", "LG-LG855", "MS770", "LT26i", "LT26w", "Xperia X10", "X10a", "X10i", "X10S", "GT-N7100",
                    "SHW-M110S", "SGH-T759", "MT27i", "ST25a", "ST25i", "GT-I9103", "SCH-S720C", "X10", "GT-P1010", "GT-P7500", "GT-N8000", "SCH-I110", "SCH-I510",
                    "Milestone X", "MotoroiX", "Milestone X2", "MB865", "MotoA953", "Motorola Electrify", "A953", "XT910", "A100", "SHV-E210K", "Dell Streak 7",
                    "LG-C800", "R800a", "R800i", "R800x", "rk29sdk", "SAMSUNG-SGH-I727", "XT610", "HTC Rezound", "B79", "R8015", "ASP320Q_ANDi", "HTC HD7", "HTC Inspire 4G",
                    "Inspire 4G", "Inspire HD", "HTC Rhyme S510b", "ADR6330VW", "LG-P920", "LG-P970h", "LG-P970", "ADR6400L", "HTC Incredible S", "LG-P925", "SGH-T839", "LG-P920h",
                    "PH44100", "SCH-I405", "XT610", "Droid", "SAMSUNG-SGH-I997", "HTC Hero S", "SAMSUNG-SGH-I897", "MB612", "A853", "Milestone", "HTC HD2", "HTC Aria", "LG-P925g",
                    "SGH-T959", "DROID Pro", "SHW-M180S", "PC36100", "SHV-E120K"));

    ArrayList<String> devices_480x320 = new ArrayList<String>(
            Arrays.asList("SCH-R920", "HTC Explorer", "SCH-R910", "HTC Explorer A310e", "SCH-R915"));

    ArrayList<String> devices_320x240 = new ArrayList<String>(
            Arrays.asList("GT-S5830i", "Kindle Fire", "GT-I5800", "SGH-T849", "SCH-R720"));


    List<String> flashModes;
    List<String> focusModes;
    List<String> colorModes;
    List<String> sceneModes;
    List<String> whiteBalanceModes;
    int maxZoom;
    int zoomSteps;

    String currentFlashMode;
    String currentFocusMode;
    String currentColorMode;
    String currentSceneMode;
    String currentWhiteBalanceMode;
    float modeHorizontalButtons;
    float modeVerticalButtons;

    boolean reversed = false;
    int setRotation = -1;
    List<Camera.Area> areas = new ArrayList<Camera.Area>();

    int timer = 0;
    long timerShootMillis = 0;
    boolean timerDone = false;

    long lastToastCreationTime;

    boolean sceneModesSupported = true;

    public long lastSelfieShootMillis = 0;
    public long lastUpdateRecordingTime = 0;

    /**
     * Starting value for a running audio average.
     */
    float averageAudioSum = 30000;

    long lastBatteryTime = 0;

    long initialMillis = 0;

    int quality;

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

    private View.OnClickListener videoPauseResumeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Pause and resume act only while recording. The flag is flipped before the message is
            // sent, so repeated taps alternate between the two messages.
            if (isRecording) {
                if (recordingPaused) {
                    recordingPaused = false;
                    sendMessageToHandler("startRecordingAfterPause");
                } else {
                    recordingPaused = true;
                    sendMessageToHandler("stopRecordingForPause");
                }
            }

        }
    };

    private View.OnClickListener videoStopListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (isRecording) {
                // Clearing the pause flag on stop keeps the next recording from starting in the
                // paused state.
                recordingPaused = false;
                sendMessageToHandler("stopRecording");
            }

        }
    };

    private View.OnTouchListener screenTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int posX = 0;
            int posY = 0;

            // While a photo is being processed, ACTION_DOWN is ignored. touchedFocusMillis then
            // keeps its previous value, which is 0 after any completed release over the mark.
            if (event.getAction() == MotionEvent.ACTION_DOWN && !processingPhoto) {
                // A touch close to the focus mark starts dragging it.
                if (focusOrMeteringAreasSupported && focusMark.getVisibility() == View.VISIBLE && Math.abs(focusMarkLeft - (event.getX() + buttonSize(screenWidth) * 1.2f)) < 40 * density && Math.abs(focusMarkTop - (event.getY() + buttonSize(screenWidth) * 1.2f)) < 40 * density)
                    touchedFocusMillis = System.currentTimeMillis();
                else
                    touchedFocusMillis = 0;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                 // Areas change only when the finger was put down on the focus mark and held more
                 // than 300 ms. Quick taps fall through and return false.
                 if (focusOrMeteringAreasSupported && touchedFocusMillis > 0 && (System.currentTimeMillis() - touchedFocusMillis) > 300) {
                    // Cleared first so a second ACTION_UP without a new ACTION_DOWN cannot apply
                    // the areas again.
                    touchedFocusMillis = 0;

                    // Maps the touch into the camera's area space, where each axis runs from -1000
                    // to 1000 across the screen. The same buttonSize(screenWidth) * 1.2f offset is
                    // added as when placing the mark, so the tap and the mark share one origin.
                    // For example, with screenWidth 768 and an offset x of 384, 384 / 768 * 2000 -
                    // 1000 = 0, the centre.
                    posX = (int) ((event.getX() + buttonSize(screenWidth) * 1.2f) / screenWidth * 2000.0 - 1000.0);
                    posY = (int) ((event.getY() + buttonSize(screenWidth) * 1.2f) / screenHeight * 2000.0 - 1000.0);

                    // Negating both axes turns the area through 180 degrees for the reversed
                    // orientation. The focus mark is still placed at the unflipped screen point.
                    if (reversed) {
                        posX = -posX;
                        posY = -posY;
                    }

                    placeFocusMark((int) ((event.getX() + buttonSize(screenWidth) * 1.2f)), (int) ((event.getY() + buttonSize(screenWidth) * 1.2f)));

                    // Focus area is a 200 x 200 box centred on the touch, weight 1000 (the top of
                    // the Camera.Area range), clamped to stay inside -1000..1000. Left is capped
                    // at 900 and right floored at -900, so the box keeps at least 100 units of
                    // width near an edge. For example, posX 1000 gives left 900 and right 1000.
                    focusArea = new Camera.Area(new Rect(Math.min(900, Math.max(-1000, posX - 100)), Math.min(900, Math.max(-1000, posY - 100)), Math.max(-900, Math.min(1000, posX + 100)), Math.max(-900, Math.min(1000, posY + 100))), 1000);
                    // Metering area is a 400 x 400 box built the same way, capped at 800 and
                    // floored at -800, so it is always at least 200 units wide. For example, posX
                    // -1000 gives left -1000 and right -800.
                    meteringArea = new Camera.Area(new Rect(Math.min(800, Math.max(-1000, posX - 200)), Math.min(800, Math.max(-1000, posY - 200)), Math.max(-800, Math.min(1000, posX + 200)), Math.max(-800, Math.min(1000, posY + 200))), 1000);

                    // On release both focus and metering are applied. During the drag only
                    // metering follows the finger.
                    setFocusArea();
                    setMeteringArea();
                    // Consumes the release so a finished drag is not also handled as a plain
                    // touch.
                    return true;
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Dragging starts only after the finger has rested on the mark for 150 ms, half
                // the release threshold. The mark and metering follow the finger before the focus
                // is set on release.
                if (focusOrMeteringAreasSupported && touchedFocusMillis > 0 && (System.currentTimeMillis() - touchedFocusMillis) > 150) {

                    placeFocusMark((int) ((event.getX() + buttonSize(screenWidth) * 1.2f)), (int) ((event.getY() + buttonSize(screenWidth) * 1.2f)));

                    posX = (int) ((event.getX() + buttonSize(screenWidth) * 1.2f) / screenWidth * 2000.0 - 1000.0);
                    posY = (int) ((event.getY() + buttonSize(screenWidth) * 1.2f) / screenHeight * 2000.0 - 1000.0);

                    if (reversed) {
                        posX = -posX;
                        posY = -posY;
                    }

                    focusArea = new Camera.Area(new Rect(Math.min(900, Math.max(-1000, posX - 100)), Math.min(900, Math.max(-1000, posY - 100)), Math.max(-900, Math.min(1000, posX + 100)), Math.max(-900, Math.min(1000, posY + 100))), 1000);
                    meteringArea = new Camera.Area(new Rect(Math.min(800, Math.max(-1000, posX - 200)), Math.min(800, Math.max(-1000, posY - 200)), Math.max(-800, Math.min(1000, posX + 200)), Math.max(-800, Math.min(1000, posY + 200))), 1000);

                    setMeteringArea();
                }
            }

            // All touches outside a completed mark drag are left to the view's own handling.
            return false;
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

    private View.OnClickListener borderListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The borders screen is built on first use. After that the same button only toggles
            // its visibility.
            if (bordersScreen == null)
                generateBordersScreen();

            setSelectionScreenVisibility(bordersScreen, bordersScreen.getVisibility() != View.VISIBLE);
        }
    };

    private View.OnClickListener borderModeListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Each border option must carry an Integer tag. Any other tag type throws
            // ClassCastException here. The screen closes after every choice.
            changeBorderMode(((Integer) v.getTag()).intValue());
            setSelectionScreenVisibility(bordersScreen, false);
        }
    };

    private View.OnClickListener filterListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Filters screen is created lazily, like the borders screen, and the button toggles it
            // open and closed.
            if (filtersScreen == null)
                generateFiltersScreen();

            setSelectionScreenVisibility(filtersScreen, filtersScreen.getVisibility() != View.VISIBLE);
        }
    };

    private View.OnClickListener filterModeListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Filter options must be tagged with an Integer mode. Choosing one also hides the
            // selection screen.
            changeFilterMode(((Integer) v.getTag()).intValue());
            setSelectionScreenVisibility(filtersScreen, false);
        }
    };

    private View.OnClickListener deleteLastPhotoListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Deleting is offered only while the last photo is on display. Otherwise the tap does
            // nothing.
            if (showingLastPhoto) {
                try {
                    AlertDialog dialog = (new AlertDialog.Builder(context)).create();

                    dialog.setTitle(R.string.deleteFile);
                    dialog.setMessage(getString(R.string.areYouSure));

                    // Not cancelable, so back or an outside touch cannot dismiss it. Only Accept
                    // or Cancel closes the dialog.
                    dialog.setCancelable(false);
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int buttonId) {

                            toast.setText(R.string.deletingPhoto);
                            toast.setVisibility(View.VISIBLE);
                            lastToastCreationTime = System.currentTimeMillis();

                            // While the photo is still being processed, deletion is only recorded
                            // in deleteLast and left to the processing path. Otherwise the file is
                            // deleted immediately.
                            if (processingPhoto) {
                                deleteLast = true;
                            } else {
                                deleteLastPhoto(lastPhoto);
                            }

                        }

                    });

                    // Cancel needs no action; the dialog closes by itself.
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int buttonId) {
                        }

                    });

                    dialog.setIcon(android.R.drawable.ic_dialog_alert);
                    dialog.show();
                } catch (Exception e) {
                }
            }
        }
    };

}
