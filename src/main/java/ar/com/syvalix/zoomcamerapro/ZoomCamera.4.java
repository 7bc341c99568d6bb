package ar.com.syvalix.zoomcamerapro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.coremedia.iso.boxes.Container;
import com.google.analytics.tracking.android.EasyTracker;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ZoomCamera extends Activity {
    private static int cameraId = 0;
    
    private Camera mCamera;
    private CameraPreview mPreview;
    private MediaRecorder mMediaRecorder;
    
    RelativeLayout mainHolder;
    
    // UI elements
    public FrameLayout preview;
    
    TextView zoomText;
    Bitmap lastThumb = null;
    public File lastVideo;
    Ads ads;

    public boolean showingLastPhoto = false;
    public boolean callPreview = false;
    public boolean userRequestedPreview = false;
    
    // Settings
    int quality;
    int zoomSteps;
    int maxZoom;
    
    // Photo/filter
    
    public static float density;
    public boolean processingPhoto = false;
    public boolean deleteLast = false, sendLast = false, facebookLast = false;

    
    // Autoresize preview/autozoom, etc
    public Camera.Parameters newParameters;
    public double cameraHeight = 1024, cameraWidth = 768;
    public int screenHeight = 1024, screenWidth = 768;
    public int zoomPercent = 100;
    
    
    // Photo/filter
    SurfaceView filterSurface;

    boolean filtersUpdated = false;
    int currentFilterMode = -1;
    int currentBorderMode = -1;
    
    // Modes
    boolean sceneModesSupported = true;
    
    public String currentMode = "photo";
    public boolean isRecording = false;
    
    // Generic Auto/Manual
    public int defaultPreviewWidth = 0, defaultPreviewHeight = 0;
    public int maxPreviewWidth = 0, maxPreviewHeight = 0;

    public int silenceShutter = 0;                  // Silence the shutter
    public int showPreview = 0;
    public boolean hardwareZoomWorks = true;
    public boolean hardwareZoomSelected = true;
    
    public boolean mustReturnPhoto = false;
    public boolean mustReturnVideo = false;
    public boolean showProblemDialog = false;
    public boolean showVideoProblemDialog = false;
    
    public boolean threadedRelease = false;
    
    boolean reversed = false;
    
    int timer = 0;
    
    long initialMillis = 0;
    
    public File directory;


    public void joinVideos(ArrayList<String> videoUris) {
        // The list is cloned so the background thread keeps its own copy even if the caller
        // changes or reuses the list afterwards.
        final ArrayList<String> videos = (ArrayList<String>) videoUris.clone();
        new Thread() {
            public void run() {
                // Short pause before joining
                try {
                    // The join waits one second before reading the files; an interrupted sleep is
                    // ignored and the join goes ahead.
                    sleep(1000);
                } catch (Exception e) {}
                
                try {
                    List<Movie> inMovies = new ArrayList<Movie>();
                    println(videos.size());
                    for (String videoUri : videos) {
                        println(videoUri);
                        println((new File(videoUri)).exists());
                        try {
                            // A file that fails to parse is skipped, so the result joins only the
                            // readable clips; if none parse, the result has no tracks.
                            inMovies.add(MovieCreator.build(videoUri));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    List<Track> videoTracks = new LinkedList<Track>();
                    List<Track> audioTracks = new LinkedList<Track>();

                    for (Movie m : inMovies) {
                        // This is reset for each movie and only set by a video track, so audio is
                        // cropped only when the video track comes before the audio track in that
                        // movie.
                        float videoDurationSeconds = 0;
                        for (Track t : m.getTracks()) {
                            if (t.getHandler().equals("vide")) {
                                videoDurationSeconds = (float) t.getDuration() / t.getTrackMetaData().getTimescale();
                                println("VIDEO: " + videoDurationSeconds);
                                videoTracks.add(t);
                            }
                            if (t.getHandler().equals("soun")) {
                                float audioDurationSeconds = (float) t.getDuration() / t.getTrackMetaData().getTimescale();
                                println("AUDIO: " + audioDurationSeconds);

                                if (videoDurationSeconds > 0 && videoDurationSeconds != audioDurationSeconds) {
                                    // Audio is trimmed so it lasts no longer than the video and
                                    // never exceeds its own sample count. For example, 100 audio
                                    // samples with audio at 10 s and video at 9.5 s gives ceil(95)
                                    // = 95 samples.
                                    long sampleMax = (long) Math.min(
                                            Math.ceil(t.getSamples().size() * videoDurationSeconds / audioDurationSeconds),
                                            t.getSamples().size());

                                    println("sample max: " + sampleMax + " ---- total samples: " + t.getSamples().size());

                                    t = new CroppedTrack(t, 1, sampleMax);
                                }
                                audioTracks.add(t);
                            }
                            // ignore other handler types
                        }
                    }
                    Movie result = new Movie();

                    // Audio and video are each appended clip by clip in list order, so all clips
                    // are expected to share compatible formats per track type.
                    if (audioTracks.size() > 0) {
                        result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
                    }
                    if (videoTracks.size() > 0) {
                        result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
                    }
                    
                    println("BEFORE SAVING RESULT OF JOINING VIDEOS");

                    // This assumes a four-character extension on the first path, so "/x/v1.mp4"
                    // becomes "/x/v1_mix.3gp". An empty list throws here and the outer catch ends
                    // the join without writing anything.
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
                    
                    // Delete originals
                    for (String path : videos) {
                        if (!path.equals(resultadoPath)) {
                            File f = new File(path);
                            if (f.exists()) {
                                f.delete();
                            }
                        }
                    }
                    
                    // This is set from the worker thread, and the handler message is what brings
                    // the post-video step back to the UI.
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
        // The mic and camera are released in every pause so other apps can open them while this
        // activity is in the background.
        disableMic();

        deleteCamera();
    
        // Stop the ads
        try {
            ads.stop = true;
            ads = null;
        } catch (Exception e) {}

        super.onPause();
    }

    public void deleteCamera() {
        try {
            // Take care of video recording
            if (isRecording) {
                // Stop media recorder
                stopRecording();
            }

            // Release the camera
            if (mCamera != null) {
                // The preview callback is cleared first so no frame callback arrives after the
                // camera is gone.
                mCamera.setPreviewCallback(null);

                if (preview != null && mPreview != null) {
                    preview.removeView(mPreview);
                }
                
                mPreview = null;
                
                // threadedRelease is a one-shot flag: it is cleared here, so only this release
                // runs on a separate thread and later ones run inline.
                if (threadedRelease) {
                    threadedRelease = false;
                    new Thread() {
                        public void run() {
                            if (mCamera != null) {
                                mCamera.release();
                                mCamera = null;
                            }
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
    
    public void onResume() {
        println("INICIO ON RESUME: " + (System.currentTimeMillis() - initialMillis));
        
        // change the screen orientation
        try {
            // 0 is the fixed landscape orientation; from API 9, 6 is sensor landscape, which also
            // allows the reversed landscape.
            if (Build.VERSION.SDK_INT < 9) {
                setRequestedOrientation(0);
            } else {
                setRequestedOrientation(6);
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
        
        reversed = false;
        
        println("Antes ads: " + System.currentTimeMillis());
        // Ads are shown only if the width fits a 320 dp banner plus two button columns. For
        // example, at density 1.5 the width must exceed 480 px plus twice the button size and
        // margin.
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

    public void loadLastThumb() {
        try {
            SharedPreferences prefs = getSharedPreferences(preferencesFile(), 0);
            String lastThumbPath = prefs.getString("lastThumbPath", "");
            // An empty path means no thumbnail has been saved yet. The update message is sent
            // either way so the UI refreshes.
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
            switchMode();
        }
        
        // setCamera leaves mCamera null when the camera could not be opened.
        if (mCamera != null) {
        	setPreviewForCurrentMode();
        }

        // Load SharedPreferences
        SharedPreferences settings = getSharedPreferences(preferencesFile(), 0);

        maxZoom = 1000;
        
        zoomSteps = settings.getInt("zoomSteps", 20);
        
        quality = settings.getInt("quality", 1);
        timer = settings.getInt("timer", 0);
        showPreview = settings.getInt("showPreview", 0);
        silenceShutter = settings.getInt("silenceShutter", 0);     // 0 sound, 1 don't (API Level 17+)
        
        hardwareZoomWorks = settings.getBoolean("hardwareZoomWorks", true);
        hardwareZoomSelected = settings.getBoolean("hardwareZoomSelected", true);
        
        directory = imagesDirectory(getApplicationContext());

        try {
            // Shutter sound control exists only from API 17; silenceShutter 1 mutes it and any
            // other value enables it.
            if (Build.VERSION.SDK_INT >= 17 && mCamera != null) {
                if (silenceShutter == 1) {
                    mCamera.enableShutterSound(false);
                } else {
                    mCamera.enableShutterSound(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Per-shot state is cleared so a resume never continues a photo action left pending before
        // the pause.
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
        menu.add(0, 1, 0, R.string.menuSettings);
        menu.add(0, 3, 0, R.string.menuHelp);
        menu.add(0, 2, 0, R.string.menuAbout);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case 1:
            result = openSettings();
            break;
        // The local variable names are swapped: id 2 opens About and id 3 opens Help, matching the
        // menu labels above.
        case 2: {
            Intent help = new Intent(getApplicationContext(), About.class);
            startActivity(help);
            break;
        }
        case 3: {
            Intent about = new Intent(getApplicationContext(), Help.class);
            startActivity(about);
            break;
        }
        default:
            result = false;
        }
        return result;
    }
    
    public boolean openSettings() {
        Intent settings = new Intent(getApplicationContext(), Settings.class);

        Bundle b = new Bundle();
        // The settings screen gets the camera id so it edits the same per-camera preferences file.
        b.putInt("cameraId", cameraId);
        settings.putExtras(b);
        
        startActivity(settings);
        return true;
    }
    
    
    ////// Setters for some commonly needed values
    public void placeView(View v, int left, int top, int width, int height) {
        // This only works when the parent is a RelativeLayout; the position is given as top and
        // left margins from the parent's corner.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.setMargins(left, top, 0, 0);
        v.setLayoutParams(lp);
    }
    
    
    public static String preferencesFile() {
        // Each camera keeps its own settings: id 0 uses one file and any other id uses the
        // "_front" file.
        return cameraId == 0 ? "ar.com.syvalix.zoomcamera" : "ar.com.syvalix.zoomcamera_front";
    }
    
    public SharedPreferences.Editor getPreferencesEditor() {
        SharedPreferences settings = getSharedPreferences(preferencesFile(), 0);
        SharedPreferences.Editor editor = settings.edit();
        return editor;
    }
    
    public void setCamera() {
        mCamera = null;

        int currentapiVersion = android.os.Build.VERSION.SDK_INT;

        try {
            // Camera.open(int) exists only from API 9; older devices can only open the default
            // camera.
            if (currentapiVersion >= 9) {
                mCamera = Camera.open(cameraId);
            } else {
                mCamera = Camera.open();
            }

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
            final ArrayList<String> devicesSkipScenesTest = new ArrayList<String>(Arrays.asList("GT-S5830i", "GT-S5830B", "GT-S5830C", "GT-S5830", "GT-S5830D", "GT-S5830L", "GT-S5830M"));

            if (!devicesSkipScenesTest.contains(android.os.Build.MODEL)) {
                testSceneModeChange();
            }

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

            SharedPreferences settings = getSharedPreferences(preferencesFile(), 0);

            List<Camera.Size> allSizes = cameraParameters.getSupportedPreviewSizes();

            // Best preview size, separately for sizes with the picture's aspect ratio and for the rest
            int loperSize = 0, loperRevertedSize = 0;
            int loperSize_index = -1, loperRevertedSize_index = -1;

            for (int i = 0; i < allSizes.size(); i++ ) {
                int currentSize = allSizes.get(i).width * allSizes.get(i).height;
                // Integer division tests whether a preview size has the picture's aspect ratio.
                // For a 3264x2448 picture, 640x480 matches because 3264*480/2448 = 640.
                if (pictureSize.width * allSizes.get(i).height / pictureSize.height == allSizes.get(i).width) {
                    if (hardwareZoomSelected) {
                        
                        // && binds tighter than ||. With hardware zoom, the first size is always
                        // taken, then the largest size under 1,000,000 pixels wins, and it
                        // replaces any earlier pick above that limit. For example, 1280x720
                        // (921,600) beats 1920x1080 (2,073,600).
                        if (currentSize < 1000000 && (loperSize > 1000000 || loperSize < currentSize) || loperSize == 0) {
                            loperSize_index = i;
                            loperSize = currentSize;
                        }

                    } else {
                        // With software zoom the largest size is used, to leave room for cropping.
                        if (currentSize > loperSize) {
                            loperSize_index = i;
                            loperSize = currentSize;
                        }
                    }
                } else {

                    if (hardwareZoomSelected) {
                        
                        if (currentSize < 1000000 && (loperRevertedSize > 1000000 || loperRevertedSize < currentSize) || loperRevertedSize == 0) {
                            loperRevertedSize_index = i;
                            loperRevertedSize = currentSize;
                        }

                    } else {

                        if (currentSize > loperRevertedSize) {
                            loperRevertedSize_index = i;
                            loperRevertedSize = currentSize;
                        }
                    }
                }
            }

            // Matching aspect ratio is preferred; otherwise the best other size is used. An empty
            // size list leaves both indexes at -1, and the exception goes to the outer catch.
            if (loperSize_index >= 0) {
                maxPreviewWidth = allSizes.get(loperSize_index).width;
                maxPreviewHeight = allSizes.get(loperSize_index).height;
            } else {
                maxPreviewWidth = allSizes.get(loperRevertedSize_index).width;
                maxPreviewHeight = allSizes.get(loperRevertedSize_index).height;
            }
            
            cameraParameters.setPreviewSize(maxPreviewWidth, maxPreviewHeight);

            try {
                if (Build.VERSION.SDK_INT >= 9) {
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

                
            timer = settings.getInt("timer", 0);

            currentFilterMode = settings.getInt("currentFilterMode", -1);
            currentBorderMode = settings.getInt("currentBorderMode", -1);
            filtersUpdated = false;

            // Apply the parameters to the camera
            try {
                // newParameters is kept even if the camera rejects these parameters below.
                newParameters = cameraParameters;

                mCamera.setParameters(cameraParameters);
            } catch (Exception e) {
                sendData(getStackTraceString(e));
            }

            // The picture size, not the preview size, defines the aspect ratio used for layout.
            cameraWidth = pictureSize.width;
            cameraHeight = pictureSize.height;

            // Recreate the preview with the correct aspect ratio.
            mPreview = new CameraPreview(ZoomCamera.this, mCamera);
            preview = (FrameLayout) findViewById(R.id.camera_preview);
            // The preview goes at index 0 so it sits under the other children.
            preview.addView(mPreview, 0);

            // The filter surface is removed before it is added again, because a view that already
            // has a parent cannot be added a second time.
            if (mainHolder.indexOfChild(filterSurface) != -1) {
                mainHolder.removeView(filterSurface);
            }
            
            mainHolder.addView(filterSurface, 1);

            // This draws the filter surface above the camera preview surface.
            filterSurface.setZOrderMediaOverlay(true);
            filterSurface.invalidate();
            mPreview.invalidate();

            mCamera.setErrorCallback(new Camera.ErrorCallback() {

                public void onError(int error, Camera c) {
                    try {
                        // After the media server dies, the camera handle is unusable, so it is
                        // released and reopened. An active recording cannot continue, so the mode
                        // falls back to photo.
                        if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
                            c.release();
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

            // The default zoom size has to be computed before the preview is sized to zoomPercent.
            calculateDefaultZoomSize();
            setPreviewSize(zoomPercent);

            placeBlackPaddingBars();
        } catch (Exception e) {
            e.printStackTrace();
            sendData(getStackTraceString(e));

            showProblemDialog();
        }
        
        
        // This runs after a setup exception too, but it is skipped when the camera could not be
        // opened.
        setModes();
    }
}
