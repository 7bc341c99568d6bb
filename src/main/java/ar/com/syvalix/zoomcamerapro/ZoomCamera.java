/*
 * Runs a landscape camera screen through android.hardware.Camera. It takes JPEG photos and 3gp
 * videos, with hardware or software zoom, cycling mode buttons, a shot timer, filter and border
 * overlays, and a return path for image or video capture intents. mHandler dispatches string
 * actions on the main thread. ZoomCameraThread polls shared flags every 20 ms and turns them into
 * those actions, while ImageProcessingThread drains filesToProcess, rewriting each saved photo and
 * its thumbnail. A photo runs takePhoto, an optional autoFocus, takePicture, then photoCallback.
 * Each video pause closes a clip, and joinVideos merges the clips with mp4parser. Settings live in
 * one preferences file per camera, chosen by preferencesFile().
 */
package ar.com.syvalix.zoomcamerapro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint.Align;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera.Parameters;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.coremedia.iso.boxes.Container;
import com.google.analytics.tracking.android.EasyTracker;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Lifecycle split: onCreate lays out the fixed views and starts the two worker threads once.
 * onResume opens the camera and rebuilds its layout each time the screen returns, and onPause
 * releases the camera and microphone. Anything that depends on the open camera therefore belongs
 * in initializeCameraAndLayout or setCamera, not in onCreate.
 */
public class ZoomCamera extends Activity {

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    /**
     * Item ids passed to menu.add in onCreateOptionsMenu and matched in onOptionsItemSelected. The
     * menu shows settings, help, about in that order, whatever these values are.
     */
    public static final int MENU_SETTINGS = 1;
    public static final int MENU_ABOUT = 2;
    public static final int MENU_HELP = 3;

    /**
     * Name of the preferences file for camera 1. preferencesFile() returns the same literal text,
     * so changing one without the other splits that camera's settings across two files.
     */
    public static final String PREFS_FILE_FRONT = "ar.com.syvalix.zoomcamera_front";
    public static final String GALLERY_PREFS_FILE = "ar.com.syvalix.zoomcamera.gallery";
    /**
     * Preferences file for camera 0. imagesDirectory reads the save folder from this file
     * whichever camera is active, so both cameras share one folder.
     */
    public static final String PREFS_FILE = "ar.com.syvalix.zoomcamera";

    /**
     * Static handle on the activity, used for dialogs, Gallery calls and the market intent. It is
     * set in onCreate, and each new instance overwrites it.
     */
    public static Context context;
    
    // Photo/filter
    
    public static float density; // phone density
    /**
     * Set to true when a video thumbnail job starts, and to false whenever setLastThumb runs. The
     * video job applies its thumbnail only while this is still true. A photo thumbnail produced
     * during the job's two-second wait therefore keeps its place on the gallery button.
     */
    public static boolean waitingVideoThumb = true;
    /**
     * Bitmap shown on the gallery button. It is loaded from the path saved under lastThumbPath and
     * replaced by setLastThumb. It stays null when nothing has been saved for this camera.
     */
    Bitmap lastThumb = null;
    /**
     * Index of the open camera, 0 or 1, flipped with 1 - cameraId. Because it is static it
     * outlives a recreated activity and keeps choosing the matching preferences file.
     */
    private static int cameraId = 0;
    /**
     * Created in onResume only when the screen is wide enough. onPause stops it by setting its
     * stop flag and then drops the reference, so it is null between those points and on narrow
     * screens.
     */
    Ads ads;
    Activity currentActivity;
    /**
     * Time of the last posted zoom step. While a zoom button is held, ZoomCameraThread posts
     * another step only after zoomStepsMilliseconds have passed since this value.
     */
    public long lastZoom;
    /**
     * Save folder for photos and videos, with a thumbs subfolder. It is refreshed from
     * imagesDirectory in every initializeCameraAndLayout, so a folder changed in settings applies
     * on return.
     */
    public File directory;
    /**
     * File written by the last successful photoCallback. deleteLastPhoto, sendLastPhoto,
     * facebookLastPhoto and returnLastFile all act on it.
     */
    public File lastPhoto;
    /**
     * Current clip while recording; prepareVideoRecorder sets it for each clip. When joinVideos
     * succeeds it is replaced by the merged file, and processPostVideo and returnLastFile then use
     * it.
     */
    public File lastVideo;
	
	// this allows to pause the preview
	public boolean showingLastPhoto = false;
    /**
     * Request flag for ZoomCameraThread. When the thread sees true it clears the flag, marks
     * startPreviewRequested and posts startPreview. Any thread can therefore ask for a preview
     * restart without touching the camera.
     */
    public boolean callPreview = false;
    /**
     * Remembers a resume request made while processingPhoto was true. photoCallback then restarts
     * the preview even when showPreview would otherwise keep the photo on screen.
     */
    public boolean userRequestedPreview = false;
    /**
     * Set when ZoomCameraThread posts startPreview and cleared inside startPreview. While it is
     * set, takePhoto does not request another resume and the four-second capture watchdog stays
     * quiet.
     */
    public boolean startPreviewRequested = false;
    /**
     * True from the moment takePhoto commits to a capture until photoCallback finishes. During
     * that time, delete, send and facebookLast requests become deferred flags instead of acting on
     * a file that is not written yet.
     */
    public boolean processingPhoto = false;
    /**
     * Deferred actions set while processingPhoto holds. photoCallback applies each one to the file
     * it just saved, and sendLastPhoto and facebookLastPhoto clear their own flags when done.
     */
    public boolean deleteLast = false;
    public boolean sendLast = false;
    public boolean facebookLast = false;
    /**
     * Set from background threads on a capture failure, a failed video preview or a camera switch.
     * ZoomCameraThread clears it and posts resetCamera, which releases and reopens the camera on
     * the UI thread.
     */
    public boolean mustResetCamera = false;
    public boolean settingFocus = false;
    /**
     * Left edge in pixels of the focus mode button, as last placed by setModes.
     */
    public int focusButtonLeft = 0;
    /**
     * Set just before takePicture and cleared by photoCallback or by a failed call. If it is still
     * set 4000 ms later, ZoomCameraThread posts startPreviewAfterTakePhotoFail, which shows a
     * failure toast and restarts the preview.
     */
    public long lastTakePhotoTime = 0;
    /**
     * Picture size of the camera, set in setCamera. calculateDefaultZoomSize uses it as the
     * fallback preview size when the camera is closed, and getPhotoSizeBytes estimates file size
     * from it.
     */
    public double cameraHeight = 1024;
    public double cameraWidth = 768;
    /**
     * Preview size fitted inside the screen. Software zoom scales the preview frame from it, and
     * placeBlackPaddingBars uses it when hardware zoom is not in use.
     */
    public double defaultZoomHeight = 1024;
    public double defaultZoomWidth = 768;
    /**
     * Last size produced by getAdjustedSize; drawFilters draws the overlay at this size so it
     * matches the visible picture.
     */
    public int visiblePreviewWidth = 1024;
    public int visiblePreviewHeight = 768;
    public int screenHeight = 1024;
    // Camera features
	public int screenWidth = 768;
	
	/**
	 * Current zoom. In software mode it is a percent from 100 to maxZoom, moved by zoomSteps. In
	 * hardware mode it is one entry of getZoomRatios, where 100 means no zoom, and indexOf on that
	 * list recovers the current zoom index.
	 */
	public int zoomPercent = 100;
    /**
     * False means the overlay must be redrawn. ZoomCameraThread calls drawFilters on every pass
     * while this is false, and drawFilters sets it only after posting a canvas, so an unready
     * surface is retried.
     */
    boolean filtersUpdated = false;
    /**
     * Paths of the clips in the current recording, one per start or resume. With more than one at
     * the final stop they go to joinVideos. A clip whose stop fails is removed from the end.
     */
    ArrayList<String> recordedVideos = new ArrayList<String>();
	private Camera mCamera;
    private CameraPreview mPreview;
    private MediaRecorder mMediaRecorder;
    /**
     * Guards the single retry in startRecording. It is set before retrying in auto scene mode and
     * cleared once recording starts or the retry also fails.
     */
    private boolean retryingVideo;
    
    // UI elements
    public FrameLayout preview;

    /**
     * Polling thread started once in onCreate; it turns shared flags into handler messages.
     */
    public ZoomCameraThread zoomThread;
    /**
     * Held state of the zoom buttons, written by the touch listeners. ZoomCameraThread reads them
     * and repeats zoom steps while either is true.
     */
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
    /**
     * In-app message line used for mode and status text instead of android.widget.Toast.
     * ZoomCameraThread hides it about 1200 ms after lastToastCreationTime.
     */
    public TextView toast;
    TextView zoomText;
    TextView timerButton; // need this for updating the text on the button
    /**
     * Large digits shown in the middle of the screen during a timer countdown, refreshed by
     * updateTimerCountdown.
     */
    TextView timerCountdown;
    ImageView batteryIcon;
    TextView batteryText;
    TextView sdText;
    Button cancelButton;
    Button okButton;
    RelativeLayout mainHolder;

    Canvas filterCanvas;
    
    
    // Photo/filter
    SurfaceView filterSurface;
    SurfaceHolder filterHolder;
	/**
	 * Selected filter and border, as indexes into FilterEngine's lists, with -1 meaning none. The
	 * buttons show index + 1, and saveModes stores both per camera.
	 */
	int currentFilterMode = -1;
	int currentBorderMode = -1;

    /**
     * Centre of the focus mark in screen pixels. setModes treats 0,0 as not placed yet and centres
     * the mark on the screen.
     */
    float focusMarkLeft = 0;
    float focusMarkTop = 0;


    boolean fixFocus = false;

    
    // Autoresize preview/autozoom, etc
    public Camera.Parameters newParameters;

    /**
     * Destination passed as EXTRA_OUTPUT by a capture intent. When it is null, returnFile puts the
     * file's URI in the result instead of copying the file.
     */
    Uri returnFileUri;
    /**
     * Handler created on the UI thread in onCreate. sendMessageToHandler posts string actions to
     * it, so any thread can get UI and camera work done on the main thread.
     */
    Handler mHandler;
    AlertDialog.Builder builder;
    /**
     * Grids of filter and border choices. Each is built on its first click and attached to
     * mainHolder only while shown.
     */
    ScrollView filtersScreen;
    ScrollView bordersScreen;

    /**
     * Set in setModes from the camera's maximum number of focus and metering areas. The touch
     * listener moves the focus mark only when focusOrMeteringAreasSupported is true, and each area
     * setter needs its own flag.
     */
    boolean focusOrMeteringAreasSupported = false;
    boolean focusAreasSupported = false;
    boolean meteringAreasSupported = false;
	/**
	 * Last chosen areas in camera coordinates, where -1000..1000 spans the preview on each axis.
	 * The focus box is posX ± 100 and the metering box posX ± 200, both clamped to stay inside
	 * that range.
	 */
	Camera.Area focusArea;
    Camera.Area meteringArea;

    /**
     * Time of an ACTION_DOWN close to the focus mark. 0 means no drag is active, so moves and
     * releases elsewhere leave the focus areas alone.
     */
    long touchedFocusMillis = 0;

    /**
     * String resource id set by background threads. ZoomCameraThread posts it as a toast: message
     * and resets it to 0, which means there is nothing to show.
     */
    public int toastMessageIdForUI = 0;

    /**
     * Compared with equals everywhere. setModes also builds the mode button's drawable name from
     * this text.
     */
    public String currentMode = "photo"; // or "video"
    /**
     * Set by prepareVideoRecorder, cleared by a final stop or a failed start. A pause leaves it
     * true, so the pause and stop buttons keep working.
     */
    public boolean isRecording = false;
    /**
     * True while a recording is paused. The pause button uses it to choose between pausing and
     * resuming, and updateRecordingTime freezes the clock while it holds.
     */
    public boolean recordingPaused = false;

    /**
     * Preview size the camera reports when opened; setVideoPreview falls back to it when no usable
     * video preview size is found.
     */
    public int defaultPreviewWidth = 0;
    public int defaultPreviewHeight = 0;
    /**
     * Preview size chosen in setCamera for photo mode and restored by setPhotoPreview.
     */
    public int maxPreviewWidth = 0;
    public int maxPreviewHeight = 0;

    /**
     * Start time of the running clip and total time of the earlier clips. Together they give the
     * elapsed time across pauses.
     */
    public long recordingStartMilliseconds = 0;
    public long alreadyRecordedMillis = 0;
	
	// preferences
	public long previewStartTime = 0;

    public int silenceShutter = 0;                  // Silence the shutter
    /**
     * 1 keeps the captured photo on screen, with the preview stopped, until the user resumes; 0
     * restarts the preview right after saving.
     */
    public int showPreview = 0;
    public boolean startPreview = false;

    int modeChanges = 0;
    /**
     * Makes setVideoPreview write videoWidth and videoHeight to preferences only once per activity
     * instance.
     */
    boolean savedVideoSize = false;
	/**
	 * Video preview size picked by setVideoPreview. It is -2 until then, and sendData reports it
	 * only when positive.
	 */
	int videoPreviewWidth=-2;
    int videoPreviewHeight = -2;

    // -2 means these values haven't been set yet
    int videoRecorderWidth = -2;
    /**
     * Size and bitrate handed to the MediaRecorder. They are kept so sendData can include them in
     * reports.
     */
    int videoRecorderHeight = -2;
    int videoRecorderBitrate = -2;

    boolean placeAd = false;
    /**
     * Becomes false once a hardware zoom call fails, and is stored in preferences with
     * hardwareZoomSelected. Hardware zoom paths run only when isZoomSupported, this flag and
     * hardwareZoomSelected all hold.
     */
    public boolean hardwareZoomWorks = true;
    public boolean  hardwareZoomSelected = true;
    /**
     * Minimum gap between repeated zoom steps while a button is held. testHardwareZoom sets it to
     * 1500 / getMaxZoom, so 30 zoom levels give 50 ms and a full sweep takes about 1.5 s.
     */
    public int zoomStepsMilliseconds = 150;
	
	// intent of getting the picture
	public boolean mustReturnPhoto = false;
    /**
     * Set together with mustReturnPhoto from the launching intent's action.
     * initializeCameraAndLayout switches to the mode the caller asked for, and the ok button
     * returns lastVideo when this is the request.
     */
    public boolean mustReturnVideo = false;
    public String requestedSaveLocation = null;
    public boolean showProblemDialog = false; // to show a dialog if something went wrong
    /**
     * Dialog request flags for background threads. ZoomCameraThread clears each one and posts the
     * matching dialog on the UI thread.
     */
    public boolean showVideoProblemDialog = false;
    /**
     * One-shot flag set before opening settings or the gallery. It makes the following
     * deleteCamera release the camera on a separate thread.
     */
    public boolean threadedRelease = false;
    public double	porterDuffMode = 0;

    /**
     * Started once in onCreate; loops forever, rewriting the photos queued in filesToProcess.
     */
    public ImageProcessingThread imageProcessingThread;
    /**
     * Queue of saved photos waiting to be rewritten. photoCallback appends a Bundle, and
     * ImageProcessingThread reads index 0 and removes it only after the rewrite.
     * fileWaitingForProcessing therefore reports a photo as pending until its final JPEG is
     * written.
     */
    ArrayList<Bundle> filesToProcess;

    AudioManager audioManager;

    /**
     * Microphone reader used only to detect a headset selfie-stick click. The fields are static,
     * so an open recorder survives activity recreation until disableMic releases it.
     */
    static int micBufferSize;
    static AudioRecord micRecorder;
    static short[] audioData;

    public Toast modeToast;

    /**
     * Build.MODEL lists. setVideoPreview uses them to force a preview size. When no video size was
     * chosen, prepareVideoRecorder uses them to force a recorder size. Models are matched by exact
     * string, and the first list that contains the model wins.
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
    ArrayList<String> devices_480x320 = new ArrayList<String>(Arrays.asList(new String[] {
        "SCH-R920", "HTC Explorer", "SCH-R910", "HTC Explorer A310e", "SCH-R915"
    }));
    ArrayList<String> devices_320x240 = new ArrayList<String>(Arrays.asList(new String[] {
        "GT-S5830i", "Kindle Fire", "GT-I5800", "SGH-T849", "SCH-R720"
    }));


    /**
     * Supported mode lists, refreshed from the camera parameters each time setModes or a change
     * method runs.
     */
    List<String> flashModes;
    List<String> focusModes;
    List<String> colorModes;
    List<String> sceneModes;
    List<String> whiteBalanceModes;
    /**
     * maxZoom caps software zoom in percent and is set to 1000 in initializeCameraAndLayout.
     * zoomSteps is the percent added or removed per software step, read from preferences with 20
     * as the default.
     */
    int maxZoom;
    int zoomSteps;

    /**
     * Mode strings last read from the camera. saveModes stores them, and setCamera reapplies them
     * when the camera supports them.
     */
    String currentFlashMode;
    String currentFocusMode;
    String currentColorMode;
    String currentSceneMode;
    String currentWhiteBalanceMode;
    /**
     * Counters in button slots used while laying out. The horizontal one counts from the right
     * edge along the top row, and the vertical one counts down the right column. A slot is
     * buttonSize plus buttonMargin.
     */
    float modeHorizontalButtons;
    float modeVerticalButtons;

    /**
     * True while the display is rotated 180 or 270 degrees. It mirrors touch coordinates for focus
     * areas, sets display orientation 180, rotates saved photos and sets the recorder's
     * orientation hint.
     */
    boolean reversed = false;
    /**
     * Orientation waiting to be applied by the handler's setRotation action; reset to -1 once
     * applied.
     */
    int setRotation = -1;
    /**
     * Reused list passed to setFocusAreas and setMeteringAreas. It is cleared before each use, so
     * it holds a single area.
     */
    List<Camera.Area> areas = new ArrayList<Camera.Area>();
	int timer = 0;        // timer in seconds (0 == no timer)
    /**
     * Start time of a running countdown, 0 when none. A second takePhoto during the countdown sets
     * it back to 0, which cancels the countdown.
     */
    long timerShootMillis = 0;
    /**
     * Set by updateTimerCountdown when the countdown reaches zero, so the next takePhoto skips the
     * timer and captures.
     */
    boolean timerDone = false;

    /**
     * Time the in-app toast was last shown. ZoomCameraThread hides the toast once 1200 ms have
     * passed, then moves this far ahead so the toast is hidden only once.
     */
    long lastToastCreationTime;
    
    // Modes
    boolean sceneModesSupported = true;

    /**
     * Time of the last selfie-stick shot; shootSelfieStick ignores triggers within 500 ms of it.
     */
    public long lastSelfieShootMillis = 0;
    /**
     * Limits recording-time refreshes to one message every 200 ms in video mode.
     */
    public long lastUpdateRecordingTime = 0;

    /**
     * Running average of the microphone buffer's summed absolute samples. It starts at 30000, so
     * right after the mic opens only a loud peak counts as a click.
     */
    float averageAudioSum = 30000;

    /**
     * Battery and free-space labels refresh once 2000 ms have passed since this time.
     */
    long lastBatteryTime = 0;

    /**
     * Start time of onCreate, used only for timing log lines.
     */
    long initialMillis = 0;
    
    // Settings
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

    /**
     * Pausing closes the current clip and resuming opens a new one. Both go through the handler,
     * so the recorder work runs on the UI thread after the flag has flipped.
     */
    private View.OnClickListener videoPauseResumeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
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
	
	/**
	 * Stops and finalises the recording through the handler. recordingPaused is cleared first so
	 * the next recording starts unpaused.
	 */
	private View.OnClickListener videoStopListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isRecording) {
				recordingPaused = false;
				sendMessageToHandler("stopRecording");
			}
		}
	};

    /**
     * Lets the user drag the focus mark. Holding on the mark for over 150 ms moves it and updates
     * metering as it moves. Releasing after more than 300 ms also sets the focus area and starts a
     * focus run.
     */
    private View.OnTouchListener screenTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int posX = 0;
            int posY = 0;

            // Touches arrive relative to screenShooter, so 1.2 button sizes are added before
            // comparing with the mark's screen position. A press within 40 dp of the mark on both
            // axes counts as grabbing it.
            if (event.getAction() == MotionEvent.ACTION_DOWN && !processingPhoto) {
                // A touch close to the focus mark starts dragging it.
                if (focusOrMeteringAreasSupported && focusMark.getVisibility() == View.VISIBLE && Math.abs(focusMarkLeft - (event.getX() + buttonSize(screenWidth) * 1.2f)) < 40 * density && Math.abs(focusMarkTop - (event.getY() + buttonSize(screenWidth) * 1.2f)) < 40 * density)
                    touchedFocusMillis = System.currentTimeMillis();
                else
                    touchedFocusMillis = 0;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                 if (focusOrMeteringAreasSupported && touchedFocusMillis > 0 && (System.currentTimeMillis() - touchedFocusMillis) > 300) {
                    touchedFocusMillis = 0;

                    // Maps the screen point to camera coordinates as x / screenWidth × 2000 −
                    // 1000. On a 1280 px wide screen, x = 960 gives 960 / 1280 × 2000 − 1000 =
                    // 500.
                    posX = (int) ((event.getX() + buttonSize(screenWidth) * 1.2f) / screenWidth * 2000.0 - 1000.0);
                    posY = (int) ((event.getY() + buttonSize(screenWidth) * 1.2f) / screenHeight * 2000.0 - 1000.0);

                    // With the display upside down the preview is turned 180 degrees, so both axes
                    // are negated to address the same spot in the sensor's frame.
                    if (reversed) {
                        posX = -posX;
                        posY = -posY;
                    }

                    placeFocusMark((int) ((event.getX() + buttonSize(screenWidth) * 1.2f)), (int) ((event.getY() + buttonSize(screenWidth) * 1.2f)));

                    // The focus box is posX ± 100, clamped to stay inside -1000..1000 while
                    // keeping at least 100 units. posX = 950 gives left min(900, 850) = 850 and
                    // right min(1000, 1050) = 1000. Metering uses ± 200 with the same clamping.
                    focusArea = new Camera.Area(new Rect(Math.min(900, Math.max(-1000, posX - 100)), Math.min(900, Math.max(-1000, posY - 100)), Math.max(-900, Math.min(1000, posX + 100)), Math.max(-900, Math.min(1000, posY + 100))), 1000);
                    meteringArea = new Camera.Area(new Rect(Math.min(800, Math.max(-1000, posX - 200)), Math.min(800, Math.max(-1000, posY - 200)), Math.max(-800, Math.min(1000, posX + 200)), Math.max(-800, Math.min(1000, posY + 200))), 1000);

                    // Focus is applied only on release, and setFocusArea also starts a focus run.
                    // Returning true consumes the release, so the view's own click handling does
                    // not run for it.
                    setFocusArea();
                    setMeteringArea();
                    return true;
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // During a drag the mark follows the finger and only the metering area is updated;
                // the focus area waits for the release.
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

            // Returning false hands every other event to the button's own handling.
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
            if (bordersScreen == null)
                generateBordersScreen();

            // Builds the border grid on first use and then toggles it; showing one grid hides the
            // other.
            setSelectionScreenVisibility(bordersScreen, bordersScreen.getVisibility() != View.VISIBLE);
        }
    };

    private View.OnClickListener borderModeListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The tag holds the index set in generateBordersScreen, with -1 for the OFF tile.
            changeBorderMode(((Integer) v.getTag()).intValue());
            setSelectionScreenVisibility(bordersScreen, false);
        }
    };

    private View.OnClickListener filterListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (filtersScreen == null)
                generateFiltersScreen();

            setSelectionScreenVisibility(filtersScreen, filtersScreen.getVisibility() != View.VISIBLE);
        }
    };

    private View.OnClickListener filterModeListener = new View.OnClickListener() {
        public void onClick(View v) {
            changeFilterMode(((Integer) v.getTag()).intValue());
            setSelectionScreenVisibility(filtersScreen, false);
        }
    };

    /**
     * Asks for confirmation, then deletes the photo on screen. If that photo is still being
     * written, the deletion is left to photoCallback through deleteLast.
     */
    private View.OnClickListener deleteLastPhotoListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (showingLastPhoto) {
                try {
                    AlertDialog dialog = (new AlertDialog.Builder(context)).create();

                    dialog.setTitle(R.string.deleteFile);
                    dialog.setMessage(getString(R.string.areYouSure));

                    dialog.setCancelable(false);
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int buttonId) {

                            toast.setText(R.string.deletingPhoto);
                            toast.setVisibility(View.VISIBLE);
                            lastToastCreationTime = System.currentTimeMillis();

                            if (processingPhoto) {
                                deleteLast = true;
                            } else {
                                deleteLastPhoto(lastPhoto);
                            }

                        }

                    });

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
	/**
	 * Opens the package's market details page with ACTION_VIEW. The grids attach this listener to
	 * tiles drawn as PRO.
	 */
	public View.OnClickListener removeAdsListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			final String myAppsLink = "market://details?id=ar.com.syvalix.zoomcamerapro";
			Intent intent = new Intent (Intent.ACTION_VIEW);
			intent.setData(Uri.parse(myAppsLink));
			context.startActivity(intent);
		}
	};
	// once focusing finishes, takes the photo on a separate thread
	private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		// The success value is ignored, so the photo is taken whether or not focus locked. When
		// silenceShutter is 1 the system stream is muted first, and shutterCallback unmutes it.
		public void onAutoFocus(boolean success,
				Camera camera) {
			try {
				if (silenceShutter == 1) {
					((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, true);
				}
				// takePicture runs on a new thread so this callback returns at once. Failures are
				// reported through flags because this thread must not touch views.
				new Thread() {
					public void run() {
						System.gc();
						if (mCamera != null) {
							lastTakePhotoTime = System.currentTimeMillis();
							try {
								mCamera.takePicture(shutterCallback, null, null, photoCallback);
							}
							catch (Exception e) {
								// After a failure no shutter callback will come, so it is called
								// directly to undo the mute. ZoomCameraThread picks up the toast
								// id and mustResetCamera.
								shutterCallback.onShutter(); // unmutes the system stream
								toastMessageIdForUI = R.string.takePhotoFailed;
								lastTakePhotoTime = 0;
								mustResetCamera = true;
							} 
						}
					}
				}.start();
			}
			catch (Exception e) {
				sendData(getStackTraceString(e));
				showProblemDialog();
			}
		}
	};
	
	/**
	 * Called when the shutter fires, and also called directly after a failed takePicture.
	 */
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
	// this is the chunk of code where the photos are written to the SD card
	private Camera.PictureCallback photoCallback = new Camera.PictureCallback() {
		// Stops the preview so the captured frame stays on screen when photos are kept up or a
		// caller awaits one. This is skipped if a resume was already asked for during the capture.
		public void onPictureTaken(byte[] data, Camera camera) {
			try {
				if ((showPreview == 1 || mustReturnPhoto) && !userRequestedPreview) {
					if (mCamera != null)
						mCamera.stopPreview();
				}
			}
			catch (Exception e) {}
			// Clearing this stops the four-second watchdog in ZoomCameraThread from reporting a
			// failed capture.
			lastTakePhotoTime = 0;
			File thumbStorageDir = new File(directory, "thumbs/");
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			// Photo and thumbnail share the name IMG_ plus a yyyyMMdd_HHmmss stamp; the thumbnail
			// goes in the thumbs subfolder.
			File pictureFile = new File(directory.getPath() + File.separator + "IMG_" + timeStamp +
					".jpg");
			File thumbFile = new File(thumbStorageDir.getPath() + File.separator + "IMG_" + timeStamp +
					".jpg");
			boolean saved = true;
			// Filter and border are copied now, so changing them while the photo waits in the
			// queue does not affect it.
			int borderMode = currentBorderMode;
			int filterMode = currentFilterMode;
			try {
				if (!directory.exists()) {
					// A folder that cannot be created ends in the catch below, like any failure
					// to save; the preview still restarts and processingPhoto is cleared.
					if (!directory.mkdir()) {
						throw new IOException("Cannot create " + directory);
					}
				}
				if (!thumbStorageDir.exists()) {
					if (!thumbStorageDir.mkdir()) {
						throw new IOException("Cannot create " + thumbStorageDir);
					}
					try {
						// keeps the thumbnails out of the media scanner
						new FileWriter(new File(directory, "thumbs/.nomedia")).close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The camera's JPEG bytes are written unchanged so the file exists at once.
				// ImageProcessingThread later rewrites it with zoom crop, rotation, filter and
				// border.
				FileOutputStream fos = new FileOutputStream(pictureFile);
				try {
					fos.write(data);
				} catch (IOException e) {
					toast.setText(R.string.noSpaceLeft);
					toast.setVisibility(View.VISIBLE);
					lastToastCreationTime = System.currentTimeMillis();
					saved = false;
				}
				fos.close();
				if (saved && !deleteLast) { // a photo deleted while it was taken is not processed
					Gallery.addFile(context, pictureFile.getName());
					Bundle b = new Bundle();
					b.putString("pictureFile", pictureFile.getPath());
					b.putString("thumbFile", thumbFile.getPath());
					b.putInt("borderMode", borderMode);
					b.putInt("filterMode", filterMode);
					// Per-photo settings for ImageProcessingThread. Without hardware zoom it crops
					// by zoomPercent, and quality sets the JPEG quality of the rewrite.
					b.putBoolean("useHardwareZoom", hardwareZoomWorks && hardwareZoomSelected);
					b.putInt("quality", quality);
					b.putInt("zoomPercent", zoomPercent);
					b.putBoolean("isReversed", reversed);
					filesToProcess.add(b);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				sendData(getStackTraceString(e));
				showProblemDialog();
				saved = false;
			}
			// Only a saved photo becomes lastPhoto. The deferred delete, send and facebookLast
			// requests then run against it.
			if (saved) {
				toast.setVisibility(View.INVISIBLE);
				if (mustReturnPhoto) {
					showReturnFileButtons();
				}
				lastPhoto = pictureFile;
				// A deletion asked for during capture already kept this photo out of the queue
				// above, and removes it here. deleteLastPhoto also restarts the preview.
				if (deleteLast) {
					deleteLastPhoto(pictureFile);
				}
				if (sendLast) {
					sendLastPhoto(pictureFile);
				}
				if (facebookLast) {
					facebookLastPhoto(pictureFile);
				}
			}
			// The preview restarts through ZoomCameraThread unless the photo is meant to stay on
			// screen. With showPreview 1, it restarts only when the user asked for it during
			// capture.
			if ((showPreview == 0 && !mustReturnPhoto) || userRequestedPreview) {
				userRequestedPreview = false;
				callPreview = true; // start preview again
			}
			// Cleared last, after the deferred requests above were read, so a request made from
			// now on acts directly.
			processingPhoto = false;
		}
	};
	/**
	 * Shares the photo on screen, or defers sharing until photoCallback has written it.
	 */
	private View.OnClickListener sendLastPhotoListener = new View.OnClickListener() {
		public void onClick(View v) {

			if (showingLastPhoto) {
				if (processingPhoto) {
					sendLast = true;
				}
				else {
					sendLastPhoto(lastPhoto);
				}
			}
		}
	};
	private View.OnClickListener facebookLastPhotoListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (showingLastPhoto) {
				if (processingPhoto) {
					facebookLast = true;
				} else {
					facebookLastPhoto(lastPhoto);
				}
			}
		}
	};
	
	/**
	 * Only the index flips here. ZoomCameraThread sees mustResetCamera and posts resetCamera,
	 * which reopens the camera and reads the other camera's preferences file.
	 */
	private View.OnClickListener switchCameraButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			cameraId = 1 - cameraId;
			showModeToast(R.string.switchingCamera);
			mustResetCamera = true;
		}
	};
	/**
	 * Passes the camera index so the settings screen edits the matching preferences.
	 * threadedRelease makes the coming onPause release the camera off the UI thread.
	 */
	private View.OnClickListener settingsButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent settingsIntent = new Intent(getApplicationContext(), Settings.class);
			Bundle b = new Bundle();
			b.putInt("cameraId", cameraId);
			settingsIntent.putExtras(b);
			threadedRelease = true;
			startActivity(settingsIntent);
		}
	};
	/**
	 * Request code 1 is matched in onActivityResult, where a file chosen in the gallery is
	 * returned to a capture-intent caller.
	 */
	private View.OnClickListener galleryButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			toast.setText(R.string.loadingGallery);
			toast.setVisibility(View.VISIBLE);
			lastToastCreationTime = System.currentTimeMillis();
			Intent galleryIntent = new Intent(getApplicationContext(), Gallery.class);
			Bundle b = new Bundle();
			b.putBoolean("mustReturnPhoto", mustReturnPhoto);
			b.putBoolean("mustReturnVideo", mustReturnVideo);
			galleryIntent.putExtras(b);
			threadedRelease = true;
			startActivityForResult(galleryIntent, 1);
		}
	};
	/**
	 * Returning true keeps this view receiving the whole gesture, so ACTION_UP or ACTION_CANCEL
	 * clears the held flag.
	 */
	private View.OnTouchListener zoomInListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
				zoomIn = true;
			}
			else if (event.getAction() == android.view.MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				zoomIn = false;
			}
			return true;
		}
	};
	
	private View.OnTouchListener zoomOutListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				zoomOut = true;
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				zoomOut = false;
			}
			return true;
		}
	};
	
	/**
	 * Runs once per instance. It reads the capture intent, lays out the fixed controls from screen
	 * size and density, and builds the UI handler. Then it starts a gallery scan and the two
	 * worker threads, which need mHandler and filesToProcess to exist already. The camera itself
	 * is opened later, in onResume.
	 */
	public void onCreate(Bundle savedInstanceState) {
		initialMillis = System.currentTimeMillis();
	    context = this;
	    
	    filesToProcess = new ArrayList<Bundle>();
	    
	    try { 
		    Window w = getWindow();
		    // Shows the screen over the lock screen, dismisses a non-secure keyguard, and keeps
		    // the display on while this activity is visible.
		    w.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		    w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    } catch (Exception w) { };
	    
	    Intent receivedIntent = getIntent();
	    String intentAction = receivedIntent.getAction();
	    
	    // A capture intent sets its return flag before the extras are read. A missing
	    // EXTRA_OUTPUT, or missing extras, leaves returnFileUri null, and the file is then
	    // returned as a URI in the result.
	    if (intentAction!=null) {
	    	
	    	try {
		    	if (intentAction.equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
		    		mustReturnPhoto=true;
		    		returnFileUri = (Uri)receivedIntent.getExtras().get(MediaStore.EXTRA_OUTPUT);
		    	}
		    
		    	if (intentAction.equals(MediaStore.ACTION_VIDEO_CAPTURE)) {
		    		mustReturnVideo=true;
		    		returnFileUri = (Uri)receivedIntent.getExtras().get(MediaStore.EXTRA_OUTPUT);
		    	}
	    	} catch (Exception e) {};
	    }
	    
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.main);
	    
	    mainHolder = (RelativeLayout) findViewById(R.id.main_holder);
	    	    	    
	    filterSurface = (SurfaceView) findViewById(R.id.filter_surface);
	        
	    // Sizes in pixels; all later placement is computed from these and from density.
	    Display display = getWindowManager().getDefaultDisplay(); 
	    screenWidth = display.getWidth(); 
	    screenHeight = display.getHeight(); 

	    
	    
	    DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    density = dm.density;
	    
	    ImageView button = (ImageView) findViewById(R.id.moreZoom);
	    // Zoom buttons sit at the lower left at 80% of a button's size, with zoom-in two button
	    // heights plus margins above zoom-out.
	    placeView(button,(int) ((buttonMargin(density) + buttonSize(screenWidth) * 0.1f)), screenHeight - buttonMargin(density) * 3 - buttonSize(screenWidth)*2,(int) (buttonSize(screenWidth)*0.8f), (int) (buttonSize(screenWidth)*0.8f));
	    button.setOnTouchListener(zoomInListener);
	    
	    button = (ImageView) findViewById(R.id.lessZoom);
	    placeView(button,(int) ((buttonMargin(density) + buttonSize(screenWidth) * 0.1f)), screenHeight - buttonSize(screenWidth),(int) (buttonSize(screenWidth)*0.8f), (int) (buttonSize(screenWidth)*0.8f));
	    button.setOnTouchListener(zoomOutListener);
	    
	    zoomText = (TextView) findViewById(R.id.zoomText);		    
	    zoomText.setGravity(Gravity.CENTER);
	    placeView(zoomText,0, screenHeight - buttonMargin(density) * 3 - buttonSize(screenWidth),buttonSize(screenWidth) + buttonMargin(density) * 2, (int) (24 * density));

	    // For the package name compared below, 320 dp at the right of the bottom edge is kept
	    // free, and the battery and storage labels move left of it.
	    float adLeft=0;
	    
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
	    	        	    
	    // On a screen too narrow for both labels, the storage label and icon are placed below the
	    // visible area rather than hidden.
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
	    placeView(videoPauseResumeImage, (int) (screenWidth - buttonSize(screenWidth) * 1.1f - buttonMargin(density)), (int) (screenHeight / 2f - buttonSize(screenWidth) * 1.2f), buttonSize(screenWidth), buttonSize(screenWidth));
	    videoPauseResumeImage.setOnClickListener(videoPauseResumeListener);
	    
	    videoStopImage = (ImageView) findViewById(R.id.videoStopImage);
	    placeView(videoStopImage, (int) (screenWidth - buttonSize(screenWidth) * 1.1f - buttonMargin(density)), (int) (screenHeight / 2f + buttonSize(screenWidth) * 0.2f), buttonSize(screenWidth), buttonSize(screenWidth));
	    videoStopImage.setOnClickListener(videoStopListener);
	    
	    Button screenShooter = (Button) findViewById(R.id.screenShooter);
	    // Touch area for the screen listener. It starts 1.3 button sizes from the top and left
	    // edges and reaches the right and bottom edges, and its touches arrive relative to that
	    // top-left corner.
	    placeView(screenShooter,(int) (1.3 * buttonSize(screenWidth)),(int) (1.3 * buttonSize(screenWidth)),(int) (screenWidth - 1.3 * buttonSize(screenWidth)),(int) (screenHeight - 1.3 * buttonSize(screenWidth)));
	    screenShooter.setOnTouchListener(screenTouchListener);
	    
	    galleryImage = (ImageView) findViewById(R.id.galleryImage);
	    placeView(galleryImage,buttonMargin(density),buttonMargin(density),(int) (buttonSize(screenWidth)*1.77f),buttonSize(screenWidth));
	    galleryImage.setOnClickListener(galleryButtonListener);
	    
	    ImageView settingsImage = (ImageView) findViewById(R.id.settingsImage);
	    placeView(settingsImage,buttonMargin(density),buttonSize(screenWidth)+ buttonMargin(density)*2,buttonSize(screenWidth),buttonSize(screenWidth));
	    settingsImage.setOnClickListener(settingsButtonListener);
	    
	    ImageView switchCameraImage = (ImageView) findViewById(R.id.switchCameraImage);
	    
	    int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		
	    // Camera switching needs API 9 for Camera.open(id) and more than one camera; otherwise the
	    // button is hidden.
	    if (currentapiVersion >= android.os.Build.VERSION_CODES.GINGERBREAD && android.hardware.Camera.getNumberOfCameras() > 1) {
		    placeView(switchCameraImage,buttonMargin(density),buttonSize(screenWidth)*2+ buttonMargin(density)*3,buttonSize(screenWidth),buttonSize(screenWidth));
		    switchCameraImage.setOnClickListener(switchCameraButtonListener);
	    } else {
	    	switchCameraImage.setVisibility(View.INVISIBLE);
	    }
	    
	    trashCanImage = (ImageView) findViewById(R.id.trashCanImage);
	    placeView(trashCanImage,screenWidth - (buttonMargin(density)+buttonSize(screenWidth)),buttonMargin(density),buttonSize(screenWidth),buttonSize(screenWidth));
	    trashCanImage.setOnClickListener(deleteLastPhotoListener);
	    
	    sendImage = (ImageView) findViewById(R.id.sendImage);
	    placeView(sendImage,screenWidth - (buttonMargin(density)+buttonSize(screenWidth))*2,buttonMargin(density),buttonSize(screenWidth),buttonSize(screenWidth));
	    sendImage.setOnClickListener(sendLastPhotoListener);
	    
	    facebookImage = (ImageView) findViewById(R.id.facebookImage);
	    placeView(facebookImage,screenWidth - (buttonMargin(density)+buttonSize(screenWidth))*3,buttonMargin(density),buttonSize(screenWidth),buttonSize(screenWidth));
	    facebookImage.setOnClickListener(facebookLastPhotoListener);
	    
	    LinearLayout recordingUI = (LinearLayout) findViewById(R.id.recordingUI);
	    placeView(recordingUI,(int) (screenWidth/2 - 40*density),(int) (3*density),LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	    
	    // The camera is not open yet in onCreate, so setModes returns without laying anything out.
	    // onResume lays the mode buttons out once the camera is open.
	    setModes();

	    toast = (TextView) findViewById(R.id.toast);
	    placeView(toast,(int) (screenWidth/2 - 110f*density),(int) (screenHeight - 120f*density),(int) (220f * density),LinearLayout.LayoutParams.WRAP_CONTENT);
	    
	    okButton = (Button) findViewById(R.id.okButton);
	    placeView(okButton,(int) (screenWidth/2 - 155f*density),(int) (screenHeight - 100f*density),(int) (150f*density),LinearLayout.LayoutParams.WRAP_CONTENT);
	    
	    cancelButton = (Button) findViewById(R.id.cancelButton);
	    placeView(cancelButton,(int) (screenWidth/2 + 5f*density),(int) (screenHeight - 100f*density),(int) (150f*density),LinearLayout.LayoutParams.WRAP_CONTENT);
	    
	    timerCountdown = (TextView) findViewById(R.id.timerCountdown);
	    placeView(timerCountdown,(int) (screenWidth/2 - 130*density),(int) (screenHeight /2 - 130*density),(int) (260*density),(int) (260*density));
	    timerCountdown.setGravity(Gravity.CENTER);
	    timerCountdown.setTextSize(180);
	    
	    TextView filterButton = (TextView) findViewById(R.id.filterButton);
	    TextView borderButton = (TextView) findViewById(R.id.borderButton);
	    
	    // Text sizes in sp are the button's pixel size divided by density, so the labels scale
	    // with the buttons.
	    filterButton.setTextSize(buttonSize(screenWidth)/2.9f/density);
	    borderButton.setTextSize(buttonSize(screenWidth)/3.2f/density);
	    
	    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	    
	    
	    
	    // Dispatches the string actions posted through sendMessageToHandler. Every branch runs on
	    // the UI thread, which is why background threads post here instead of touching views or
	    // the camera directly. An action with no branch is dropped.
	    mHandler = new Handler() {
	    	@Override
	    	public void handleMessage(Message msg) {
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
                    // The part after toast: is a string resource id, as posted by ZoomCameraThread
                    // from toastMessageIdForUI.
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

                    // setDisplayOrientation needs API 9; the Error thrown on older systems is
                    // caught and ignored.
                    try {
                    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
                    		mCamera.setDisplayOrientation(setRotation);
                    	}
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Error e) {
                        //no disponible api 9 o superior
                    }

                    setRotation = -1;
                } else if (action.equals("update_and_animate_last_thumb")) {
    				updateLastThumb();
    				animateLastThumb();
                } else if (action.equals("update_last_thumb")) {
    				updateLastThumb();
    			} else if (action.equals("resize_gallery_image")) {
    				// Shrinks the gallery thumbnail by 2% per message, and ZoomCameraThread keeps
    				// posting while the scale is above 1. From the 1.6 set in animateLastThumb it
    				// takes 24 messages, since 1.6 × 0.98^24 is just under 1; the scale then snaps
    				// to exactly 1.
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
	    
	    // Runs Gallery.getFiles off the UI thread so onCreate does not wait for it.
	    new Thread() {
	    	public void run() {
	    		Gallery.getFiles(context, true);
	    	}
	    }.start();
	    
	    // Both workers loop forever and are started once per onCreate.
	    zoomThread = new ZoomCameraThread();
	    zoomThread.start();
	    
	    imageProcessingThread = new ImageProcessingThread();
	    imageProcessingThread.start();
		    
	    println("FIN ON CREATE: " + (System.currentTimeMillis() - initialMillis));
	    
	}
	
	/**
	 * Shows lastThumb on the gallery button with a 2 dp white frame, and does nothing while
	 * lastThumb is null. An OutOfMemoryError from the copy is caught and printed.
	 */
	public void updateLastThumb() {
    	try {
	    	    
			if (galleryImage!=null && lastThumb!=null) {
				
				lastThumb = Bitmap.createBitmap(lastThumb, 0, 0, lastThumb.getWidth(), lastThumb.getHeight(), null, true);
				
				galleryImage.setImageBitmap(lastThumb);
				
				galleryImage.setPadding((int)(2*density), (int)(2*density), (int)(2*density), (int)(2*density));
				galleryImage.setBackgroundColor(Color.WHITE);
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    	} catch (Error err) {
    		err.printStackTrace();
    	} 
		
	}
	
	/**
	 * Enlarges the gallery button to 1.6× (setScaleX needs API 11). ZoomCameraThread then shrinks
	 * it back step by step, so a new thumbnail briefly pops.
	 */
	public void animateLastThumb() {
		if (galleryImage!=null) {
	    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
	    		galleryImage.setScaleX(1.6f);
	    		galleryImage.setScaleY(1.6f);
	    	}
    	}
	}


    /**
     * Merges recorded clips into one file on a background thread. Each clip is parsed and its
     * audio cropped to its video length. All video and all audio tracks are then appended and
     * written next to the first clip with a _mix.3gp suffix. Merged originals are deleted, and
     * processPostVideo is posted for the result.
     */
    public void joinVideos(ArrayList<String> videoUris) {
        // A copy is taken because stopRecording clears recordedVideos right after calling this.
        final ArrayList<String> videos = (ArrayList<String>) videoUris.clone();
        new Thread() {
            public void run() {
                // Short pause before joining
                try {
                    // The thread releasing the recorder is started just before this call, so the
                    // merge waits a second before reading the last clip.
                    sleep(1000);
                } catch (Exception e) {}
                
                try {
                    List<Movie> inMovies = new ArrayList<Movie>();
                    List<String> unreadable = new ArrayList<String>();
                    println(videos.size());
                    for (String videoUri : videos) {
                        println(videoUri);
                        println((new File(videoUri)).exists());
                        try {
                            // A file that fails to parse is skipped and kept, so the result joins only
                            // the readable clips; if none parse, the result has no tracks.
                            inMovies.add(MovieCreator.build(videoUri));
                        } catch (Exception e) {
                            e.printStackTrace();
                            unreadable.add(videoUri);
                        }
                    }

                    List<Track> videoTracks = new LinkedList<Track>();
                    List<Track> audioTracks = new LinkedList<Track>();

                    for (Movie m : inMovies) {
                        float videoDurationSeconds = 0;
                        for (Track t : m.getTracks()) {
                            if (t.getHandler().equals("vide")) {
                                // Duration in seconds is track duration over timescale; 90000 at
                                // timescale 30000 is 3 s. The video duration is known only when
                                // the video track comes before the audio track in that movie.
                                videoDurationSeconds = (float) t.getDuration() / t.getTrackMetaData().getTimescale();
                                println("VIDEO: " + videoDurationSeconds);
                                videoTracks.add(t);
                            }
                            if (t.getHandler().equals("soun")) {
                                float audioDurationSeconds = (float) t.getDuration() / t.getTrackMetaData().getTimescale();
                                println("AUDIO: " + audioDurationSeconds);

                                if (videoDurationSeconds > 0 && videoDurationSeconds != audioDurationSeconds) {
                                    // Keeps the leading share of audio samples that matches the
                                    // video length. 200 samples, 4.0 s of video and 5.0 s of audio
                                    // give ceil(200 × 4 / 5) = 160. When the audio is shorter, the
                                    // min keeps every sample.
                                    long sampleMax = (long) Math.min(
                                            Math.ceil(t.getSamples().size() * videoDurationSeconds / audioDurationSeconds),
                                            t.getSamples().size());

                                    println("sample max: " + sampleMax + " ---- total samples: " + t.getSamples().size());

                                    t = new CroppedTrack(t, 0, sampleMax);
                                }
                                audioTracks.add(t);
                            }
                            // ignore other handler types
                        }
                    }
                    Movie result = new Movie();

                    // All audio clips are appended into one track and all video clips into
                    // another. A side with no tracks is left out of the result.
                    if (audioTracks.size() > 0) {
                        result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
                    }
                    if (videoTracks.size() > 0) {
                        result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
                    }
                    
                    println("BEFORE SAVING RESULT OF JOINING VIDEOS");

                    // Drops the last four characters of the first clip's path, its extension, so
                    // MOV_x.3gp becomes MOV_x_mix.3gp.
                    String resultadoPath = videos.get(0).substring(0, videos.get(0).length() - 4) + "_mix.3gp";
                    
                    println("RESULTADO PATH: " + resultadoPath);

                    Container mp4file = new DefaultMp4Builder().build(result);

                    println("AFTER BUILDING CONTAINER");
                    
                    RandomAccessFile raf = new RandomAccessFile(String.format(resultadoPath), "rw");

                    println("AFTER RANDOM ACCESS FILE");
                    
                    FileChannel fc = raf.getChannel();

                    println("AFTER GET CHANNEL");
                    
                    mp4file.writeContainer(fc);

                    println("AFTER WRITE CONTAINER");

                    fc.close();
                    raf.close();

                    println("AFTER SAVING JOINED VIDEO");
                    
                    // Delete the originals that were joined
                    for (String path : videos) {
                        // Clips that failed to parse stay on disk, since their content is not in
                        // the merged file.
                        if (!path.equals(resultadoPath) && !unreadable.contains(path)) {
                            File f = new File(path);
                            if (f.exists()) {
                                f.delete();
                            }
                        }
                    }
                    
                    // lastVideo now points at the merged file. processPostVideo, posted to the UI
                    // thread, registers it and builds its thumbnail.
                    lastVideo = new File(resultadoPath);
                    sendMessageToHandler("processPostVideo");

                    println("AFTER CALLING PROCESS POST VIDEO");
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
    
    ////// Activity event handlers
    
    public void onPause() {
        // The headset microphone is released first. deleteCamera then stops any recording in
        // progress before freeing the camera.
        disableMic();

        deleteCamera();
    
        // Stop the ads
        try {
            // Setting stop is the only signal the ads object gets. If ads was never created, the
            // NullPointerException is caught.
            ads.stop = true;
            ads = null;
        } catch (Exception e) {}

        super.onPause();
    }

    /**
     * Releases the camera. It stops an active recording, detaches the preview view and releases
     * the camera either inline or on a thread. Errors are reported and shown in a dialog.
     */
    public void deleteCamera() {
        try {
            // Take care of video recording
            if (isRecording) {
                // Stop media recorder
                stopRecording();
            }

            // Release the camera
            if (mCamera != null) {
                // Stops preview frame callbacks before the camera is released.
                mCamera.setPreviewCallback(null);

                if (preview != null && mPreview != null) {
                    // The old preview view is removed because setCamera adds a new one at index 0.
                    preview.removeView(mPreview);
                }
                
                mPreview = null;
                
                // threadedRelease is a one-shot flag: it is cleared here, so only this release
                // runs on a separate thread and later ones run inline. The thread releases this
                // camera only, not one opened after it.
                if (threadedRelease) {
                    threadedRelease = false;
                    final Camera releasedCamera = mCamera;
                    mCamera = null;
                    new Thread() {
                        public void run() {
                            releasedCamera.release();
                        }
                    }.start();
                } else {
                    mCamera.release();
                    mCamera = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendData(getStackTraceString(e));

            showProblemDialog();
        }
    }
    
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
     * Forces landscape, resets the orientation flag, and creates ads when the screen has room. It
     * then opens the camera, lays out its controls and restores the last thumbnail. Runs after
     * onCreate and on each return to the screen.
     */
    public void onResume() {
        println("INICIO ON RESUME: " + (System.currentTimeMillis() - initialMillis));
        
        // change the screen orientation
        try {
            // From API 9, sensor landscape also allows the reversed landscape.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
        
        // ZoomCameraThread re-checks the display rotation every 20 ms. If the screen is upside
        // down, it sets this back to true and posts setRotation.
        reversed = false;
        
        println("Antes ads: " + System.currentTimeMillis());
        // Ads need 320 dp plus room for two buttons with margins. At density 2 with a 106 px
        // button that is 640 + 2 × (106 + 16) = 884 px, so a 1280 px wide screen gets them.
        if (screenWidth > 320 * density + (buttonSize(screenWidth) + buttonMargin(density)) * 2) {
            ads = new Ads(this, mainHolder, density, screenWidth, screenHeight, zoomText);
        }
        
        println("Antes initialize camera layout: " + System.currentTimeMillis());

        initializeCameraAndLayout();

        // Load the last thumb
        println("Antes thumb: " + System.currentTimeMillis());

        loadLastThumb();
        
        println("Dsps thumb: " + System.currentTimeMillis());

        println("FIN ON RESUME: " + (System.currentTimeMillis() - initialMillis));
        
        super.onResume();
    }

    /**
     * Decodes the current camera's saved thumbnail on the UI thread and posts update_last_thumb.
     * An empty path keeps the previous lastThumb. A path that no longer decodes sets it to null,
     * and the button keeps its old image.
     */
    public void loadLastThumb() {
        try {
            SharedPreferences prefs = getSharedPreferences(preferencesFile(), MODE_PRIVATE);
            String lastThumbPath = prefs.getString("lastThumbPath", "");
            if (!lastThumbPath.equals("")) {
                lastThumb = BitmapFactory.decodeFile(lastThumbPath);
            }

            
            sendMessageToHandler("update_last_thumb");
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the camera through setCamera, matches the mode to a capture intent, and applies the
     * mode's preview. It then reads the stored user settings and resets every photo-flow flag.
     * resetCamera also calls it after deleteCamera.
     */
    public void initializeCameraAndLayout() {
        // Open the camera, create the layout

        setCamera();
        
        
        // Logging info about camera
        try {
            Camera.Parameters p = mCamera.getParameters();
            println(p.flatten());
            
            println("Screen: " + screenWidth + " x " + screenHeight);
        } catch (Exception e) {
        } catch (Error e) {
        }

        // Change views depending on mode
        if (currentMode.equals("photo") && mustReturnVideo || currentMode.equals("video") && mustReturnPhoto) {
            // A caller that asked for a video while the screen is in photo mode, or the reverse,
            // gets the mode switched here.
            switchMode();
        }
        
        // Skipped when opening failed; setCamera has already shown the dialog.
        if (mCamera != null) {
        	setPreviewForCurrentMode();
        }

        // Load SharedPreferences
        SharedPreferences settings = getSharedPreferences(preferencesFile(), MODE_PRIVATE);

        // Software zoom stops at 1000%.
        maxZoom = 1000;
        
        zoomSteps = settings.getInt("zoomSteps", 20);
        
        quality = settings.getInt("quality", 1);
        timer = settings.getInt("timer", 0);
        showPreview = settings.getInt("showPreview", 0);
        silenceShutter = settings.getInt("silenceShutter", 0);     // 0 sound, 1 don't (API Level 17+)
        
        // Rereads the values testHardwareZoom just stored, or a failure recorded earlier by a zoom
        // attempt.
        hardwareZoomWorks = settings.getBoolean("hardwareZoomWorks", true);
        hardwareZoomSelected = settings.getBoolean("hardwareZoomSelected", true);
        
        // Read on every resume, so a folder changed in settings takes effect on return.
        directory = imagesDirectory(getApplicationContext());

        try {
            // enableShutterSound needs API 17. silenceShutter 1 turns the sound off here, and the
            // capture path also mutes the system stream for the same setting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && mCamera != null) {
                if (silenceShutter == 1) {
                    mCamera.enableShutterSound(false);
                } else {
                    mCamera.enableShutterSound(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // A photo shown before pausing is not kept: the flow restarts from a live preview with no
        // deferred actions pending.
        showingLastPhoto = false;
        callPreview = false;
        userRequestedPreview = false;
        processingPhoto = false;
        deleteLast = false;
        sendLast = false;
        facebookLast = false;
    }

    
    ////// Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_SETTINGS, 0, R.string.menuSettings);
        menu.add(0, MENU_HELP, 0, R.string.menuHelp);
        menu.add(0, MENU_ABOUT, 0, R.string.menuAbout);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the three known items and false for anything else, so the system
        // handles unknown items.
        boolean result = true;
        switch (item.getItemId()) {
        case MENU_SETTINGS:
            result = openSettings();
            break;
        case MENU_ABOUT: {
            Intent about = new Intent(getApplicationContext(), About.class);
            startActivity(about);
            break;
        }
        case MENU_HELP: {
            Intent help = new Intent(getApplicationContext(), Help.class);
            startActivity(help);
            break;
        }
        default:
            result = false;
        }
        return result;
    }
    
    /**
     * Unlike the settings button, this does not set threadedRelease, so onPause releases the
     * camera on the UI thread.
     */
    public boolean openSettings() {
        Intent settings = new Intent(getApplicationContext(), Settings.class);

        Bundle b = new Bundle();
        b.putInt("cameraId", cameraId);
        settings.putExtras(b);
        
        startActivity(settings);
        return true;
    }
    
    
    ////// Setters for some commonly needed values
    public void placeView(View v, int left, int top, int width, int height) {
        // Places the view at an absolute offset from its parent's top-left corner by replacing its
        // layout params with RelativeLayout params. Any layout rules the view had are dropped.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.setMargins(left, top, 0, 0);
        v.setLayoutParams(lp);
    }
    
    
    /**
     * Camera 0 uses the main preferences file and any other index the second file, so each camera
     * keeps its own modes, sizes and zoom flags.
     */
    public static String preferencesFile() {
        return cameraId == 0 ? "ar.com.syvalix.zoomcamera" : "ar.com.syvalix.zoomcamera_front";
    }
    
    public SharedPreferences.Editor getPreferencesEditor() {
        SharedPreferences settings = getSharedPreferences(preferencesFile(), MODE_PRIVATE);
        return settings.edit();
    }
    
    public void setCamera() {
        // Cleared first, so any failure below leaves no stale camera referenced.
        mCamera = null;

        int currentapiVersion = android.os.Build.VERSION.SDK_INT;

        try {
            if (currentapiVersion >= Build.VERSION_CODES.GINGERBREAD) {
                mCamera = Camera.open(cameraId);
            } else {
                mCamera = Camera.open();
            }

            // Camera.open() returns null on a device with no back-facing camera; that case is
            // handled like an open failure.
            if (mCamera == null) {
                showCameraNotAvailableDialog();
                return;
            }
        } catch (Exception e) {
            sendData(getStackTraceString(e));

            showCameraNotAvailableDialog();
            return;
        }
        
        try {
            // The scene-mode probe is skipped for these models, so sceneModesSupported keeps its
            // current value.
            final ArrayList<String> devicesSkipScenesTest = new ArrayList<String>(Arrays.asList("GT-S5830i", "GT-S5830B", "GT-S5830C", "GT-S5830", "GT-S5830D", "GT-S5830L", "GT-S5830M"));

            if (!devicesSkipScenesTest.contains(android.os.Build.MODEL)) {
                testSceneModeChange();
            }

            // Order matters. The zoom probe sets hardwareZoomSelected, which the preview size
            // search below uses. loadPictureSize applies the saved picture size before the size
            // lists and the current size are recorded.
            testHardwareZoom();

            loadPictureSize();

            saveAvailablePictureSizes();

            saveAvailableVideoSizes();

            final Camera.Parameters cameraParameters = mCamera.getParameters();

            Camera.Size pictureSize = cameraParameters.getPictureSize();

            defaultPreviewWidth = cameraParameters.getPreviewSize().width;
            defaultPreviewHeight = cameraParameters.getPreviewSize().height;

            maxPreviewWidth = defaultPreviewWidth;
            maxPreviewHeight = defaultPreviewHeight;

            SharedPreferences settings = getSharedPreferences(preferencesFile(), MODE_PRIVATE);

            List<Camera.Size> allSizes = cameraParameters.getSupportedPreviewSizes();

            // Best preview size, separately for sizes with the picture's aspect ratio and for the rest
            int bestSize = 0, bestRevertedSize = 0;
            // An index of -1 means no size has been found in that group yet.
            int bestSize_index = -1, bestRevertedSize_index = -1;

            for (int i = 0; i < allSizes.size(); i++ ) {
                int currentSize = allSizes.get(i).width * allSizes.get(i).height;
                // A size matches the picture's aspect ratio when pictureWidth × height /
                // pictureHeight equals width in integer math. A 3264×2448 picture and a 640×480
                // preview give 3264 × 480 / 2448 = 640, a match. A 1280×720 preview gives 960 and
                // falls in the other group.
                if (pictureSize.width * allSizes.get(i).height / pictureSize.height == allSizes.get(i).width) {
                    if (hardwareZoomSelected) {
                        
                        // With hardware zoom, the largest size under one million pixels wins, but
                        // the first size is taken while nothing is chosen yet. For 2048×1536,
                        // 1280×960, 640×480 in that order: 2048×1536 is taken first, 1280×960 is
                        // skipped as too large, and 640×480 replaces the pick because the pick is
                        // over a million.
                        if (currentSize < 1000000 && (bestSize > 1000000 || bestSize < currentSize) || bestSize == 0) {
                            bestSize_index = i;
                            bestSize = currentSize;
                        }

                    } else {
                        // Without hardware zoom the preview is scaled in a view, so the largest
                        // size wins.
                        if (currentSize > bestSize) {
                            bestSize_index = i;
                            bestSize = currentSize;
                        }
                    }
                } else {

                    if (hardwareZoomSelected) {
                        
                        if (currentSize < 1000000 && (bestRevertedSize > 1000000 || bestRevertedSize < currentSize) || bestRevertedSize == 0) {
                            bestRevertedSize_index = i;
                            bestRevertedSize = currentSize;
                        }

                    } else {

                        if (currentSize > bestRevertedSize) {
                            bestRevertedSize_index = i;
                            bestRevertedSize = currentSize;
                        }
                    }
                }
            }

            // A size with the picture's aspect ratio is preferred. If the camera lists no preview
            // sizes, the index stays -1, get throws, and the outer catch reports it and shows the
            // problem dialog.
            if (bestSize_index >= 0) {
                maxPreviewWidth = allSizes.get(bestSize_index).width;
                maxPreviewHeight = allSizes.get(bestSize_index).height;
            } else {
                maxPreviewWidth = allSizes.get(bestRevertedSize_index).width;
                maxPreviewHeight = allSizes.get(bestRevertedSize_index).height;
            }
            
            // This changes only the local parameters. They reach the camera together with the
            // restored modes in setParameters below.
            cameraParameters.setPreviewSize(maxPreviewWidth, maxPreviewHeight);

            try {
                // Display orientation follows reversed: 180 when upside down, 0 otherwise. Older
                // systems throw an Error here, which is ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    if (reversed) {
                        mCamera.setDisplayOrientation(180);
                    } else {
                        mCamera.setDisplayOrientation(0);
                    }
                }
            } catch (Exception e) {
            } catch (Error e) {
            }

            // Restore the last saved modes where the camera supports them

            if (sceneModesSupported && !settings.getString("currentSceneMode", "null").equals("null") && cameraParameters.getSupportedSceneModes() != null && cameraParameters.getSupportedSceneModes().contains(settings.getString("currentSceneMode", "null"))) {
                cameraParameters.setSceneMode(settings.getString("currentSceneMode", "null"));
            }

            // Each saved mode is reapplied only when a value was saved and this camera lists it as
            // supported; otherwise the camera keeps its own default. Scene mode also needs
            // sceneModesSupported from the probe.
            if (!settings.getString("currentFocusMode", "null").equals("null") && cameraParameters.getSupportedFocusModes() != null && cameraParameters.getSupportedFocusModes().contains(settings.getString("currentFocusMode", "null"))) {
                cameraParameters.setFocusMode(settings.getString("currentFocusMode", "null"));
            }

            if (!settings.getString("currentFlashMode", "null").equals("null") && cameraParameters.getSupportedFlashModes() != null && cameraParameters.getSupportedFlashModes().contains(settings.getString("currentFlashMode", "null"))) {
                cameraParameters.setFlashMode(settings.getString("currentFlashMode", "null"));
            }

            if (!settings.getString("currentColorMode", "null").equals("null") && cameraParameters.getSupportedColorEffects() != null && cameraParameters.getSupportedColorEffects().contains(settings.getString("currentColorMode", "null"))) {
                cameraParameters.setColorEffect(settings.getString("currentColorMode", "null"));
            }

            if (!settings.getString("currentWhiteBalanceMode", "null").equals("null") && cameraParameters.getSupportedWhiteBalance() != null && cameraParameters.getSupportedWhiteBalance().contains(settings.getString("currentWhiteBalanceMode", "null"))) {
                cameraParameters.setWhiteBalance(settings.getString("currentWhiteBalanceMode", "null"));
            }

                
            // Timer, filter and border are per-camera settings, so they are reread after a camera
            // switch.
            timer = settings.getInt("timer", 0);

            currentFilterMode = settings.getInt("currentFilterMode", -1);
            currentBorderMode = settings.getInt("currentBorderMode", -1);
            // Makes ZoomCameraThread redraw the overlay for the restored filter and border.
            filtersUpdated = false;

            // Apply the parameters to the camera
            try {
                // newParameters is kept so sendData can compare what was last set with what the
                // camera reports.
                newParameters = cameraParameters;

                mCamera.setParameters(cameraParameters);
            } catch (Exception e) {
                sendData(getStackTraceString(e));
            }

            cameraWidth = pictureSize.width;
            cameraHeight = pictureSize.height;

            // Recreate the preview with the correct aspect ratio.
            mPreview = new CameraPreview(ZoomCamera.this, mCamera);
            // The preview view goes in at index 0, behind the frame's other children.
            preview = (FrameLayout) findViewById(R.id.camera_preview);
            preview.addView(mPreview, 0);

            // filterSurface is removed and re-added at index 1 of mainHolder on every call.
            // setZOrderMediaOverlay places its surface above the camera preview's surface.
            if (mainHolder.indexOfChild(filterSurface) != -1) {
                mainHolder.removeView(filterSurface);
            }
            
            mainHolder.addView(filterSurface, 1);

            filterSurface.setZOrderMediaOverlay(true);
            filterSurface.invalidate();
            mPreview.invalidate();

            // If the camera service dies, the old camera is released and reopened. A recording in
            // progress is discarded, the mode falls back to photo, and the video problem dialog is
            // shown.
            mCamera.setErrorCallback(new Camera.ErrorCallback() {

                public void onError(int error, Camera c) {
                    try {
                        if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
                            c.release();
                            preview.removeView(mPreview); // setCamera adds a new one
                            if (isRecording) {
                                isRecording = false;
                                if (mMediaRecorder != null) {
                                    mMediaRecorder.reset();
                                    mMediaRecorder.release();
                                    mMediaRecorder = null;
                                }
                                
                                showVideoProblemDialog();
                                
                                currentMode = "photo";
                                setCamera();
                                setPreviewForCurrentMode();
                            } else {
                                setCamera();
                            }

                            sendData("Camera server died and was restarted:\n\n");
                        }
                    } catch (Exception e) {
                        sendData("Camara died and got error restoring:\n\n" + getStackTraceString(e));
                    }
                }
            });

            // Runs after setParameters, so getPreviewSize returns the size just chosen.
            calculateDefaultZoomSize();
            setPreviewSize(zoomPercent);

            placeBlackPaddingBars();
        } catch (Exception e) {
            e.printStackTrace();
            sendData(getStackTraceString(e));

            showProblemDialog();
        }
        
        
        // Outside the try, so the mode buttons are rebuilt even when setup failed; setModes itself
        // does nothing while mCamera is null.
        setModes();
    }

	/**
	 * Retry calls setCamera only, so the mode and preview setup in initializeCameraAndLayout is
	 * not repeated. Exit finishes the activity.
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
	/**
	 * Stores every supported picture size as WxH; entries with a trailing separator, such as
	 * 4000x3000;1920x1080;, plus the size in use as WxH. Nothing is written when the list is null.
	 */
	public void saveAvailablePictureSizes(){
		try {
			if (mCamera != null){
				SharedPreferences.Editor editor = getPreferencesEditor();
				List<Camera.Size> pictureSizes = mCamera.getParameters().getSupportedPictureSizes();
				Camera.Size currentPictureSize = mCamera.getParameters().getPictureSize();

				String savedPictures = "";
				if (pictureSizes != null){
					for (int i=0; i<pictureSizes.size(); i++){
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
	/**
	 * Stores supported video sizes in the same WxH; form. A previously chosen currentVideoSize is
	 * kept; otherwise the camera's raw video-size parameter is stored. getSupportedVideoSizes
	 * needs API 11, and the Error thrown on older systems is caught.
	 */
	public void saveAvailableVideoSizes(){
		try {
			if (mCamera != null){
 
				SharedPreferences sharedPreferences = getSharedPreferences(preferencesFile(), MODE_PRIVATE);
				SharedPreferences.Editor editor = getPreferencesEditor();
				List<Camera.Size> videoSizes = mCamera.getParameters().getSupportedVideoSizes();
				String currentVideoSize;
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

	/**
	 * Applies the picture size saved as WxH. With none saved, it raises a default of 800×600 or
	 * smaller to a larger supported size, and caps listed models at a size within 1600×1200.
	 */
	public void loadPictureSize() {
		try {
			if (mCamera != null) {
				SharedPreferences sharedPreferences = getSharedPreferences(preferencesFile(), MODE_PRIVATE);
				String pictureSize = sharedPreferences.getString("currentPictureSize", null);
				String[] sizes;
				int width = 0;
				int height = 0;
				Camera.Parameters params = mCamera.getParameters();
				// The saved text is split on x, so 3264x2448 sets 3264 by 2448. Malformed text
				// throws, and the catch reports it.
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
							// A size replaces the pick only when it is larger in both width and
							// height. For 2048×1536, 2560×1440, 1600×1200, the result is
							// 2048×1536, because 1440 is below 1536.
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
					// This tests the size set now, so it also applies after the small default has
					// been raised.
					if (devicesWithSmallSizes.contains(android.os.Build.MODEL) && params.getPictureSize().width > 1600 && params.getPictureSize().height > 1200) {
						for (int i = 0; i < supportedPictureSizes.size(); i++) {
							// Takes the first listed size between 1000 and 1600 wide and between
							// 700 and 1200 high. If none qualifies, the larger size stays.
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
	 * mCamera.startPreview runs on a worker thread while the flags below reset at once on the UI
	 * thread. previewStartTime therefore marks the request, not the moment frames appear.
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

	/**
	 * Lays out the mode controls for the open camera: a mode switch at the top right, then scene,
	 * focus, flash, white balance and timer buttons leftwards along the top. Color, border and
	 * filter buttons run down the right column. A button whose setting has only one value is
	 * hidden, and the modes read from the camera are then saved.
	 */
	public void setModes() {
	    try{

			if (mCamera != null) {
				hideModes();
				Camera.Parameters cameraParameters = mCamera.getParameters();
				// Slot counters: the top row starts one slot from the right edge, and the column
				// starts at 0.
				modeVerticalButtons = 0;
				modeHorizontalButtons = 1;
				ImageView topRightLayerImage = (ImageView) findViewById(R.id.modeImageBackground);
				placeView(topRightLayerImage, (int) (screenWidth - buttonSize(screenWidth) * 1.89f - buttonMargin(density) * .5f), 0, (int) (buttonSize(screenWidth) * 1.89f + buttonMargin(density) * .5f), (int) (buttonSize(screenWidth) * 1.8f + buttonMargin(density) * .5f));
				topRightLayerImage.setVisibility(View.VISIBLE);
				ImageView imageView = (ImageView) findViewById(R.id.modeImage);
				placeView(imageView, (int) (screenWidth - buttonSize(screenWidth) * 1.32f - buttonMargin(density) * .3f), (int) (buttonMargin(density) * .3f), (int) (buttonSize(screenWidth) * 1.32f), (int) (buttonSize(screenWidth) * 1.1));
				// Drawable names are built from mode strings; here it gives video_mode_new, and
				// for other buttons night-portrait becomes scene_night_portrait_new.
				int id = getResources().getIdentifier(currentMode + "_mode_new", "drawable", getPackageName());
				imageView.setImageResource(id);
				imageView.setOnClickListener(switchModeListener);
				imageView.setVisibility(View.VISIBLE);
				// With a 106 px button and 16 px margin a slot is 122 px. After this step the
				// scene button's left edge is screenWidth − 2.5 × 122 = screenWidth − 305, and the
				// column starts at row 1.5.
				modeVerticalButtons+=1.5;
				modeHorizontalButtons +=1.5;
				if (cameraParameters.getSupportedSceneModes() != null && sceneModesSupported) {
					sceneModes = cameraParameters.getSupportedSceneModes();
					imageView = (ImageView) findViewById(R.id.sceneImage);
					// A scene list with one entry offers no choice, so the button is hidden.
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
						// Focus modes in which the focus mark applies. The mark is shown only on
						// API 14+, in one of these modes, and when the camera supports focus or
						// metering areas.
						List<String> currentSupportedFocusModes = new ArrayList<String>();
						currentSupportedFocusModes.add(Camera.Parameters.FOCUS_MODE_AUTO);
						currentSupportedFocusModes.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
						currentSupportedFocusModes.add("continuous-video");
						currentSupportedFocusModes.add(Camera.Parameters.FOCUS_MODE_MACRO);
						currentSupportedFocusModes.add(Camera.Parameters.FOCUS_MODE_FIXED);
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH && currentSupportedFocusModes.contains(currentFocusMode)&& (params.getMaxNumFocusAreas() > 0 || params.getMaxNumMeteringAreas() > 0)){
							if (params.getMaxNumMeteringAreas() > 0){
								meteringAreasSupported = true;
							}if (params.getMaxNumFocusAreas() > 0){
								focusAreasSupported = true;
							}
							focusOrMeteringAreasSupported = true;
							// 0,0 counts as not placed, so the mark starts centred.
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
                         if (fixFocus){
                            currentFocusMode= Camera.Parameters.FOCUS_MODE_FIXED;
                        }
						// The focus icon is drawn 15% larger. The row gives it an extra 0.15 slot,
						// and the icon is lifted by 7.5% of a button to stay centred.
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
						// With a single focus mode no button is shown, but the mark still appears
						// when focus areas are supported. The metering flags keep their earlier
						// values here.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH && params.getMaxNumFocusAreas() > 0 ){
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
						// White balance is drawn 11% larger, so it also takes a little extra room
						// before it.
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
					// The timer button is laid out whenever the camera is open and shows the
					// current seconds.
					timerButton = (TextView)findViewById(R.id.timerButton);
					placeView(timerButton,(int) (screenWidth - modeHorizontalButtons * (buttonMargin(density) + buttonSize(screenWidth))), buttonMargin(density), buttonSize(screenWidth), buttonSize(screenWidth));
					timerButton.setPadding(0, (int) (buttonSize(screenWidth) * .1f), 0, 0);

            		timerButton.setVisibility(View.VISIBLE);
					timerButton.setOnClickListener(timerListener);
					timerButton.setText(String.valueOf(timer));
					timerButton.setTextSize(buttonSize(screenWidth) / 3.3f / density);
					modeHorizontalButtons+=1;
				if (cameraParameters.getSupportedColorEffects() != null){
					colorModes = cameraParameters.getSupportedColorEffects();
					imageView = (ImageView) findViewById(R.id.colorImage);
					// Color effects start the right column at row 1.5, below the mode image.
					if (colorModes.size() > 1){
						currentColorMode = cameraParameters.getColorEffect();
						// The right-hand column starts below the mode image, at row 1.5.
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
				// Border and filter buttons appear only in photo mode, matching drawFilters, which
				// paints the overlay only in photo mode.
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
				// Share and delete buttons are hidden whenever the modes are laid out, and the
				// modes read from the camera are saved at once.
				hidePreviewButtons();
				saveModes();
			}
        }catch (Exception e){
			e.printStackTrace();
			sendData(getStackTraceString(e));
		}
	}

    /**
     * Writes the current modes, filter and border into the active camera's preferences file, which
     * setCamera reads when the camera next opens.
     */
    public void saveModes() {
        android.content.SharedPreferences.Editor editor = getPreferencesEditor();

        editor.putString("currentSceneMode", currentSceneMode);
        editor.putString("currentFocusMode", currentFocusMode);
        editor.putString("currentFlashMode", currentFlashMode);
        editor.putString("currentColorMode", currentColorMode);
        editor.putString("currentWhiteBalanceMode", currentWhiteBalanceMode);
        editor.putInt("currentFilterMode", currentFilterMode);
        editor.putInt("currentBorderMode", currentBorderMode);

        editor.commit();
    }

    /**
     * Hides the mode controls, the mode image and its background, and any open selection grid; the
     * fixed buttons stay visible.
     */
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

    /**
     * Shows text such as Flash: followed by the localized mode name. It hides once
     * ZoomCameraThread sees 1200 ms since lastToastCreationTime.
     */
    public void showModeToast(String category, String mode) {
        lastToastCreationTime = System.currentTimeMillis();
        toast.setText(category + ": " + modeName(mode));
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
     * Maps camera parameter values and the two screen modes to localized labels. Any other value,
     * such as a vendor-specific mode, is returned unchanged.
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
     * Repaints the overlay surface from ZoomCameraThread. It clears the surface to transparent
     * and, in photo mode, lets FilterEngine draw the current filter and border at the visible
     * preview size. Only a posted canvas sets filtersUpdated.
     */
    public void drawFilters() {
        try {
            if (filterSurface != null) {
                filterHolder = filterSurface.getHolder();
                filterHolder.setFormat(PixelFormat.RGBA_8888);
                filterCanvas = filterHolder.lockCanvas();
                // lockCanvas returns null while the surface is not ready. filtersUpdated then
                // stays false, and the next pass of ZoomCameraThread tries again.
                if (filterCanvas != null) {
                    // Until a preview size is known, the canvas is posted untouched.
                    if ((maxPreviewWidth > 0) && (maxPreviewHeight > 0)) {
                        filterCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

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

                    filtersUpdated = true;
                }
            }
        } catch (Exception e) {
            sendData(getStackTraceString(e));
        }
    }

    /**
     * Stores the mark's centre and places the 80 dp mark image centred on it.
     */
    public void placeFocusMark(float left, float top) {
        focusMarkLeft = left;
        focusMarkTop = top;
        placeView(focusMark, (int)(left - (density * 40)), (int)(top - (density * 40)), (int)(density * 80), (int)(density * 80));
    }

    /**
     * Applies focusArea as the single focus area and starts a focus run with no callback. Nothing
     * happens when focus areas are unsupported or the camera is closed.
     */
    public void setFocusArea() {
        try {
            if ((focusAreasSupported) && (mCamera != null)) {

                Camera.Parameters params = mCamera.getParameters();

                areas.clear();
                areas.add(focusArea);
                params.setFocusAreas(areas);

                newParameters = params;
                mCamera.setParameters(params);
                mCamera.autoFocus(null);
            }
        } catch (Exception e) {
            sendData(getStackTraceString(e));
            e.printStackTrace();
        }
    }

    /**
     * Applies meteringArea as the single metering area; unlike setFocusArea, it starts no focus
     * run.
     */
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

    /**
     * Mirrors focusArea through the centre after the display flips. Both corners are negated and
     * swapped so left stays below right, e.g. (100, -200, 300, 0) becomes (-300, 0, -100, 200).
     * The metering area is not mirrored here.
     */
    public void rotateFocusArea() {
        if ((focusOrMeteringAreasSupported) && (focusMark != null) && (focusArea != null) && (focusMark.getVisibility() == View.VISIBLE)) {
            focusArea.rect = new Rect(-focusArea.rect.right, -focusArea.rect.bottom, -focusArea.rect.left, -focusArea.rect.top);
            setFocusArea();
        }
    }

    /**
     * Toggles between photo and video, applies that mode's preview, and shows the mode toast. It
     * then lays out the mode buttons again and asks for an overlay redraw.
     */
    public void switchMode() {
        try {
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

    /**
     * Reapplies the preview for currentMode, opening the camera first if it is closed.
     */
    public void setPreviewForCurrentMode() {
        try {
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

    /**
     * Returns to the photo preview size, restores the zoom and fixed controls, and resizes the
     * preview frame. With hardware zoom, the zoom level is reapplied on a worker thread 200 ms
     * later. Any failure there marks hardware zoom as not working and saves that.
     */
    public void setPhotoPreview() {
        try {
            restoreZoomUI();

            restoreFixedUI();

            Camera.Parameters cameraParameters = mCamera.getParameters();

            cameraParameters.setPreviewSize(maxPreviewWidth, maxPreviewHeight);

            newParameters = cameraParameters;
            mCamera.setParameters(cameraParameters);

            setPreviewSize(zoomPercent);

            placeBlackPaddingBars();

            if (cameraParameters.isZoomSupported() && hardwareZoomWorks && hardwareZoomSelected) {
                new Thread() {
                    public void run() {
                        boolean zoomDoesntWork = false;
                        try {
                            sleep(200);

                            int sdk_int = android.os.Build.VERSION.SDK_INT;

                            if (mCamera != null) {
                                if (sdk_int >= Build.VERSION_CODES.FROYO) {
                                    Camera.Parameters cameraParameters = mCamera.getParameters();
                                    List<Integer> supportedZooms = cameraParameters.getZoomRatios();
                                    // zoomPercent is looked up in the zoom ratio list to find its
                                    // index; a value missing from the list gives -1.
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

                        // Written from this worker thread; from then on zoom presses use software
                        // zoom.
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

    /**
     * Switches the camera to a video preview size. Without hardware zoom, the zoom controls are
     * hidden and software zoom is reset to 100%. The size comes from the device lists, the
     * camera's preferred video preview size, the high camcorder profile, or the default preview,
     * in that order.
     */
    public void setVideoPreview() {
        try {
            mCamera.stopPreview();

            Camera.Parameters cameraParameters = mCamera.getParameters();

            // Software zoom only scales the view and does not change the recording, so it is
            // turned off for video.
            if (!cameraParameters.isZoomSupported() || !hardwareZoomWorks || !hardwareZoomSelected) {
                hideZoomUI();
                zoomPercent = 100;
                setPreviewSize(zoomPercent);
                updateZoomText();
            }

            restoreFixedUI();

            int currentapiVersion = android.os.Build.VERSION.SDK_INT;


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
            } else if ((currentapiVersion >= Build.VERSION_CODES.HONEYCOMB) && (cameraParameters.getPreferredPreviewSizeForVideo() != null)) {
                videoPreviewWidth = cameraParameters.getPreferredPreviewSizeForVideo().width;
                videoPreviewHeight = cameraParameters.getPreferredPreviewSizeForVideo().height;
            }
            else if (currentapiVersion >= Build.VERSION_CODES.GINGERBREAD) {
                videoPreviewWidth = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH).videoFrameWidth;
                videoPreviewHeight = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH).videoFrameHeight;
            }
            else if (currentapiVersion >= Build.VERSION_CODES.FROYO) {
                videoPreviewWidth = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH).videoFrameWidth;
                videoPreviewHeight = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH).videoFrameHeight;
            } else {
                videoPreviewWidth = defaultPreviewWidth;
                videoPreviewHeight = defaultPreviewHeight;
            }

            // A zero or negative size falls back to the preview size the camera started with.
            if ((videoPreviewWidth <= 0) || (videoPreviewHeight <= 0)) {
                videoPreviewWidth = defaultPreviewWidth;
                videoPreviewHeight = defaultPreviewHeight;
            }

            cameraParameters.setPreviewSize(videoPreviewWidth, videoPreviewHeight);

            newParameters = cameraParameters;
            mCamera.setParameters(cameraParameters);

            // The preview restarts on a worker thread. If that fails, the mode goes back to photo,
            // and flags make ZoomCameraThread reset the camera and show the video dialog.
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

            // The preview frame is laid out at 100%, since software zoom is not used for video.
            setPreviewSize(100);

            placeBlackPaddingBars();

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

    /**
     * Records whether the camera supports zoom and decides hardwareZoomSelected. A stored choice
     * wins; otherwise it defaults to true, except on two named devices where it defaults to false.
     * Both flags are written back.
     */
    public void testHardwareZoom() {
        try {
            if (mCamera != null) {
                SharedPreferences settings = getSharedPreferences(preferencesFile(), MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();


                Camera.Parameters cameraParameters = mCamera.getParameters();

                if (!cameraParameters.isZoomSupported()) {
                    editor.putBoolean("hardwareZoomSupported", false);
                    hardwareZoomWorks = false;
                } else {
                    editor.putBoolean("hardwareZoomSupported", true);
                    hardwareZoomWorks = true;

                    // A full sweep takes about 1500 ms: 30 levels give 1500 / 30 = 50 ms per step.
                    // With getMaxZoom 0, the previous gap stays.
                    if (cameraParameters.getMaxZoom() > 0) zoomStepsMilliseconds = 1500 / cameraParameters.getMaxZoom();

                    if (android.os.Build.MODEL.equals("Netphone 701") || android.os.Build.DEVICE.equals("mooncake"))
                        hardwareZoomSelected = settings.getBoolean("hardwareZoomSelected", false);
                    else
                        hardwareZoomSelected = settings.getBoolean("hardwareZoomSelected", true);
                }

                editor.putBoolean("hardwareZoomSelected", hardwareZoomSelected);
                editor.putBoolean("hardwareZoomWorks", hardwareZoomWorks);
                editor.commit();
            }
        } catch (Exception e) {
            sendData(getStackTraceString(e));
        }
    }
	/**
	 * Checks whether the camera really applies scene modes by setting a different one and reading
	 * it back. If the mode changed, scene modes are marked supported and the first listed mode is
	 * set, not the one found before.
	 */
	public void testSceneModeChange() {
    	try {
            if (mCamera != null) {
                Parameters cameraParameters = mCamera.getParameters();
                sceneModes = cameraParameters.getSupportedSceneModes();
                if (sceneModes != null && sceneModes.size() > 1) {
                	// Picks the first listed mode, or the second if the first is current, so the
                	// request differs from the current mode.
                	String previousMode = cameraParameters.getSceneMode();
                	//////////////////////////////////////////////////////////////////////////
                	// We change the current scene mode to the first in the list if
                	// it is not the same. If it's the same, we change to the second.
                	// If the mode does not change, scene modes are not supported.
                	//////////////////////////////////////////////////////////////////////////
                	if (!sceneModes.get(0).equals(previousMode))
                		cameraParameters.setSceneMode(sceneModes.get(0));
                	else
                		cameraParameters.setSceneMode(sceneModes.get(1));
                	newParameters = cameraParameters;
                	mCamera.setParameters(cameraParameters);
                	cameraParameters = mCamera.getParameters();
                	String newMode = cameraParameters.getSceneMode();
                	if (previousMode.equals(newMode)) {
                		sceneModesSupported = false;
                	} else {
                		sceneModesSupported = true;
                		cameraParameters.setSceneMode(sceneModes.get(0));
                		newParameters = cameraParameters;
                		mCamera.setParameters(cameraParameters);
                	}
                } else {
                	sceneModesSupported = false;
                }
            }
        } catch (Exception e) {
        }
    }
	/**
	 * Steps to the next scene mode the camera accepts. It walks forward from the current mode's
	 * index, wrapping at the end, and skips modes not in availableModes. It stops at the first
	 * mode the camera reports back as changed, or on coming back around to the current mode.
	 */
	public void changeSceneMode() {
		try {
			if (mCamera != null) {
				Parameters cameraParameters = mCamera.getParameters();
				sceneModes = cameraParameters.getSupportedSceneModes();
				if (sceneModes != null && sceneModes.size() > 1) {
					List<String> availableModes = new ArrayList<String>();
					availableModes.add(Parameters.SCENE_MODE_ACTION);
					availableModes.add(Parameters.SCENE_MODE_AUTO);
					availableModes.add(Parameters.SCENE_MODE_BEACH);
					availableModes.add(Parameters.SCENE_MODE_CANDLELIGHT);
					availableModes.add(Parameters.SCENE_MODE_FIREWORKS);
					availableModes.add(Parameters.SCENE_MODE_LANDSCAPE);
					availableModes.add(Parameters.SCENE_MODE_NIGHT_PORTRAIT);
					availableModes.add(Parameters.SCENE_MODE_NIGHT);
					availableModes.add(Parameters.SCENE_MODE_PORTRAIT);
					availableModes.add(Parameters.SCENE_MODE_SNOW);
					availableModes.add(Parameters.SCENE_MODE_SPORTS);
					availableModes.add(Parameters.SCENE_MODE_STEADYPHOTO);
					availableModes.add(Parameters.SCENE_MODE_SUNSET);
					availableModes.add(Parameters.SCENE_MODE_THEATRE);
					availableModes.add(Parameters.SCENE_MODE_HDR);
					
					currentSceneMode = cameraParameters.getSceneMode();
	
					// If the current mode is not in the list, indexOf gives -1 and the search
					// starts at index 0.
					int index = sceneModes.indexOf(currentSceneMode);
					boolean stop = false;
					while (!stop) {
						index++;
						try {
							if (index >= sceneModes.size()) index = 0;
							if (availableModes.contains(sceneModes.get(index))) {
								cameraParameters.setSceneMode(sceneModes.get(index));
								newParameters = cameraParameters;
								mCamera.setParameters(cameraParameters);
								cameraParameters = mCamera.getParameters();
								String newMode = cameraParameters.getSceneMode();
								// Example: with the list auto, barcode, night and auto current,
								// barcode is skipped as not offered. Night is then set and read
								// back as night, so the loop stops and the toast shows night.
								if (!newMode.equals(currentSceneMode)) {
		                            stop = true;
		                        }
							}
						} catch(Exception ex) { }
						// When the current mode is in the list, reaching it again ends the loop
						// even if the camera accepted none of the others.
						if (sceneModes.get(index).equals(currentSceneMode)) stop = true;
					}
					showModeToast(getResources().getString(R.string.scene), sceneModes.get(index));
					setModes();
				}
			}
		} catch (Exception e) {
			sendData(getStackTraceString(e));
			showProblemDialog();
		}
	}
	/**
	 * Sets scene mode to auto if the camera lists it, then lays out the buttons again.
	 * startRecording uses it before its single retry.
	 */
	public void changeSceneModeToAuto() {
        try {
            if (mCamera != null) {
                Parameters cameraParameters = mCamera.getParameters();
                sceneModes = cameraParameters.getSupportedSceneModes();
                if (sceneModes != null && sceneModes.contains(Parameters.SCENE_MODE_AUTO)) {
                	cameraParameters.setSceneMode(Parameters.SCENE_MODE_AUTO);
                    newParameters = cameraParameters;
                    mCamera.setParameters(cameraParameters);
                    setModes();
                } 
            }
        } catch (Exception e) { 
        	e.printStackTrace();
        	sendData(getStackTraceString(e));
			showProblemDialog();
        }
    }
    /**
     * Steps to the next focus mode the camera accepts, skipping normal. Focus areas are cleared
     * before each switch. Landing on a mode that uses the focus mark shows the mark, reapplies
     * focusArea and starts a focus run; other modes hide the mark.
     */
    public void changeFocusMode() {
    	try {
            if (mCamera != null) {
                Parameters cameraParameters = mCamera.getParameters();
                focusModes = cameraParameters.getSupportedFocusModes();
                
                if (focusModes.size() > 1) {
                	List<String> ignoredModes = new ArrayList<String>();
                	ignoredModes.add("normal");
                	List<String> manualFocusModes = new ArrayList<String>();
                	manualFocusModes.add("auto");
                	manualFocusModes.add("continuous-picture");
                	manualFocusModes.add("continuous-video");
                	manualFocusModes.add("macro");
                	manualFocusModes.add("fixed");
                	
                    currentFocusMode = cameraParameters.getFocusMode();
                    
                    int index = focusModes.indexOf(currentFocusMode);
                    boolean stop = false;
                    
                    while (!stop) {
                        index++;
                        try {
                        	if (index >= focusModes.size()) index = 0;
                        	if (!ignoredModes.contains(focusModes.get(index))) { 
                        		if (focusOrMeteringAreasSupported) cameraParameters.setFocusAreas(null);
                        		cameraParameters.setFocusMode(focusModes.get(index));
	                        	newParameters = cameraParameters;
	                            mCamera.setParameters(cameraParameters);
	                            cameraParameters = mCamera.getParameters();
	                            String newMode = cameraParameters.getFocusMode();
	                            if (!newMode.equals(currentFocusMode)) {
	                                stop = true;
	                            }
	                            if (manualFocusModes.contains(focusModes.get(index))) {
	                        		if (focusOrMeteringAreasSupported) {
	                        			println("showing focus mark");
		                        		focusMark.setVisibility(View.VISIBLE);
		                        		areas.clear();
		                        		areas.add(focusArea);
		                                cameraParameters.setFocusAreas(areas);
		                                newParameters = cameraParameters;
		                                mCamera.setParameters(cameraParameters);
		                                mCamera.autoFocus(null);
	                        		}
	                        	}
	                            else {
	                        	    println("hiding focus mark");
	                            	focusMark.setVisibility(View.INVISIBLE);
                                }
                        	}
                        } catch(Exception ex) { ex.printStackTrace(); }
                        if (focusModes.get(index).equals(currentFocusMode)) stop = true;
                    }
                    // fixFocus makes the toast say fixed whatever mode was reached.
                    if (fixFocus)
                    	showModeToast(getResources().getString(R.string.focus), "fixed");
                	else
                		showModeToast(getResources().getString(R.string.focus), focusModes.get(index));
                    setModes();
                }
            }
        } 
    	catch (Exception e) { 
    		e.printStackTrace();
    		sendData(getStackTraceString(e));
			showProblemDialog();
    	}
    }
    /**
     * Steps to the next flash mode the camera accepts; ignoredModes is empty, so every listed mode
     * is a candidate.
     */
    public void changeFlashMode() {
    	try {
			if (mCamera != null) {
				Parameters cameraParameters = mCamera.getParameters();
				flashModes = cameraParameters.getSupportedFlashModes();
				if (flashModes != null && flashModes.size() > 1) {
					List<String> ignoredModes = new ArrayList<String>();
					currentFlashMode = cameraParameters.getFlashMode();
					int index = flashModes.indexOf(currentFlashMode);
					boolean stop = false;
					while (!stop) {
						index++;
						try {
							if (index >= flashModes.size()) index = 0;
							if (!ignoredModes.contains(flashModes.get(index))) {
								String newMode = flashModes.get(index);
								try {
									// Leaving torch for any mode other than off passes through off
									// first.
									if (currentFlashMode.equals("torch") && !newMode.equals("off")) {
										cameraParameters.setFlashMode("off");
										newParameters = cameraParameters;
										mCamera.setParameters(cameraParameters);
									}
								}
								catch (Exception ex) { }
								cameraParameters.setFlashMode(newMode);
								newParameters = cameraParameters;
								mCamera.setParameters(cameraParameters);
								cameraParameters = mCamera.getParameters();
								newMode = cameraParameters.getFlashMode();
								if (!newMode.equals(currentFlashMode)) {
									stop = true;
								}
							}
						} catch(Exception ex) { }
						if (flashModes.get(index).equals(currentFlashMode)) stop = true;
					}
					showModeToast(getResources().getString(R.string.flash), flashModes.get(index));
					setModes();
				}
			}
		} catch (Exception e) { 
			sendData(getStackTraceString(e));
			showProblemDialog();
		}
    }
    /**
     * Steps to the next color effect the camera accepts, limited to the effects listed below.
     */
    public void changeColorMode() { // color
    	try {
            if (mCamera != null) {
                Parameters cameraParameters = mCamera.getParameters();
                colorModes = cameraParameters.getSupportedColorEffects();
                if (colorModes != null && colorModes.size() > 1) {
                    List<String> availableModes = new ArrayList<String>();
                    availableModes.add(Parameters.EFFECT_AQUA);
                    availableModes.add(Parameters.EFFECT_BLACKBOARD);
                    availableModes.add(Parameters.EFFECT_NEGATIVE);
                    availableModes.add(Parameters.EFFECT_POSTERIZE);
                    availableModes.add(Parameters.EFFECT_SEPIA);
                    availableModes.add(Parameters.EFFECT_SOLARIZE);
                    availableModes.add(Parameters.EFFECT_NONE);
                    availableModes.add(Parameters.EFFECT_MONO);
                    availableModes.add(Parameters.EFFECT_WHITEBOARD);
                    
                    currentColorMode = cameraParameters.getColorEffect();
  
                    int index = colorModes.indexOf(currentColorMode);
                    boolean stop = false;
                    while (!stop) {
                        index++;
                        try {
                        	if (index >= colorModes.size()) index = 0;
                        	if (availableModes.contains(colorModes.get(index))) {
                        		cameraParameters.setColorEffect(colorModes.get(index));
	                        	newParameters = cameraParameters;
	                            mCamera.setParameters(cameraParameters);
	                            cameraParameters = mCamera.getParameters();
	                            String newMode = cameraParameters.getColorEffect();
	                            if (!newMode.equals(currentColorMode)) {
	                                stop = true;
	                            }
                        	}
                        } catch(Exception ex) { }
                        if (colorModes.get(index).equals(currentColorMode)) stop = true;
                    }
                    
                    showModeToast(getResources().getString(R.string.color), colorModes.get(index));
                    setModes();
                }
            }
        } catch (Exception e) { 
        	sendData(getStackTraceString(e));
			showProblemDialog(); 
        }
    }
    /**
     * Steps to the next white balance the camera accepts; every listed value is a candidate.
     */
    public void changeWhiteBalanceMode() { // for example: auto, cloudy-daylight, shade
    	// white balance modes: 
		// WHITE_BALANCE_AUTO, WHITE_BALANCE_CLOUDY_DAYLIGHT, WHITE_BALANCE_DAYLIGHT
		// WHITE_BALANCE_FLUORESCENT, WHITE_BALANCE_INCANDESCENT, WHITE_BALANCE_SHADE
    	try {
			if (mCamera != null) {
				Parameters cameraParameters = mCamera.getParameters();
				whiteBalanceModes = cameraParameters.getSupportedWhiteBalance();
				if (whiteBalanceModes.size() > 1) {
					List<String> ignoredModes = new ArrayList<String>();
					currentWhiteBalanceMode = cameraParameters.getWhiteBalance();
					int index = whiteBalanceModes.indexOf(currentWhiteBalanceMode);
					boolean stop = false;
					while (!stop) {
						index++;
						try {
							if (index >= whiteBalanceModes.size())
								index = 0;
							if (!ignoredModes.contains(whiteBalanceModes.get(index))) {
								cameraParameters.setWhiteBalance(whiteBalanceModes.get(index));
								newParameters = cameraParameters;
								mCamera.setParameters(cameraParameters);
								cameraParameters = mCamera.getParameters();
								String newMode = cameraParameters.getWhiteBalance();
								if (!newMode.equals(currentWhiteBalanceMode)) {
									stop = true;
								}
							}
						} catch (Exception ex) { }
						if (whiteBalanceModes.get(index).equals(currentWhiteBalanceMode))
							stop = true;
					}
					showModeToast(getResources().getString(R.string.whiteBalance), whiteBalanceModes.get(index));
					setModes();
				}
			}
		} catch (Exception e) {
			sendData(getStackTraceString(e));
			showProblemDialog();
		}
    }
    /**
     * Cycles the countdown through 0, 2, 5 and 10 seconds, cancels a running countdown, and saves
     * the choice per camera. A stored value outside that cycle is left unchanged.
     */
    public void changeTimerMode() {
    	try {
		    if (timer == 0) timer = 2;
		    else if (timer == 2) timer = 5;
		    else if (timer == 5) timer = 10;
		    else if (timer == 10) timer = 0;
		    timerShootMillis = 0;
		    timerButton.setText(String.valueOf(timer));
			SharedPreferences.Editor editor = getPreferencesEditor();
			editor.putInt("timer", timer);
	        editor.commit();
	    } catch (Exception e) { 
	    	sendData(getStackTraceString(e));
			showProblemDialog();
	    }
    }
    /**
     * Advances to the next border and wraps from the last back to -1. With 5 borders, 4 becomes 5,
     * which equals the count, so it wraps to -1.
     */
    public void changeBorderMode() {
    	currentBorderMode++;
		if (currentBorderMode == FilterEngine.Borders.count())
			currentBorderMode = -1;
		changeBorderMode(currentBorderMode);
    }
    /**
     * Sets the border, asks for an overlay redraw, and shows its name. It then lays out the
     * buttons again, which refreshes the border label.
     */
    public void changeBorderMode(int mode) {
    	currentBorderMode = mode;
    	filtersUpdated = false;
		String text = getResources().getString(R.string.border) + ": ";
		text = text + getResources().getString(FilterEngine.Borders.nameId(currentBorderMode));
		showModeToast(text);
		setModes();
    }
    public void changeFilterMode() {
    	currentFilterMode++;
		if (currentFilterMode == FilterEngine.Filters.count())
			currentFilterMode = -1;
		changeFilterMode(currentFilterMode);
    }
    public void changeFilterMode(int mode) {
    	currentFilterMode = mode;
    	filtersUpdated = false;
		String text = getResources().getString(R.string.filter) + ": ";
		text = text + getResources().getString(FilterEngine.Filters.nameId(currentFilterMode));
		showModeToast(text);
		setModes();
    }
    /**
     * Shows OFF for -1 and the 1-based number otherwise, so index 0 reads 1.
     */
    public void updateBorderButton() {
    	final TextView borderButton = (TextView)findViewById(R.id.borderButton);
    	borderButton.setText((currentBorderMode == -1) ? "OFF" : String.valueOf(currentBorderMode + 1));
    }
    public void updateFilterButton() {
    	final TextView filterButton = (TextView)findViewById(R.id.filterButton);
    	filterButton.setText("FX\n" + ((currentFilterMode == -1) ? "OFF" : String.valueOf(currentFilterMode + 1)));
    }
    /**
     * Builds the filter grid once. For -1 and each filter index it copies the sample image, lets
     * FilterEngine draw that filter on it, writes the label in the middle, and adds a tile two
     * buttons wide and 1.25 buttons tall. A failure, including OutOfMemoryError, leaves a partly
     * filled grid.
     */
    public void generateFiltersScreen() {
    	try {
	    	filtersScreen = new ScrollView(getApplicationContext());
	    	filtersScreen.setBackgroundColor(0xcc000000);
	    	filtersScreen.setPadding(buttonMargin(density), buttonMargin(density), buttonMargin(density), buttonMargin(density));
	    	RelativeLayout rl = new RelativeLayout(getApplicationContext());
	    	filtersScreen.setVisibility(View.INVISIBLE);
	    	filtersScreen.addView(rl);
	    	int x = 0;
	    	int y = 0;
	    	Bitmap sampleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sample_image);
	    	String packageName = getApplicationContext().getPackageName();
	    	for (int i = -1; i < FilterEngine.Filters.count(); i++) {
	    		ImageView image = new ImageView(getApplicationContext());
	    		image.setTag(Integer.valueOf(i));
	    		image.setOnClickListener(filterModeListener);
	    		Bitmap b = sampleBitmap.copy(Bitmap.Config.ARGB_8888, true);
	    		Canvas c = new Canvas(b);
	    		FilterEngine.apply(c, getApplicationContext(), b.getWidth(), b.getHeight(), i, -1, 0.6f);
	            Paint p = new Paint();
	        	p.setTextSize(20);
	        	p.setColor(Color.WHITE);
	        	p.setTypeface(Typeface.DEFAULT_BOLD);
	        	p.setAntiAlias(true);
	        	p.setShadowLayer(0.4f, 0.5f, 0.5f, Color.BLACK);
	        	p.setTextAlign(Align.CENTER);
	        	if (i == -1) 
	        		c.drawText("OFF", b.getWidth() / 2, (b.getHeight() / 2) + 7, p);
	        	else { 
	        		// For the package name compared here, filters above index 9 are drawn as PRO,
	        		// and tapping them opens removeAdsListener's market page instead of selecting.
	        		if (i > 9 && packageName.equals("ar.com.syvalix.zoomcamera")) {
		        		c.drawText("PRO", b.getWidth() / 2, (b.getHeight() / 2) + 7, p);
		        		image.setOnClickListener(removeAdsListener);
	        		} else {
	        			c.drawText(String.valueOf(i + 1), b.getWidth() / 2, (b.getHeight() / 2) + 7, p);
	        		}
	        	}
	    		image.setImageBitmap(b);
	    		placeView(image, x, y, buttonSize(screenWidth) * 2, (int)(1.25 * buttonSize(screenWidth)));
	    		rl.addView(image);
	    		x += buttonSize(screenWidth) * 2 + buttonMargin(density);
	    		// Breaks the row after every third tile, counting OFF: i = -1, 0 and 1 fill the
	    		// first row, since (1 + 1) % 3 is 2.
	    		if ((i + 1) % 3 == 2) {
	    			x = 0;
	    			y += 1.25 * buttonSize(screenWidth) + buttonMargin(density);
	    		}
	    	}
    	}
    	catch(Exception e) { } catch (OutOfMemoryError e) { }
    }
    /**
     * Builds the border grid the same way as the filter grid. For the compared package, borders
     * above index 13 are marked PRO.
     */
    public void generateBordersScreen() {
    	try {
	    	bordersScreen = new ScrollView(getApplicationContext());
	    	bordersScreen.setBackgroundColor(0xcc000000);
	    	bordersScreen.setPadding(buttonMargin(density), buttonMargin(density), buttonMargin(density), buttonMargin(density));
	    	RelativeLayout rl = new RelativeLayout(getApplicationContext());
	    	bordersScreen.setVisibility(View.INVISIBLE);
	    	bordersScreen.addView(rl);
	    	int x = 0;
	    	int y = 0;
	    	Bitmap sampleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sample_image);
	    	String packageName = getApplicationContext().getPackageName();
	    	for (int i = -1; i < FilterEngine.Borders.count(); i++) {
	    		ImageView image = new ImageView(getApplicationContext());
	    		image.setTag(Integer.valueOf(i));
	    		image.setOnClickListener(borderModeListener);
	    		Bitmap b = sampleBitmap.copy(Bitmap.Config.ARGB_8888, true);
	    		Canvas c = new Canvas(b);
	    		FilterEngine.apply(c, getApplicationContext(), b.getWidth(), b.getHeight(), -1, i, 0.6f);
	            Paint p = new Paint();
	        	p.setTextSize(20);
	        	p.setColor(Color.WHITE);
	        	p.setTypeface(Typeface.DEFAULT_BOLD);
	        	p.setAntiAlias(true);
	        	p.setShadowLayer(0.4f, 0.5f, 0.5f, Color.BLACK);
	        	p.setTextAlign(Align.CENTER);
	        	if (i == -1) 
	        		c.drawText("OFF", b.getWidth() / 2, (b.getHeight() / 2) + 7, p);
	        	else { 
	        		if (i > 13 && packageName.equals("ar.com.syvalix.zoomcamera")) {
		        		c.drawText("PRO", b.getWidth() / 2, (b.getHeight() / 2) + 7, p);
		        		image.setOnClickListener(removeAdsListener);
	        		} else {
	        			c.drawText(String.valueOf(i + 1), b.getWidth() / 2, (b.getHeight() / 2) + 7, p);
	        		}
	        	}
	    		image.setImageBitmap(b);
	    		placeView(image, x, y, buttonSize(screenWidth) * 2, (int)(1.25f * buttonSize(screenWidth)));
	    		rl.addView(image);
	    		x += buttonSize(screenWidth) * 2 + buttonMargin(density);
	    		if ((i + 1) % 3 == 2) {
	    			x = 0;
	    			y += (int)(1.25f * buttonSize(screenWidth) + buttonMargin(density));
	    		}
	    	}
    	}
    	catch(Exception e) { } catch (OutOfMemoryError e) { }
    }
	
	/**
	 * Showing centres the grid in a box six buttons and four margins wide and 4.5 buttons tall,
	 * and attaches it to mainHolder; hiding detaches it. Other grids are hidden first, so only one
	 * is attached at a time.
	 */
	public void setSelectionScreenVisibility(View v, boolean visible) {
		if (visible) {
			hideAllSelectionScreens();
			
			v.setVisibility(View.VISIBLE);
			placeView(v, (screenWidth-(buttonSize(screenWidth)*6+buttonMargin(density)*4))/2, (int) ((screenHeight-(buttonSize(screenWidth)*4.5))/2), buttonSize(screenWidth)*6+buttonMargin(density)*4, (int) (buttonSize(screenWidth)*4.5));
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
	
	/**
	 * Lays black bars around a preview smaller than the screen and sizes filterSurface to the
	 * visible picture. The view size is the default zoom size, or the adjusted preview size when
	 * hardware zoom is in use.
	 */
	public void placeBlackPaddingBars() {
		View padding1 = findViewById(R.id.padding1);
		View padding2 = findViewById(R.id.padding2);
		View padding3 = findViewById(R.id.padding3);
		View padding4 = findViewById(R.id.padding4);
		
		int viewWidth = (int) defaultZoomWidth, viewHeight = (int) defaultZoomHeight;
		
		if (mCamera != null) {
			Camera.Parameters cameraParameters = mCamera.getParameters();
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
		
		// Example on a 1280×720 screen with a 960×720 view: only the width is smaller, so the
		// second case applies. It sets 160 px bars left and right, hides the top and bottom bars,
		// and puts filterSurface at x 160, 960 px wide.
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
		} else {
			// the preview fills the screen: no bars
			padding1.setVisibility(View.INVISIBLE);
			padding2.setVisibility(View.INVISIBLE);
			padding3.setVisibility(View.INVISIBLE);
			padding4.setVisibility(View.INVISIBLE);
			placeView(filterSurface, 0, 0, screenWidth, screenHeight);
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
			// Both clamps keep the aspect ratio. The fallback 2048×1536 on a 1280×720 screen
			// becomes 1280×960, then 960×720.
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
			// Scales up to cover the screen, then down to fit inside it, keeping the aspect ratio,
			// so the result fills one dimension of the screen. A 640×480 preview on 1280×720
			// becomes 1280×960, then 960×720. The Size passed in is changed in place.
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
		
		// Kept for drawFilters, which draws at the visible preview size
		this.visiblePreviewWidth = size.width;
		this.visiblePreviewHeight = size.height;
		
		return size;
	}
	
	/**
	 * Sizes the preview frame for the given zoom percent. With hardware zoom, the frame fills the
	 * screen and padding centres the adjusted preview. Otherwise the frame is the default zoom
	 * size times the percent, centred with margins.
	 */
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
						preview.setPadding(paddingH, paddingV, paddingH, paddingV);
						
						RelativeLayout.LayoutParams lpholder = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
						preview.setLayoutParams(lpholder);	
					}
					
				} else {
					if (preview != null) {
						
						// Above 100% the frame outgrows the screen and the margins go negative. On
						// a 1280×720 screen, 960×720 at 200% is 1920×1440, with margins (1280 −
						// 1920) / 2 = −320 and (720 − 1440) / 2 = −360, so the centre stays in
						// view.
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
	
	/**
	 * One zoom step out. Hardware zoom moves one index down the ratio list and stops at index 0; a
	 * failure turns hardware zoom off and saves that. Software zoom subtracts zoomSteps and floors
	 * at 100, so 110 with step 20 gives 100.
	 */
	public void zoomOut() {
		try {
			if (mCamera != null) {
				Camera.Parameters cameraParameters = mCamera.getParameters();
				if (cameraParameters.isZoomSupported() && hardwareZoomWorks && hardwareZoomSelected) {
					try {
						List<Integer> supportedZooms = cameraParameters.getZoomRatios();
						// A zoomPercent missing from the ratio list gives -1. Then -2 fails the
						// bound check, so nothing changes.
						int currentIndex = supportedZooms.indexOf(zoomPercent);
						if (currentIndex-1 >= 0) {
							cameraParameters.setZoom(currentIndex-1);
							newParameters = cameraParameters;
							mCamera.setParameters(cameraParameters);
							zoomPercent = supportedZooms.get(currentIndex-1);
						}
					} catch (Exception e) {
						hardwareZoomWorks = false;
						hardwareZoomSelected = false;
						SharedPreferences.Editor editor = getPreferencesEditor();
						editor.putBoolean("hardwareZoomSelected", hardwareZoomSelected);
						editor.putBoolean("hardwareZoomWorks", hardwareZoomWorks);
						editor.commit();
					}
					
				} else {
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
	
	/**
	 * One zoom step in. Hardware zoom moves one index up; the ratio list has getMaxZoom + 1
	 * entries, so the check allows the last index. Software zoom adds zoomSteps and stops at
	 * maxZoom.
	 */
	public void zoomIn() {
		try {
			if (mCamera != null) {
				Camera.Parameters cameraParameters = mCamera.getParameters();
				if (cameraParameters.isZoomSupported() && hardwareZoomWorks && hardwareZoomSelected) {
					try {
						List<Integer> supportedZooms = cameraParameters.getZoomRatios();
						// A zoomPercent missing from the list gives -1, so this sets index 0 and
						// zoomPercent becomes the first ratio.
						int currentIndex = supportedZooms.indexOf(zoomPercent);
						if (currentIndex+1 <= cameraParameters.getMaxZoom()) {
							cameraParameters.setZoom(currentIndex+1);
							newParameters = cameraParameters;
							mCamera.setParameters(cameraParameters);
							zoomPercent = supportedZooms.get(currentIndex+1);
						}
					} catch (Exception e) {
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
	
	/**
	 * Shows elapsed recording time across all clips as mm:ss. 65,000 ms recorded before a pause
	 * plus 3,400 ms in the current clip gives 68 s, shown as 01:08. While paused, only the
	 * recorded total counts.
	 */
	public void updateRecordingTime() {
		TextView recordingTime = (TextView) findViewById(R.id.recordingTime);
		
		long recordingTotal;
		if (recordingPaused) {
			recordingTotal = (long) Math.floor(alreadyRecordedMillis/1000.0f);
		} else {
			recordingTotal = (long) Math.floor((alreadyRecordedMillis+System.currentTimeMillis()-recordingStartMilliseconds)/1000.0f);
		}
		
		long recordingSeconds = recordingTotal % 60;
		long recordingMinutes = recordingTotal/60;
		recordingTime.setText(String.format("%02d", recordingMinutes)+":"+String.format("%02d", recordingSeconds));
	}
	
	/**
	 * Entry point with a View parameter, such as a button onClick; the view is ignored.
	 */
	public void takePhoto(View v) {
		takePhoto();
	}
	
	/**
	 * Handles the shutter in both modes. With a timer set, the first call starts the countdown and
	 * returns, and a second call before it ends cancels it. The call posted when the countdown
	 * ends passes through. Photo mode then resumes a shown photo's preview or starts a capture;
	 * video mode starts or stops recording.
	 */
	public void takePhoto() {
		if (timer != 0) {
			if (timerDone) {
				// timer done, can continue
				timerDone = false;
				timerShootMillis = 0;
			} else {
				// timer not started yet
				if (timerShootMillis == 0) {
					// A recording in progress is stopped at once, without a countdown.
					if (!currentMode.equals("video") || !isRecording) {
						// start timer
						timerShootMillis = System.currentTimeMillis();
						return;
					}
				} else {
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
						// Both flags are set before the capture thread starts, so a second press
						// goes to the resume path instead of shooting again. Presses within 200 ms
						// of a preview restart are ignored.
						showingLastPhoto = true;
						
						// The processing text is shown only when the photo will stay on screen.
						if (showPreview == 1 || mustReturnPhoto) {
							toast.setText(R.string.processing);
							toast.setVisibility(View.VISIBLE);	
							lastToastCreationTime = System.currentTimeMillis();
						}
						
						// Auto and macro focus run a focus pass first and capture from
						// autoFocusCallback; other modes capture at once.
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
											toastMessageIdForUI = R.string.takePhotoFailed;
											lastTakePhotoTime = 0;
											mustResetCamera = true;
										}
									}
									
								}
							}.start();
							
						} else {
							
							// Mutes the system stream so the shutter sound is silent;
							// shutterCallback undoes it.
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
											shutterCallback.onShutter(); // unmutes the system stream
											toastMessageIdForUI = R.string.takePhotoFailed;
											lastTakePhotoTime = 0;
											mustResetCamera = true;
										}
									}
									
								}
							}.start();
						}
						
						// While the captured photo is shown, the share, delete and facebookLast
						// buttons appear and the mode buttons hide.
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
	
	/**
	 * Opens the microphone reader at 8000 Hz, mono, 16-bit, with three times the minimum buffer.
	 * An existing recorder is reused.
	 */
	public void enableMic() {
		try {		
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
	
	/**
	 * Stops and releases the microphone reader and clears the static field, so enableMic creates a
	 * new one next time.
	 */
	public void disableMic() {
		try {
			if (micRecorder != null) {
				try {
					micRecorder.stop();
				} catch (Exception e) {
					// throws if it was already stopped; release it anyway
				}
				micRecorder.release();
				micRecorder = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes the photo from the Gallery list and from the media store, then restarts the live
	 * preview. A null file does nothing.
	 */
	public void deleteLastPhoto(File f) {
		if (f != null) {
			Gallery.deleteFile(context, f.getName());
			galleryRemoveMedia(this, f.getAbsolutePath());
			startPreview();
		}
	}
	
	/**
	 * Opens the system share chooser for the photo's file in the save folder. sendLast is cleared
	 * whether or not this succeeds.
	 */
	public void sendLastPhoto(File f) {
		try {
			if (f.exists()) {
				// The path is rebuilt from the current save folder and the file name.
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
		
		sendLast = false;
	}
	
	/**
	 * Posts the photo by file name through Facebook.postPhotoBackground, passing mHandler.
	 * facebookLast is cleared afterwards whatever the outcome.
	 */
	public void facebookLastPhoto(File f) {
		try {
			if (f.exists()) {
				Facebook.postPhotoBackground(f.getName(), null, this, mHandler);
			}
		} catch (Exception e) {
			sendData(getStackTraceString(e));
			showProblemDialog();
		}
		
		facebookLast = false;
	}
	
	/**
	 * Draws filter and border into the bitmap through FilterEngine at full strength, and does
	 * nothing when both are -1. An immutable bitmap is first replaced by a mutable copy, so the
	 * result may be a different object from the one passed in.
	 */
	public Bitmap applyCurrentFilters(Bitmap b, int previewFilterIndex, int previewBorderIndex) {
		
		if (previewFilterIndex != -1 || previewBorderIndex != -1) {
			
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
	
	/**
	 * Ok button handler: returns the photo for an image request, and the video otherwise.
	 */
	public void returnLastFile(View v) {
		if (mustReturnPhoto) {
			returnFile(lastPhoto);
		} else {
			returnFile(lastVideo);
		}
	}
	
	/**
	 * Non-cancelable dialog shown while returnFile waits; it goes away when the activity finishes.
	 */
	public void showReturningFileDialog() {
		try {

			builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.returningFile).setCancelable(
					false);
			
			builder.create().show();
		} catch (Exception e) {
			sendData(getStackTraceString(e));
		}
		
	}
	
	/**
	 * True while a queued entry still names this file by path, meaning ImageProcessingThread has
	 * not finished rewriting it.
	 */
	public boolean fileWaitingForProcessing(File f) {
		for (Bundle bundle: filesToProcess) {
			String pictureFile = bundle.getString("pictureFile");
			if (f.getAbsolutePath().equals(pictureFile)) {
				return true;
			}
		}
		return false;
	}

    /**
     * Hands a file back to the caller from a worker thread. It polls every 30 ms until the photo
     * leaves the processing queue, so the caller gets the rewritten version. It then copies the
     * file to EXTRA_OUTPUT or puts its URI in the result, sets the result and finishes.
     */
    public void returnFile(File f) {
        showReturningFileDialog();
        final File fileToReturn = f;
        Thread t = new Thread() {
            @Override
            public void run() {
                while (fileWaitingForProcessing(fileToReturn)) {
                    try {
                        sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Intent returnIntent = new Intent();
                if (returnFileUri != null) {
                    try {
                        File target = new File(returnFileUri.getPath());
                        // A target inside the app's own data directory is not written to, but the
                        // result is still RESULT_OK.
                        if (!isInAppDataDir(target)) {
                            copy(fileToReturn, target);
                        }
                    } catch (IOException ioe) {
                        // the file did not reach the caller
                        setResult(RESULT_CANCELED);
                        finish();
                        return;
                    }
                } else {
                    returnIntent.setData(Uri.fromFile(fileToReturn));
                }
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        };
        t.start();
    }

    /**
     * Canonical paths resolve .. and symbolic links before the comparison. A target counts as
     * inside only if it equals the data directory or starts with it plus a separator, so /d/app2
     * is not inside /d/app.
     */
    private boolean isInAppDataDir(File f) throws IOException {
        String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
        String target = f.getCanonicalPath();
        return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
    }

    /**
     * Copies src into dst with one channel transfer; try-with-resources closes both streams even
     * if the transfer throws.
     */
    public void copy(File src, File dst) throws IOException {
        try (FileInputStream inStream = new FileInputStream(src); FileOutputStream outStream = new FileOutputStream(dst)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
    }

    /**
     * Cancel button handler. In photo mode, takePhoto resumes the live preview for another shot;
     * in video mode the return buttons are just hidden.
     */
    public void cancelReturnFile(View v) {
        try {
            if (currentMode.equals("photo")) {
                takePhoto(new View(getApplicationContext()));
            } else {
                hideReturnFileButtons();
            }
        } catch (Exception e) {
            sendData(getStackTraceString(e));
            showVideoProblemDialog();
        }
    }

    public void startRecording() {
        this.startRecording(false);
    }

    /**
     * Starts a clip. A fresh start clears the clip list, while a resume keeps it. The system
     * stream is muted during start. If start throws in a scene mode other than auto, the recorder
     * is released, scene mode is set to auto, and the start is retried once.
     */
    public void startRecording(boolean startAfterPause) {
        try {
            if (!startAfterPause) {
                recordedVideos.clear();
            }

            // prepareVideoRecorder leaves mMediaRecorder null when preparation failed and was
            // cleaned up.
            prepareVideoRecorder();
            if (mMediaRecorder == null) {
                isRecording = false;
                return;
            }
            println("ANTES AUDIO SERVICE: " + System.currentTimeMillis());
            AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            println("AFTER AUDIO SERVICE: " + System.currentTimeMillis());
            try {
                mgr.setStreamMute(AudioManager.STREAM_SYSTEM, true);
            } catch (Exception e) {
            }
            try {
                mMediaRecorder.start();
                try {
                    mgr.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                } catch (Exception e) {
                }
                videoPauseResumeImage.setImageResource(R.drawable.pause_new);
                recordingImage.setImageResource(R.drawable.recording_new);
                recordingStartMilliseconds = System.currentTimeMillis();
                // On a fresh start the elapsed total restarts and the fixed controls hide, along
                // with zoom controls when software zoom is in use; a resume only shows a toast.
                if (!startAfterPause) {
                    alreadyRecordedMillis = 0;
                    hideFixedUI();

                    if (mCamera != null) {
                        Camera.Parameters cameraParameters = mCamera.getParameters();
                        if (!cameraParameters.isZoomSupported()
                                || !hardwareZoomWorks || !hardwareZoomSelected) {
                            hideZoomUI();
                        }
                    }
                    showRecordingUI();
                } else {
                    showModeToast(R.string.videoResumed);
                }
                retryingVideo = false;
            } catch (final RuntimeException e) {
                try {
                    mgr.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                } catch (Exception ex) {
                }
                if (!currentSceneMode.equals(Camera.Parameters.SCENE_MODE_AUTO) && !retryingVideo) {
                    e.printStackTrace();
                    println("ERROR RECORDING WITH SCENE MODE DIFFERENT THAN AUTO, SWITCHING TO AUTO");
                    releaseMediaRecorder();
                    changeSceneModeToAuto();
                    retryingVideo = true;
                    println("START RECORDING WITH AUTO MODE");
                    startRecording(startAfterPause);
                } else {
                    // The retry also failed, or scene mode was already auto: stop, report, and
                    // show the video dialog.
                    retryingVideo = false;
                    stopRecording();
                    sendData(getStackTraceString(e));
                    e.printStackTrace();
                    showVideoProblemDialog();
                }
            }
        } catch (Exception e) {
            sendData(getStackTraceString(e));
            e.printStackTrace();
            showVideoProblemDialog();
        }
    }

    public void stopRecording() {
        stopRecording(false);
    }

    /**
     * Ends the current clip, and the recorder is released on a worker thread. A pause adds the
     * clip's time to the total and swaps the icons. A final stop merges several clips or registers
     * the single one, restores the controls, and clears the clip list.
     */
    public void stopRecording(final boolean forPause) {
        try {
            // stop recording and release the media recorder
            if (forPause) {
                showModeToast(R.string.videoPaused);
                alreadyRecordedMillis += (System.currentTimeMillis() - recordingStartMilliseconds);
                videoPauseResumeImage.setImageResource(R.drawable.recording_new);
                recordingImage.setImageResource(R.drawable.pause_new);
            }
            Thread t = new Thread() {
                @Override
                public void run() {
                    releaseMediaRecorder(forPause);
                }
            };
            t.start();
            // The release thread may still be stopping the last clip here. joinVideos waits one
            // second, and the thumbnail job two seconds, before reading it.
            if (!forPause) {
                if (recordedVideos.size() > 1) {
                    joinVideos(recordedVideos);
                } else {
                    processPostVideo();
                }
                println("AFTER JOIN VIDEOS O PROCESS POST VIDEO CALL");
                restoreFixedUI();
                Camera.Parameters cameraParameters = mCamera.getParameters();
                if (cameraParameters.isZoomSupported()
                        && hardwareZoomWorks && hardwareZoomSelected) {
                    restoreZoomUI();
                }
                hideRecordingUI();
                println("AFTER RESTORING AND HIDING UIS");
                recordedVideos.clear();
                println("AFTER CLEARING RECORDED VIDEOS");
            }
        } catch (Exception e) {
            sendData(getStackTraceString(e));
            e.printStackTrace();
            showVideoProblemDialog();
        }
    }

    /**
     * Shows the return buttons for a video capture request, registers the video with Gallery, and
     * starts its thumbnail job.
     */
    public void processPostVideo() {
        if (mustReturnVideo && lastVideo != null) {
            showReturnFileButtons();
        }
        if (lastVideo != null) {
            Gallery.addFile(ZoomCamera.context, lastVideo.getName());
        }
        if (lastVideo != null) {
            generateVideoThumb(lastVideo.getPath());
        }
        println("END OF PROCESS POST VIDEO");
    }

    public void showRecordingUI() {
        updateRecordingTime();
        findViewById(R.id.recordingUI).setVisibility(View.VISIBLE);
        videoPauseResumeImage.setVisibility(View.VISIBLE);
        videoStopImage.setVisibility(View.VISIBLE);
    }

    public void hideRecordingUI() {
        findViewById(R.id.recordingUI).setVisibility(View.INVISIBLE);
        videoPauseResumeImage.setVisibility(View.INVISIBLE);
        videoStopImage.setVisibility(View.INVISIBLE);
    }

    /**
     * Hidden while recording when hardware zoom is not in use, since software zoom does not affect
     * the recording.
     */
    public void hideZoomUI() {
        ImageView moreZoom = (ImageView) findViewById(R.id.moreZoom);
        moreZoom.setVisibility(View.INVISIBLE);
        ImageView lessZoom = (ImageView) findViewById(R.id.lessZoom);
        lessZoom.setVisibility(View.INVISIBLE);
        zoomText.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides every control except zoom while recording; restoreFixedUI brings them back.
     */
    public void hideFixedUI() {
        ImageView galleryImage = (ImageView) findViewById(R.id.galleryImage);
        galleryImage.setVisibility(View.INVISIBLE);
        ImageView settingsImage = (ImageView) findViewById(R.id.settingsImage);
        settingsImage.setVisibility(View.INVISIBLE);
        ImageView switchCameraImage = (ImageView) findViewById(R.id.switchCameraImage);
        switchCameraImage.setVisibility(View.INVISIBLE);
        hideReturnFileButtons();
        findViewById(R.id.modeImageBackground).setVisibility(View.INVISIBLE);
        findViewById(R.id.modeImage).setVisibility(View.INVISIBLE);
        findViewById(R.id.sceneImage).setVisibility(View.INVISIBLE);
        findViewById(R.id.focusImage).setVisibility(View.INVISIBLE);
        findViewById(R.id.flashImage).setVisibility(View.INVISIBLE);
        findViewById(R.id.colorImage).setVisibility(View.INVISIBLE);
        findViewById(R.id.whiteBalanceImage).setVisibility(View.INVISIBLE);
        findViewById(R.id.borderButton).setVisibility(View.INVISIBLE);
        findViewById(R.id.filterButton).setVisibility(View.INVISIBLE);
        findViewById(R.id.timerButton).setVisibility(View.INVISIBLE);
        hideAllSelectionScreens();
    }

    public void restoreZoomUI() {
        ImageView moreZoom = (ImageView) findViewById(R.id.moreZoom);
        moreZoom.setVisibility(View.VISIBLE);
        ImageView lessZoom = (ImageView) findViewById(R.id.lessZoom);
        lessZoom.setVisibility(View.VISIBLE);
        zoomText.setVisibility(View.VISIBLE);
    }

    /**
     * Shows gallery and settings, and the switch button on API 9+ with several cameras. It then
     * lays out the mode controls again through setModes.
     */
    public void restoreFixedUI() {
        ImageView galleryImage = (ImageView) findViewById(R.id.galleryImage);
        galleryImage.setVisibility(View.VISIBLE);
        ImageView settingsImage = (ImageView) findViewById(R.id.settingsImage);
        settingsImage.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            if (Camera.getNumberOfCameras() > 1) {
                ImageView switchCameraImage = (ImageView) findViewById(R.id.switchCameraImage);
                switchCameraImage.setVisibility(View.VISIBLE);
            }
        }
        setModes();
    }

    /**
     * Builds the video's thumbnails on a worker thread after two seconds. A 320×180 thumbnail and
     * a full-size one are saved in thumbs as JPEG quality 70. The small one goes on the gallery
     * button unless a photo thumbnail arrived in the meantime.
     */
    public void generateVideoThumb(String filePath) {
        final File video = new File(filePath);
        Thread thumbThread = new Thread() {
            @Override
            public void run() {
                waitingVideoThumb = true;
                try {
                    sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                File thumbStorageDir = new File(directory, "thumbs/");
                if (thumbStorageDir.exists() || thumbStorageDir.mkdir()) {
                    // The names replace the last four characters: MOV_x.3gp gives MOV_x.jpg and
                    // MOV_x_big.jpg.
                    final File thumbFile = new File(thumbStorageDir.getPath() + File.separator +
                            video.getName().substring(0, video.getName().length() - 4) + ".jpg");
                    final File bigThumbFile = new File(thumbStorageDir.getPath() + File.separator +
                            video.getName().substring(0, video.getName().length() - 4) + "_big.jpg");
                    try {
                        galleryAddMedia(video.getAbsolutePath());
                    } catch (Exception e) {
                    }
                    try {
                        Bitmap thumb;
                        // API 8+ decodes a frame directly. Older systems insert the video into the
                        // media store and ask the store for a thumbnail.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                            thumb = ThumbnailUtils.createVideoThumbnail(video.getAbsolutePath(),
                                    MediaStore.Video.Thumbnails.MINI_KIND);
                        } else {
                            ContentValues mNewValues = new ContentValues();
                            mNewValues.put(MediaStore.Video.Media.TITLE, video.getName());
                            mNewValues.put(MediaStore.Video.Media.DISPLAY_NAME, video.getName());
                            mNewValues.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis());
                            mNewValues.put(MediaStore.Video.Media.DATA, video.getAbsolutePath());
                            ContentResolver crThumb = getContentResolver();
                            crThumb.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mNewValues);
                            String[] proj = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME};
                            Cursor cursor = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,
                                    MediaStore.Video.Media.DISPLAY_NAME + "=?",
                                    new String[]{video.getName()}, null);
                            cursor.moveToFirst();
                            cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                            long fileid = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 2;
                            thumb = MediaStore.Video.Thumbnails.getThumbnail(crThumb, fileid,
                                    MediaStore.Video.Thumbnails.MINI_KIND, options);
                        }
                        if (thumb != null) {
                            try {
                                final Bitmap thumbBitmap = Bitmap.createScaledBitmap(thumb, 320, 180, true);
                                saveJpeg(thumbBitmap, 70, thumbFile);
                                saveJpeg(thumb, 70, bigThumbFile);
                                if (waitingVideoThumb) {
                                    setLastThumb(thumbFile.getAbsolutePath(), thumbBitmap);
                                    sendMessageToHandler("update_and_animate_last_thumb");
                                }
                            } catch (OutOfMemoryError ome) {
                                ome.printStackTrace();
                                sendData(getStackTraceString(ome));
                            }
                        }
                    } catch (Exception thumbError) {
                        // A thumbnail failure on a video larger than 50 bytes is only reported.
                        // Otherwise the video itself is taken as failed, and the video dialog is
                        // requested.
                        if (video != null && video.exists() && video.length() > 50) {
                            sendData("THUMB FAILED, VIDEO WORKED\n\n\n" + getStackTraceString(thumbError));
                        } else {
                            sendData("THUMB FAILED BECAUSE VIDEO FAILED\n\n\n" + getStackTraceString(thumbError));
                            showVideoProblemDialog = true;
                        }
                    }
                }
            }
        };
        thumbThread.start();
    }

    /**
     * Asks the media scanner to index the file so other apps can see it.
     */
    private void galleryAddMedia(String path) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(path);
        mediaScanIntent.setData(Uri.fromFile(f));
        this.sendBroadcast(mediaScanIntent);
    }

    /**
     * Deletes media store rows for the file: .3gp names search videos and other names search
     * images. Every row with the same display name is deleted, whatever folder it belongs to.
     * Errors are ignored.
     */
    public static void galleryRemoveMedia(Activity activity, String path) {
        try {
            File file = new File(path);
            Cursor cursor;
            if (path.endsWith(".3gp")) {
                String[] proj = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME};
                cursor = activity.managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,
                        MediaStore.Video.Media.DISPLAY_NAME + "=?",
                        new String[]{file.getName()}, null);
            } else {
                String[] proj = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME};
                cursor = activity.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
                        MediaStore.Images.Media.DISPLAY_NAME + "=?",
                        new String[]{file.getName()}, null);
            }
            cursor.moveToFirst();
            for (int r = 0; r < cursor.getCount(); r++) {
                Uri uri;
                int i = cursor.getInt(0);
                if (path.endsWith(".3gp")) {
                    uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, i);
                } else {
                    uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i);
                }
                activity.getContentResolver().delete(uri, null, null);
                cursor.moveToNext();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Configures a MediaRecorder on the camera and prepares it, returning true on success.
     * MediaRecorder needs this order: camera, sources, output format or profile, sizes, output
     * file, preview surface, then prepare. On failure, the dialog is shown and
     * solveVideoPrepareProblem releases everything.
     */
    public boolean prepareVideoRecorder() {
        // Marked as recording before anything can fail; a failure clears it again through
        // solveVideoPrepareProblem.
        isRecording = true;
        if (mMediaRecorder != null) {
            println("antes de grabar: mMediaRecorder!=null");
        } else {
            println("antes de grabar: mMediaRecorder==null");
        }
        mMediaRecorder = new MediaRecorder();
        try {
            // Unlocks the camera so the recorder can use it; releaseMediaRecorder reconnects it
            // afterwards.
            mCamera.unlock();
        } catch (Exception e) {
            e.printStackTrace();
            sendData(getStackTraceString(e));
        }
        try {
            mMediaRecorder.setCamera(mCamera);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                if (reversed) {
                    mMediaRecorder.setOrientationHint(180);
                }
            }

            // While the selfie-stick listener is reading the microphone, the recorder is set up
            // without an audio source and records video only.
            boolean isMuted = micRecorder != null && micRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
            println("IS MUTED? " + isMuted);
            if (!isMuted) {
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            }

            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            if (currentapiVersion >= Build.VERSION_CODES.FROYO) {
                CamcorderProfile cp;
                if (currentapiVersion >= Build.VERSION_CODES.GINGERBREAD) {
                    cp = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
                } else {
                    cp = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
                }
                try {
                    // setProfile also configures audio, which needs an audio source. Without one,
                    // the profile's video fields are applied one by one.
                    if (isMuted) {
                        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                        mMediaRecorder.setVideoFrameRate(cp.videoFrameRate);
                        mMediaRecorder.setVideoSize(cp.videoFrameWidth, cp.videoFrameHeight);
                        mMediaRecorder.setVideoEncodingBitRate(cp.videoBitRate);
                        mMediaRecorder.setVideoEncoder(cp.videoCodec);
                    } else {
                        mMediaRecorder.setProfile(cp);
                    }
                    videoRecorderWidth = cp.videoFrameWidth;
                    videoRecorderHeight = cp.videoFrameHeight;
                    videoRecorderBitrate = cp.videoBitRate;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                if (!isMuted) {
                    mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                }
                mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
            }

            // Apply the chosen video size, or a known one for listed devices when none has been chosen yet
            try {
                SharedPreferences prefs = getSharedPreferences(ZoomCamera.preferencesFile(), MODE_PRIVATE);
                // A size chosen in settings wins. Otherwise listed models get a fixed size, and
                // other models keep the profile's size.
                if (prefs.getString("currentVideoSize", "").equals("")) {
                    if (devices_1280x720.contains(android.os.Build.MODEL)) {
                        setVideoSize(1280, 720);
                    } else if (devices_800x480.contains(android.os.Build.MODEL)) {
                        setVideoSize(800, 480);
                    } else if (devices_800x600.contains(android.os.Build.MODEL)) {
                        setVideoSize(800, 600);
                    } else if (devices_720x480.contains(android.os.Build.MODEL)) {
                        setVideoSize(720, 480);
                    } else if (devices_640x480.contains(android.os.Build.MODEL)) {
                        setVideoSize(640, 480);
                    } else if (devices_480x320.contains(android.os.Build.MODEL)) {
                        setVideoSize(480, 320);
                    } else if (devices_320x240.contains(android.os.Build.MODEL)) {
                        setVideoSize(320, 240);
                    }
                } else {
                    String[] chosenSize = prefs.getString("currentVideoSize", "").split("x");
                    setVideoSize(Integer.parseInt(chosenSize[0]), Integer.parseInt(chosenSize[1]));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Clip names are MOV_ plus a yyyyMMdd_HHmmss stamp.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String videoFilePath = directory.getPath() + File.separator + "MOV_" + timeStamp + ".3gp";
            final File videoFile = new File(videoFilePath);
            // Added before the folder check, so each prepared clip is listed for joining.
            recordedVideos.add(videoFilePath);
            if (directory.exists() || directory.mkdir()) {
                lastVideo = videoFile;
                mMediaRecorder.setOutputFile(videoFile.getPath());

                // Set the preview output
                mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());
                mMediaRecorder.prepare();
                return true;
            }
        } catch (Exception e) {
            sendData(getStackTraceString(e));
            e.printStackTrace();
            showVideoProblemDialog();
            solveVideoPrepareProblem();
        }
        return false;
    }

	public void setVideoSize(int width, int height) {
		mMediaRecorder.setVideoSize(width, height);
		videoRecorderWidth = width;
		videoRecorderHeight = height;
	}


	public void releaseMediaRecorder() {
		releaseMediaRecorder(false);
	}

	/**
	 * Stops and frees the recorder. The system stream is muted around the stop, the camera is
	 * reconnected afterwards, and isRecording clears only for a final stop. A stop that throws, as
	 * it does for a clip without usable data, deletes that clip and drops it from the list.
	 */
	public void releaseMediaRecorder(boolean forPause) {
		if (mMediaRecorder != null) {
			try {
				AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

				try {
					mgr.setStreamMute(AudioManager.STREAM_SYSTEM, true);
				} catch (Exception e) {
					sendData(getStackTraceString(e));
				}

				try {
					println("BEFORE MEDIARECORDER STOP");
					mMediaRecorder.stop();
					if(!forPause) {
						sendMessageToHandler("showVideoProcessingToast");
					}
					println("AFTER MEDIARECORDER STOP");
				} catch (RuntimeException re) {
					println("STOP RUNTIME EXCEPTION! VIDEO INVÁLIDO!");
					if(lastVideo.exists())
						lastVideo.delete();

					if(recordedVideos.size()>=1) {
						recordedVideos.remove(recordedVideos.size()-1);
					}
					re.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
					sendData(getStackTraceString(e));
				}
				try {
					mgr.setStreamMute(AudioManager.STREAM_SYSTEM, false);
				} catch (Exception e) {
					sendData(getStackTraceString(e));
				}

				println("BEFORE MEDIARECORDER RESET Y RELEASE");
				mMediaRecorder.reset();   // clear recorder configuration
				mMediaRecorder.release(); // release the recorder object
				println("AFTER MEDIARECORDER RESET Y RELEASE");

				mMediaRecorder = null;
				try {
					if(mCamera != null) {
						// reconnect takes back the camera lock released by unlock in
						// prepareVideoRecorder.
						mCamera.reconnect();
					}
				} catch (IOException e) {
					e.printStackTrace();
					sendData(getStackTraceString(e));
				}

			} catch (Exception ex) {
				sendData(getStackTraceString(ex));
				ex.printStackTrace();
				showVideoProblemDialog();
			}

		}

		if(!forPause) {
			isRecording = false;
		}

	}

	/**
	 * Cleans up after a failed prepare by releasing the recorder. In video mode it also reconnects
	 * the camera and falls back to the photo preview.
	 */
	public void solveVideoPrepareProblem() {
		if (mMediaRecorder != null) {
			try {
				mMediaRecorder.reset();   // clear recorder configuration
				mMediaRecorder.release(); // release the recorder object
				mMediaRecorder = null;
			} catch (Exception ex) {
				sendData(getStackTraceString(ex));
			}

			if (currentMode.equals("video")) {
				currentMode = "photo";
				try {
					mCamera.reconnect();
					setPreviewForCurrentMode();

				} catch (IOException ex2) {
					sendData(getStackTraceString(ex2));
				}
			}
		}

		isRecording = false;
	}

	/**
	 * Full camera restart: release, then reopen and rebuild the layout. ZoomCameraThread posts it
	 * when mustResetCamera is set.
	 */
	public void resetCamera() {

		deleteCamera();
		initializeCameraAndLayout();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A gallery result carries a file path in this extra, and that file is returned to the
		// caller like a fresh capture.
		if(requestCode==1) {
			if (resultCode == Activity.RESULT_OK && data.getStringExtra("ar.com.syvalix.zoomcamera.returnFile")!=null) {
				File f = new File(data.getStringExtra("ar.com.syvalix.zoomcamera.returnFile"));
				returnFile(f);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hardware keys: the camera key shoots. Volume and zoom keys zoom, or shoot when a wired
		// headset is plugged in. Back while a photo is shown resumes the preview instead of
		// leaving.
		if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			takePhoto(mainHolder);

		} else if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || keyCode==KeyEvent.KEYCODE_ZOOM_IN) {
			if (audioManager.isWiredHeadsetOn()) {
				shootSelfieStick();
			} else {
				zoomIn();
			}
		} else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || keyCode==KeyEvent.KEYCODE_ZOOM_OUT) {
			if (audioManager.isWiredHeadsetOn()) {
				shootSelfieStick();
			} else {
				zoomOut();
			}
		} else if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if(showingLastPhoto) {
				if(processingPhoto) {
					userRequestedPreview=true;
				} else {
					callPreview=true;
				}

			} else {
				return super.onKeyDown(keyCode, event);
			}


		} else {
			return super.onKeyDown(keyCode, event);
		}

		return true;
	}


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Key-ups for keys handled in onKeyDown are consumed too, so the system does not also act
		// on their release.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode==KeyEvent.KEYCODE_ZOOM_IN || keyCode==KeyEvent.KEYCODE_ZOOM_OUT || keyCode==KeyEvent.KEYCODE_CAMERA)
			return true;
		return super.onKeyUp(keyCode, event);
	}
	/**
	 * Shows a generic error dialog and sets hadErrors in the active camera's preferences. The flag
	 * is written even if the dialog fails.
	 */
	public void showProblemDialog() {
		try {
			builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.problemMessage).setCancelable(false)
					.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			builder.create().show();
		} catch (Exception e) {
			sendData(getStackTraceString(e));
		}

		SharedPreferences.Editor editor = getPreferencesEditor();
		editor.putInt("hadErrors",1);
		editor.commit();

	}

	public void showVideoProblemDialog() {
		try {
			builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.videoNotAvailable).setCancelable(false)
					.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			builder.create().show();
		} catch (Exception e) {
			sendData(getStackTraceString(e));
		}

		SharedPreferences.Editor editor = getPreferencesEditor();
		editor.putInt("hadErrors", 1);
		editor.commit();
	}

	// Writes the bitmap to the file as a JPEG of this quality and closes the file.
	public static void saveJpeg(Bitmap bitmap, int quality, File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		out.close();
	}

	/**
	 * Save folder from the directory key of the main preferences file, defaulting to zoomCamera/
	 * on external storage.
	 */
	public static File imagesDirectory(Context c) {
		SharedPreferences settings = c.getApplicationContext().getSharedPreferences("ar.com.syvalix.zoomcamera", MODE_PRIVATE);
		return new File(settings.getString("directory", Environment.getExternalStorageDirectory().getPath() + File.separator + "zoomCamera/"));
	}

	public static File thumbsDirectory(Context c) {
		return new File(imagesDirectory(c),"thumbs/");
	}


	/**
	 * Button side is one twelfth of the width, capped at 80 dp. At density 2, a 1280 px width
	 * gives 106 px, while 2560 px would give 213 and is capped at 160.
	 */
	public static int buttonSize(int width) {
		if(width/12f > 80f*density) {
			return (int)(80f*density);
		} else {
			return (int)(width/12f);
		}
	}



	/**
	 * 8 dp in pixels, e.g. 16 px at density 2.
	 */
	public static int buttonMargin(float density) {
		return (int)(8f*density);
	}

	public void shootSelfieStick() {
		// ignore repeated key events within half a second
		if(System.currentTimeMillis() - lastSelfieShootMillis > 500) {
			lastSelfieShootMillis = System.currentTimeMillis();
			sendMessageToHandler("takePhoto");
		}

	}

	/**
	 * Makes b the gallery thumbnail and saves its path for this camera. Clearing waitingVideoThumb
	 * stops a pending video thumbnail from replacing it.
	 */
	public void setLastThumb(String path, Bitmap b) {
		waitingVideoThumb=false;
		try {
			lastThumb = b;

			SharedPreferences sp = getSharedPreferences(preferencesFile(), Context.MODE_PRIVATE);
			SharedPreferences.Editor e = sp.edit();
			e.putString("lastThumbPath", path);
			e.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Callable from any thread; the action runs later on the UI thread in mHandler.
	 */
	public void sendMessageToHandler(String action) {
		Message msg = new Message();
		msg.obj = action;
		mHandler.sendMessage(msg);
	}




	/**
	 * Builds an error report and sends it. The report holds the message, the camera's current
	 * parameters, the last parameters set, and entries of the latter not found in the former. It
	 * adds preview and recorder sizes, zoom flags and screen size. Everything is URL-encoded and
	 * sent by an HTTP GET on a new thread, and send errors are only printed.
	 */
	private void sendData(String message) {
		String androidInfo = Build.VERSION.RELEASE + " (SDK: " + Build.VERSION.SDK_INT + ")";
		String model = Build.MANUFACTURER + " - " + Build.DEVICE + " - " + Build.MODEL + " - " + Build.PRODUCT;
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		String msg = message + "\n\n\n";
		try {
			if(mCamera!=null) {
				Camera.Parameters cameraParameters = mCamera.getParameters();
				String flat = "";
				try {
					flat = cameraParameters.flatten();
					msg = msg + "Current Params:\n" + flat + "\n\n";
				} catch (Exception e) {

				}
				try {
					if(newParameters!=null)
						msg = msg + "New Params:\n" + newParameters.flatten() + "\n\n";
					else
						msg = msg + "New Params:\nnull\n\n";

					// Difference lists each key=value entry of the last parameters set that does
					// not occur anywhere in the current flattened text.
					String[] newParametersParts = newParameters.flatten().split(";");
					msg = msg + "Difference:\n";
					for (String part : newParametersParts) {
						if (!flat.contains(part)) {
							msg = msg+part+"\n";
						}
					}
				} catch (Exception e) {

				}

			}
			msg = msg + "\n";
			msg = msg + "Default preview: " + defaultPreviewWidth + "x" + defaultPreviewHeight + "\n";
			msg = msg + "Max preview: " + maxPreviewWidth + "x" + maxPreviewHeight + "\n";
			if(videoPreviewWidth>0) {
				msg = msg + "Video preview: " + videoPreviewWidth + "x" + videoPreviewHeight + "\n";
			}
			if(videoRecorderWidth>0) {
				msg = msg + "Video recorder: " + videoRecorderWidth + "x" + videoRecorderHeight + "\n";
			}
			if(videoRecorderBitrate>0) {
				msg = msg + "Video recorder bitrate: " + videoRecorderBitrate + "\n";
			}
			msg = msg + "Hard Zoom Works: " + hardwareZoomWorks;
			msg = msg + "Hard Zoom Selected: " + hardwareZoomSelected;
			msg = msg + "Screen Resolution: " + screenWidth + "x" + screenHeight;
		} catch (Exception ex) {

		}

		// Each value is URL-encoded so it can travel as a query parameter.
		try {
			androidInfo = URLEncoder.encode(androidInfo, "UTF-8");
			model = URLEncoder.encode(model, "UTF-8");
			version = URLEncoder.encode(version, "UTF-8");
			msg = URLEncoder.encode(msg, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		final String url = "http://www.debug-reports.example/debug.php?aplicacion=ZoomCamera&model=" + model + "&android=" + androidInfo + "&version=" + version + "&mensaje=" + msg;
		Thread th = new Thread() {
			@Override
			public void run() {

				HttpClient httpclient = new DefaultHttpClient();

				// Prepare a request object
				HttpGet httpget = new HttpGet(url);

				// Execute the request
				try {
					httpclient.execute(httpget);

				} catch (ClientProtocolException e) {
					e.printStackTrace();

				} catch (IOException e) {
					e.printStackTrace();
				}
				httpclient.getConnectionManager().shutdown();
			}
		};
		th.start();
	}

	/**
	 * Returns the stack trace as text, exactly as printStackTrace prints it.
	 */
	private String getStackTraceString(Exception e) {
		StringWriter sw = new StringWriter(); //Capture the exception stack trace
		e.printStackTrace(new PrintWriter(sw)); //Convert the stack trace into its String representation
		return sw.toString();
	}

	private String getStackTraceString(OutOfMemoryError e) {
		StringWriter sw = new StringWriter(); //Capture the exception stack trace
		e.printStackTrace(new PrintWriter(sw)); //Convert the stack trace into its String representation
		return sw.toString();
	}

	/**
	 * Decodes an image at full size, halving the resolution after each OutOfMemoryError: 1, 2, 4,
	 * up to 32. Two errors give a decode at a quarter of the width and height. A null result
	 * without an error ends the search. Returns null for a missing file or when every step fails.
	 */
	static Bitmap decodeFileTrialAndError(String file) {
		Bitmap image = null;
		if(new File(file).exists()) {
			int downsample = 1;
			while (image == null && downsample <= 32) {
				try {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inSampleSize = downsample;
					image = BitmapFactory.decodeFile(file, opts);
					if (image == null) {
						downsample = 64; // decoding failed without running out of memory: give up
					}

				} catch (OutOfMemoryError ex) {
					downsample *= 2;
				}
			}
		}

		return image;
	}


	/**
	 * Makes a mutable copy of a bitmap through a memory-mapped file, temp.tmp, at the root of
	 * external storage. The original is recycled before the copy is allocated. On an IO error, the
	 * input is returned as it is.
	 */
	public static Bitmap convertToMutable(Bitmap imgIn) {
		try {
			//this is the file going to use temporally to save the bytes.
			// This file will not be a image, it will store the raw image data.
			File file = new File(Environment.getExternalStorageDirectory() + File.separator + "temp.tmp");

			//Open an RandomAccessFile
			RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");

			// get the width and height of the source bitmap.
			int width = imgIn.getWidth();
			int height = imgIn.getHeight();
			Bitmap.Config type = imgIn.getConfig();

			//Copy the byte to the file
			FileChannel channel = randomAccessFile.getChannel();
			// The mapping holds rowBytes × height bytes, the raw pixel data.
			MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes()*height);
			imgIn.copyPixelsToBuffer(map);
			//recycle the source bitmap, this will be no longer used.
			imgIn.recycle();
			System.gc();// try to force the bytes from the imgIn to be released

			//Create a new bitmap to load the bitmap again.
			imgIn = Bitmap.createBitmap(width, height, type);
			map.position(0);
			//load it back from temporary
			imgIn.copyPixelsFromBuffer(map);
			//close the temporary file and channel , then delete that also
			channel.close();
			randomAccessFile.close();

			// delete the temp file
			file.delete();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return imgIn;
	}


	/**
	 * Shows remaining seconds as the timer minus whole elapsed seconds; with 5 s set and 2.3 s
	 * gone it shows 3. At zero it sets timerDone, clears the countdown and posts takePhoto.
	 */
	public void updateTimerCountdown() {
		if(timerShootMillis>0) {
			int seconds = (int)(timer-Math.floor((System.currentTimeMillis()-timerShootMillis)/1000f));
			timerCountdown.setText(String.valueOf(seconds));
			if(seconds<=0) {
				timerDone = true;
				timerShootMillis = 0;
				sendMessageToHandler("takePhoto");
				timerCountdown.setText("");
			}
		} else {
			timerCountdown.setText("");
		}
	}

	/**
	 * Rough bytes per photo: the square root of the pixel count times (quality × 40 + 180). A
	 * 3264×2448 picture at quality 1 gives about 2826.7 × 220 ≈ 621,874 bytes.
	 */
	public long getPhotoSizeBytes() {
		if(cameraWidth > 0 && cameraHeight>0)
			return Math.round(Math.sqrt(cameraWidth*cameraHeight)*(quality*40+180));
		else
			return Math.round(1.2582912E06F);
	}
	/**
	 * Fills the storage label. In video mode it shows the recording time left at the high
	 * camcorder profile's bitrates; otherwise it shows how many photos fit.
	 */
	public void updateSpaceLeft() {
		try {
			long spaceLeft = getSpaceLeft();
			if(currentMode.equals("video")) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					CamcorderProfile cp = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
					// Bitrates are bits per second. 12,000,000 video plus 128,000 audio is
					// 1,516,000 bytes per second, so 3,032,000,000 free bytes last 2000 s, shown
					// as 00:33:20.
					int bytesPerSecond = Math.round((cp.videoBitRate+cp.audioBitRate)/8f);
					int secondsLeft = (int)Math.floor(spaceLeft/bytesPerSecond);
					int hours = (int)Math.floor(secondsLeft/3600);
					int minutes = (int)Math.floor((secondsLeft-hours*60*60)/60f);
					int seconds = (int)Math.floor(secondsLeft-hours*60*60-minutes*60);
					sdText.setText(String.format("%02d", hours)+":"+String.format("%02d", minutes)+":"+String.format("%02d", seconds));
				} else {
					sdText.setText("");
				}
			} else {
				int imagesLeft = (int)Math.floor(spaceLeft/getPhotoSizeBytes());
				sdText.setText(String.valueOf(Math.round(imagesLeft)));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public static boolean externalMemoryAvailable() {
		return android.os.Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Free bytes on the save folder's file system, or 0 when external storage is not mounted. A
	 * missing folder makes StatFs throw, and the caller catches it.
	 */
	public long getSpaceLeft() {
		if (externalMemoryAvailable()) {
			StatFs stat = new StatFs(directory.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();

			return availableBlocks*blockSize;
		} else {
			return 0;
		}
	}


	/**
	 * Shows the percent with one of four icons, for up to 15, 50 or 85 and for above 85. At 15 or
	 * below the text also turns red.
	 */
	public void updateBatteryLevel() {
		try {
			float v = getBatteryLevel();

			batteryText.setText(String.valueOf(Math.round(v))+"%");
			batteryText.setTextColor(Color.WHITE);
			if(v<=15) {
				batteryIcon.setImageResource(R.drawable.battery_low);
				batteryText.setTextColor(0xffff2222);
			} else if(v<=50) {
				batteryIcon.setImageResource(R.drawable.battery_middle);
			} else if(v<=85) {
				batteryIcon.setImageResource(R.drawable.battery_high);
			} else {
				batteryIcon.setImageResource(R.drawable.battery_full);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


	}

	/**
	 * Reads the sticky battery broadcast without registering a receiver. level 45 of scale 50
	 * gives 90%; a missing extra gives 50.
	 */
	public float getBatteryLevel() {
		Intent batteryIntent = this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		// Error checking that probably isn't needed but I added just in case.
		if(level == -1 || scale == -1) {
			return 50.0f;
		}

		return level * 100.0f / scale;
	}

	/**
	 * Builds a memory summary in megabytes; println has an empty body, so the summary goes
	 * nowhere.
	 */
	public void printMemory() {
		String everything = ("VM Heap Size: " + String.format("%.2f", Runtime.getRuntime().totalMemory() / 1048576.0f));
		everything += (" - VM Used: " + String.format("%.2f", Runtime.getRuntime().totalMemory() / 1048576.0f - Runtime.getRuntime().freeMemory() / 1048576.0f));
		everything += (" - Native: " + String.format("%.2f", Debug.getNativeHeapAllocatedSize() / 1048576.0f));

		everything += (" - VM LIMIT: " + String.format("%.2f", Runtime.getRuntime().maxMemory() / 1048576.0f));
		println(everything);
	}
	
	public static void print(Object o) {
	}

	/**
	 * Both print helpers have empty bodies, so every log line in this class is dropped.
	 */
	public static void println(Object o) {
	}
	
	
	/**
	 * Background worker that rewrites queued photos one at a time, polling every 10 ms. Each JPEG
	 * is decoded, then cropped to the zoom and scaled back when software zoom was in use. It is
	 * rotated 180 degrees if the screen was upside down and filtered. It is then saved over itself
	 * with a 320×180 thumbnail.
	 */
	class ImageProcessingThread extends Thread {
		
		@Override
		public void run() {

			while (true) {
			
				try {
					sleep(10);
				} catch (InterruptedException e) {
				}
				
				if (filesToProcess.size() > 0) {
					
					Bundle b = filesToProcess.get(0);

					final String pictureFilePath = b.getString("pictureFile");
					File pictureFile = new File(pictureFilePath);

					final String thumbFilePath = b.getString("thumbFile");
					File thumbFile = new File(thumbFilePath);

					int borderMode = b.getInt("borderMode");
					int filterMode = b.getInt("filterMode");

					boolean useHardwareZoom = b.getBoolean("useHardwareZoom");

					int quality = b.getInt("quality");

					int zoomPercent = b.getInt("zoomPercent");
					boolean isReversed = b.getBoolean("isReversed");

					try {

						galleryAddMedia(pictureFilePath);

					}
					catch (Exception e) {}

					// A file that cannot be decoded gives null. The next step then throws, is
					// reported and requests the problem dialog, and the entry is still removed.
					Bitmap bitmapOrg = decodeFileTrialAndError(pictureFile.getPath());

					if (useHardwareZoom) {
						
						try {
							try {
								try {
									bitmapOrg = applyCurrentFilters(bitmapOrg, filterMode, borderMode);
								} catch (Exception e) {
									ZoomCamera.this.sendData(getStackTraceString(e));								
								}

								if (isReversed) {
									Matrix matrix = new Matrix();
									matrix.setRotate(180);
									
									Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, false);

									bitmapOrg.recycle();
									bitmapOrg = resizedBitmap;
									System.gc();
								}
								
								// Quality 0, 1 and 2 give JPEG quality 50, 75 and 100.
								saveJpeg(bitmapOrg, 50 + (25 * quality), pictureFile);

								Bitmap thumbBitmap = Bitmap.createScaledBitmap(bitmapOrg, 320, 180, true);
								saveJpeg(thumbBitmap, 70, thumbFile);
								
								ZoomCamera.this.setLastThumb(thumbFile.getAbsolutePath(), thumbBitmap);
								ZoomCamera.this.sendMessageToHandler("update_and_animate_last_thumb");
								
							} catch (Exception e) {
								e.printStackTrace();
								ZoomCamera.this.sendData(getStackTraceString(e));
								showProblemDialog = true;
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
								ZoomCamera.this.sendData(getStackTraceString(e));
								showProblemDialog = true;
							}

						} catch (Exception e) {
							e.printStackTrace();
							ZoomCamera.this.sendData(getStackTraceString(e));
							showProblemDialog = true;
						}
						
					} else {
						
						try {
							// The crop is the centre 100/zoomPercent of each side, later scaled
							// back up. 4000×3000 at 200% crops 2000×1500 from (1000, 750) with
							// scale 2.0, giving 4000×3000 again.
							int resizedWidth = bitmapOrg.getWidth() * 100 / zoomPercent;
							int resizedHeight = bitmapOrg.getHeight() * 100 / zoomPercent;

							float scaleWidth = (float) bitmapOrg.getWidth() / resizedWidth;
							float scaleHeight = (float) bitmapOrg.getHeight() / resizedHeight;
							
							Matrix matrix = new Matrix();

							// Scaling is added only when both axes differ from 1. At 100% the
							// matrix holds no scale.
							if (scaleWidth != 1 && scaleHeight != 1) {
								matrix.postScale(scaleWidth, scaleHeight);
							}
							
							try {
								Bitmap resizedBitmap;

								// At 100% no crop is needed: the bitmap is rotated when reversed,
								// or used as it is.
								if (scaleWidth == 1 && scaleHeight == 1) {
									if (isReversed) {
										matrix.setRotate(180);
										
										resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, false);
									}
									else {
										resizedBitmap = bitmapOrg;
									}								
									
								}
								else {
									if (isReversed) {
										// preRotate puts the rotation before the scale already in
										// the matrix.
										matrix.preRotate(180);
									}

									resizedBitmap = Bitmap.createBitmap(bitmapOrg, (bitmapOrg.getWidth() - resizedWidth) / 2, (bitmapOrg.getHeight() - resizedHeight) / 2, resizedWidth, resizedHeight, matrix, false);
									bitmapOrg.recycle();
									System.gc();
								}

								try {
									resizedBitmap = applyCurrentFilters(resizedBitmap, filterMode, borderMode);
								} catch (Exception e) {
									ZoomCamera.this.sendData(getStackTraceString(e));
								}
								
								saveJpeg(resizedBitmap, 50 + (25 * quality), pictureFile);
								
								Bitmap thumbBitmap = Bitmap.createScaledBitmap(resizedBitmap, 320, 180, true);
								saveJpeg(thumbBitmap, 70, thumbFile);
								
								ZoomCamera.this.setLastThumb(thumbFile.getAbsolutePath(), thumbBitmap);
								ZoomCamera.this.sendMessageToHandler("update_and_animate_last_thumb");

								resizedBitmap.recycle();
								System.gc();
								
							} catch (Exception e) {
								e.printStackTrace();
								ZoomCamera.this.sendData(getStackTraceString(e));
								showProblemDialog = true;
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
								ZoomCamera.this.sendData(getStackTraceString(e));
								showProblemDialog = true;
							}

						} catch (Exception e) {
							e.printStackTrace();
							ZoomCamera.this.sendData(getStackTraceString(e));
							showProblemDialog = true;
						}
						
					}
					
					// Removed only now, so returnFile's wait sees the photo as pending until its
					// final version is written.
					filesToProcess.remove(0);
					
				}
			}
		}
	}
	
	/**
	 * Background loop, every 20 ms, that turns shared flags into handler messages. It covers
	 * rotation changes, preview restarts, the capture watchdog, repeated zoom and recording time.
	 * It also covers camera resets, toasts, dialogs, the thumbnail shrink, and battery, storage
	 * and countdown refreshes. It redraws the overlay and reads the headset microphone itself.
	 */
	class ZoomCameraThread extends Thread {
		
		@Override
		public void run() {

			while (true) {
			
				try {
					sleep(20);
				} catch (InterruptedException e) {
				}
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

					// Rotation 180 or 270 means the landscape screen is upside down. Each change
					// posts setRotation and mirrors the focus area once.
					if (!reversed && (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_180 || getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270)) {

						reversed = true;
						setRotation = 180;
						sendMessageToHandler("setRotation");
						rotateFocusArea();

					} else if (reversed && (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0 || getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_90)) {

						reversed = false;
						setRotation = 0;
						sendMessageToHandler("setRotation");
						rotateFocusArea();

					}

				}

				if (!filtersUpdated)
					drawFilters();
				
				if (placeAd) {
					placeAd = false;
					sendMessageToHandler("placeAd");
				}

				// callPreview is cleared and startPreviewRequested set before posting, so one
				// request is not posted twice.
				if (callPreview) {
					callPreview = false;
					userRequestedPreview = false;
					startPreviewRequested = true;
					sendMessageToHandler("startPreview");
				}

				// Capture watchdog: 4000 ms without photoCallback counts as a failed capture.
				if (lastTakePhotoTime > 0 && (System.currentTimeMillis() - lastTakePhotoTime) > 4000 && !startPreviewRequested) {
					lastTakePhotoTime = 0;
					callPreview = false;
					userRequestedPreview = false;
					startPreviewRequested = true;
					sendMessageToHandler("startPreviewAfterTakePhotoFail");
				}

				// While a zoom button is held, a step is posted every zoomStepsMilliseconds;
				// holding both buttons posts both.
				if ((System.currentTimeMillis() - lastZoom) > zoomStepsMilliseconds) {
					if (zoomIn) {
						lastZoom = System.currentTimeMillis();
						sendMessageToHandler("zoomIn");
					}
					
					if (zoomOut) {
						lastZoom = System.currentTimeMillis();
						sendMessageToHandler("zoomOut");
					}
				}
				
                // Runs in video mode even when not recording, refreshing a label that is hidden at
                // that time.
                if (currentMode != null && currentMode.equals("video") && System.currentTimeMillis() - lastUpdateRecordingTime > 200) {

                	lastUpdateRecordingTime = System.currentTimeMillis();
					sendMessageToHandler("updateRecordingTime");

				}
                
                if (mustResetCamera) {
        			mustResetCamera = false;
        			sendMessageToHandler("resetCamera");
                }
				
				if (toastMessageIdForUI != 0) {
					sendMessageToHandler("toast:" + toastMessageIdForUI);
					toastMessageIdForUI = 0;
				}
				
				if ((System.currentTimeMillis() - lastToastCreationTime) > 1200) {
					// push the timestamp far ahead so the toast is hidden only once
					lastToastCreationTime = System.currentTimeMillis() * 1000;
					sendMessageToHandler("hideToast");
				}
				
				if (showProblemDialog) {
					showProblemDialog = false;					
					sendMessageToHandler("showProblemDialog");
				}
				
				if (showVideoProblemDialog) {
					showVideoProblemDialog = false;					
					sendMessageToHandler("showVideoProblemDialog");
				}

				// Posts a shrink step while the gallery thumbnail is enlarged.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

					if (galleryImage != null) {

						if (galleryImage.getScaleX() > 1) {

							sendMessageToHandler("resize_gallery_image");

						}

					}

				}

				try {
					
					// With a wired headset plugged in, the microphone is opened, started and read
					// on every pass; unplugging releases it. While the mic is open, its blocking
					// read also paces this loop.
					if (audioManager.isWiredHeadsetOn()) {
						
						if (micRecorder != null) {
							if (micRecorder.getState() == AudioRecord.STATE_INITIALIZED) {

								if (micRecorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {

									micRecorder.read(audioData, 0, micBufferSize);

								    float averageAudioSumNow = 0;

								    for (int i = 0; i < micBufferSize; i++) {
								    	averageAudioSumNow += Math.abs(audioData[i]);
								    }
								    
								    // Running average weighted 97% old and 3% new, compared after
								    // the update. An average of 30,000 and a buffer of 300,000
								    // give 29,100 + 9,000 = 38,100, and 300,000 exceeds 6 × 38,100
								    // = 228,600, so it shoots.
								    averageAudioSum = (averageAudioSum * .97f) + (averageAudioSumNow * .03f);

								    // a loud peak well above the running average counts as a selfie stick click
								    if (averageAudioSumNow > averageAudioSum * 6) {
								    	shootSelfieStick();
								    }
								
								}
								else {
									println("recorder state: " + micRecorder.getRecordingState());
									micRecorder.startRecording();
								}
							}
						}
						else {
							enableMic();
							println("Enabling microphone");
						}
						
					}
					else {
						
						if (micRecorder != null) {
							println("Stopping mic recording");
							disableMic();
						}						
					}

					// Battery and storage labels refresh every 2000 ms, while the countdown label
					// is posted on every pass.
					if ((System.currentTimeMillis() - lastBatteryTime) > 2000) {
						lastBatteryTime = System.currentTimeMillis();
					    sendMessageToHandler("update_battery_level");

						sendMessageToHandler("update_space_left");
					}

					sendMessageToHandler("update_timer_countdown");
					
				} catch (Exception e) {
					e.printStackTrace();
				}
					
			}

		}
	}

}
