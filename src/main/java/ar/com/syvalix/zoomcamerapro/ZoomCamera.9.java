package ar.com.syvalix.zoomcamerapro;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class ZoomCamera extends Activity {

    public static Context context;

    private Camera mCamera;

    private CameraPreview mPreview;
    private MediaRecorder mMediaRecorder;

    ImageView recordingImage;
    Uri returnFileUri;
    ImageView videoPauseResumeImage;
    ImageView videoStopImage;
    TextView zoomText;

    public static boolean waitingVideoThumb = true;
    public File directory;
    public File lastVideo;

    private static int cameraId = 0;

    public String currentMode = "photo";

    public boolean isRecording = false;
    public long recordingStartMilliseconds = 0;
    public long alreadyRecordedMillis = 0;

    String currentSceneMode;

    // -2 means these values haven't been set yet
    int videoRecorderWidth = -2;
    int videoRecorderHeight = -2;
    int videoRecorderBitrate = -2;

    public boolean hardwareZoomWorks = true;
    public boolean hardwareZoomSelected = true;

    public boolean mustReturnVideo = false;

    public boolean showVideoProblemDialog = false;

    // Device models that get a fixed video size when none has been chosen yet
    ArrayList<String> devices_1280x720 = new ArrayList(Arrays.asList(new String[]{
            "GT-I9300", "GT-I9300T"
    }));
    ArrayList<String> devices_800x480 = new ArrayList(Arrays.asList(new String[]{
            "NexusHD2", "GT-P5100", "MT25i", "SCH-R930", "YP-GB70", "SHW-M250K"
    }));
    ArrayList<String> devices_800x600 = new ArrayList(Arrays.asList(new String[]{
            "A501"
    }));
    ArrayList<String> devices_480x320 = new ArrayList(Arrays.asList(new String[]{
            "SCH-R920", "HTC Explorer", "SCH-R910", "HTC Explorer A310e", "SCH-R915"
    }));
    ArrayList<String> devices_320x240 = new ArrayList(Arrays.asList(new String[]{
            "GT-S5830i", "Kindle Fire", "GT-I5800", "SGH-T849", "SCH-R720"
    }));

    boolean reversed = false;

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
                        if (!isInAppDataDir(target)) {
                            copy(fileToReturn, target);
                        }
                    } catch (IOException ioe) {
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

    private boolean isInAppDataDir(File f) throws IOException {
        String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
        String target = f.getCanonicalPath();
        return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
    }

    public void copy(File src, File dst) throws IOException {
        FileInputStream inStream = new FileInputStream(src);
        FileOutputStream outStream = new FileOutputStream(dst);
        FileChannel inChannel = inStream.getChannel();
        FileChannel outChannel = outStream.getChannel();
        inChannel.transferTo(0, inChannel.size(), outChannel);
        inStream.close();
        outStream.close();
    }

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

    public void startRecording(boolean startAfterPause) {
        try {
            if (!startAfterPause) {
                recordedVideos.clear();
            }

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
                if (!currentSceneMode.equals(Camera.Parameters.SCENE_MODE_AUTO) && !retryingVideo) {
                    e.printStackTrace();
                    println("ERROR RECORDING WITH SCENE MODE DIFFERENT THAN AUTO, SWITCHING TO AUTO");
                    releaseMediaRecorder();
                    changeSceneModeToAuto();
                    retryingVideo = true;
                    println("START RECORDING WITH AUTO MODE");
                    startRecording(startAfterPause);
                } else {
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

    private boolean retryingVideo;

    public void stopRecording() {
        stopRecording(false);
    }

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

    public void hideZoomUI() {
        ImageView moreZoom = (ImageView) findViewById(R.id.moreZoom);
        moreZoom.setVisibility(View.INVISIBLE);
        ImageView lessZoom = (ImageView) findViewById(R.id.lessZoom);
        lessZoom.setVisibility(View.INVISIBLE);
        zoomText.setVisibility(View.INVISIBLE);
    }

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

    public void restoreFixedUI() {
        ImageView galleryImage = (ImageView) findViewById(R.id.galleryImage);
        galleryImage.setVisibility(View.VISIBLE);
        ImageView settingsImage = (ImageView) findViewById(R.id.settingsImage);
        settingsImage.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= 9) {
            if (Camera.getNumberOfCameras() > 1) {
                ImageView switchCameraImage = (ImageView) findViewById(R.id.switchCameraImage);
                switchCameraImage.setVisibility(View.VISIBLE);
            }
        }
        setModes();
    }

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
                        if (Build.VERSION.SDK_INT >= 8) {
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
                                thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 70,
                                        new FileOutputStream(thumbFile));
                                thumb.compress(Bitmap.CompressFormat.JPEG, 70,
                                        new FileOutputStream(bigThumbFile));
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

    private void galleryAddMedia(String path) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(path);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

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

    static AudioRecord micRecorder;

    public boolean prepareVideoRecorder() {
        isRecording = true;
        if (mMediaRecorder != null) {
            println("antes de grabar: mMediaRecorder!=null");
        } else {
            println("antes de grabar: mMediaRecorder==null");
        }
        mMediaRecorder = new MediaRecorder();
        try {
            mCamera.unlock();
        } catch (Exception e) {
            e.printStackTrace();
            sendData(getStackTraceString(e));
        }
        try {
            mMediaRecorder.setCamera(mCamera);
            if (Build.VERSION.SDK_INT >= 9) {
                if (reversed) {
                    mMediaRecorder.setOrientationHint(180);
                }
            }

            boolean isMuted = micRecorder != null && micRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
            println("IS MUTED? " + isMuted);
            if (!isMuted) {
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            }

            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            if (currentapiVersion >= 8) {
                CamcorderProfile cp;
                if (currentapiVersion >= 9) {
                    cp = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
                } else {
                    cp = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
                }
                try {
                    if (isMuted) {
                        mMediaRecorder.setOutputFormat(0);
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

            // Apply a known video size for listed devices when none has been chosen yet
            try {
                SharedPreferences prefs = getSharedPreferences(ZoomCamera.preferencesFile(), 0);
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
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String videoFilePath = directory.getPath() + File.separator + "MOV_" + timeStamp + ".3gp";
            final File videoFile = new File(videoFilePath);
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

    ArrayList<String> recordedVideos = new ArrayList();
}
