package ar.com.syvalix.zoomcamerapro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ZoomCamera extends Activity {

	private Camera mCamera;
	public static Context context;
	public static float density;

	private MediaRecorder mMediaRecorder;

	Handler mHandler;

	public File directory;
	public File lastVideo;

	AudioManager audioManager;
	ImageView batteryIcon;
	TextView batteryText;
	TextView sdText;
	TextView timerCountdown;
	int quality;
	Bitmap lastThumb = null;
	public boolean showingLastPhoto=false;
	public boolean callPreview=false;
	public boolean userRequestedPreview=false;
	public boolean processingPhoto=false;
	public double cameraHeight=1024;
	public double cameraWidth=768;

	public int screenHeight=1024;
	public int screenWidth=768;
	RelativeLayout mainHolder;

	public static boolean waitingVideoThumb=true;

	ArrayList<String> recordedVideos = new ArrayList<String>();

	public Camera.Parameters newParameters;

	public boolean zoomIn=false;
	public boolean zoomOut=false;
	public String currentMode="photo";
	public boolean isRecording=false;
	public int defaultPreviewWidth=0;
	public int defaultPreviewHeight=0;
	public int maxPreviewWidth=0;
	public int maxPreviewHeight=0;
	/**
	 * -2 means unset. Reports include these values only when they are positive.
	 */
	int videoPreviewWidth=-2;
	int videoPreviewHeight=-2;
	int videoRecorderWidth=-2;
	int videoRecorderHeight=-2;
	int videoRecorderBitrate=-2;
	public boolean hardwareZoomWorks=true;
	public boolean hardwareZoomSelected=true;
	public boolean showProblemDialog=false;
	public boolean showVideoProblemDialog=false;
	int timer=0;
	long timerShootMillis=0;
	boolean timerDone=false;
	public long lastSelfieShootMillis=0;

	public void setVideoSize(int width, int height) {
		mMediaRecorder.setVideoSize(width, height);
		// Kept only so the reports can include the size that was requested.
		videoRecorderWidth = width;
		videoRecorderHeight = height;
	}


	public void releaseMediaRecorder() {
		releaseMediaRecorder(false);
	}

	public void releaseMediaRecorder(boolean forPause) {
		if (mMediaRecorder != null) {
			try {
				AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

				try {
					// The system stream is muted only around stop() and unmuted right after,
					// whether or not stop succeeded.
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
					// stop() throws a RuntimeException when the recording holds no valid data; the
					// unusable file and its last entry in recordedVideos are dropped so the list
					// only names playable videos.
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

				// Nulled so that a second call is a no-op.
				mMediaRecorder = null;
				try {
					if(mCamera != null) {
						// The recorder held the camera; reconnect gives the preview back to this
						// activity.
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

		// A pause keeps isRecording true and shows no processing toast.
		if(!forPause) {
			isRecording = false;
		}

	}

	public void solveVideoPrepareProblem() {
		if (mMediaRecorder != null) {
			try {
				mMediaRecorder.reset();   // clear recorder configuration
				mMediaRecorder.release(); // release the recorder object
				mMediaRecorder = null;
			} catch (Exception ex) {
				sendData(getStackTraceString(ex));
			}

			// Only video mode falls back to photo with a reconnected camera and preview.
			// isRecording is cleared in every case.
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

	public void resetCamera() {

		deleteCamera();
		initializeCameraAndLayout();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 returns a file, and only when the result is OK and the extra is
		// present.
		if(requestCode==1) {
			if (resultCode == Activity.RESULT_OK && data.getStringExtra("ar.com.syvalix.zoomcamera.returnFile")!=null) {
				File f = new File(data.getStringExtra("ar.com.syvalix.zoomcamera.returnFile"));
				returnFile(f);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 168 and 169 are the zoom in / zoom out keys
		if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			takePhoto(mainHolder);

		} else if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || keyCode==168) {
			if (audioManager.isWiredHeadsetOn()) {
				shootSelfieStick();
			} else {
				zoomIn();
			}
		} else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || keyCode==169) {
			if (audioManager.isWiredHeadsetOn()) {
				shootSelfieStick();
			} else {
				zoomOut();
			}
		} else if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if(showingLastPhoto) {
				// While a photo is still being processed, the return to preview is only requested,
				// not triggered.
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
		// Key-ups of the keys handled in onKeyDown are consumed as well, so default handling never
		// sees half of the pair.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode==168 || keyCode==169 || keyCode==KeyEvent.KEYCODE_CAMERA)
			return true;
		return super.onKeyUp(keyCode, event);
	}


	AlertDialog.Builder builder;
	public void showProblemDialog() {
		try {
			builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.problemMessage).setCancelable(false)
					.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception e) {
			sendData(getStackTraceString(e));
		}

		// The error flag is stored even when the dialog could not be shown.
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
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception e) {
			sendData(getStackTraceString(e));
		}

		SharedPreferences.Editor editor = getPreferencesEditor();
		editor.putInt("hadErrors", 1);
		editor.commit();
	}

	public static File imagesDirectory(Context c) {
		SharedPreferences settings = c.getApplicationContext().getSharedPreferences("ar.com.syvalix.zoomcamera", 0);
		// A "directory" preference overrides the default folder on external storage.
		return new File(settings.getString("directory", Environment.getExternalStorageDirectory().getPath() + File.separator + "zoomCamera/"));
	}

	public static File thumbsDirectory(Context c) {
		return new File(imagesDirectory(c),"thumbs/");
	}


	public static int buttonSize(int width) {
		// Width ÷ 12, capped at 80 dp. For example, width 1080 at density 3 gives 90 and width
		// 1920 at density 1 gives 80. density must be set before this is called.
		if(width/12f > 80f*density) {
			return (int)(80f*density);
		} else {
			return (int)(width/12f);
		}
	}



	public static int buttonMargin(float density) {
		return (int)(8f*density);
	}

	public void shootSelfieStick() {
		// ignore repeated key events within half a second
		if(System.currentTimeMillis() - lastSelfieShootMillis > 500) {
			// Only accepted shots update the time, so a held key fires at most once every 500 ms.
			lastSelfieShootMillis = System.currentTimeMillis();
			sendMessageToHandler("takePhoto");
		}

	}

	public void setLastThumb(String path, Bitmap b) {
		// Any stored thumbnail, video or not, ends the wait.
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
	 * The action string travels in msg.obj, and mHandler must already exist.
	 */
	public void sendMessageToHandler(String action) {
		Message msg = new Message();
		msg.obj = action;
		mHandler.sendMessage(msg);
	}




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
			// Each section is wrapped separately, so a failure in one still sends the rest of the
			// report.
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

					// Lists the entries of the requested parameters that do not appear anywhere in
					// the current flattened parameters.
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

		try {
			// All query values are URL-encoded because the message holds newlines and stack
			// traces.
			androidInfo = URLEncoder.encode(androidInfo, "UTF-8");
			model = URLEncoder.encode(model, "UTF-8");
			version = URLEncoder.encode(version, "UTF-8");
			msg = URLEncoder.encode(msg, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		final String url = "http://www.debug-reports.example/debug.php?aplicacion=ZoomCamera&model=" + model + "&android=" + androidInfo + "&version=" + version + "&mensaje=" + msg;
		// The request runs on its own thread, since network access on the main thread throws.
		// Nothing waits for the result.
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
			}
		};
		th.start();
	}

	private String getStackTraceString(Exception e) {
		StringWriter sw = new StringWriter(); //Capture the exception stack trace
		e.printStackTrace(new PrintWriter(sw)); //Convert the stack trace into its String representation
		String stacktrace = sw.toString();
		return stacktrace;
	}

	private String getStackTraceString(OutOfMemoryError e) {
		StringWriter sw = new StringWriter(); //Capture the exception stack trace
		e.printStackTrace(new PrintWriter(sw)); //Convert the stack trace into its String representation
		String stacktrace = sw.toString();
		return stacktrace;
	}

	static Bitmap decodeFileTrialAndError(String file) {
		Bitmap image = null;
		if(new File(file).exists()) {
			int downsample = 1;
			// inSampleSize goes 1, 2, 4 … 32, doubling only on OutOfMemoryError. Null is returned
			// for a missing file, a file that decodes to null, or one that still runs out of
			// memory at 32.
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
			// Pixels go through a memory-mapped temp file so the source can be recycled before the
			// copy is allocated, and only one full bitmap is held in memory at a time. The buffer
			// is exactly rowBytes × height.
			MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes()*height);
			imgIn.copyPixelsToBuffer(map);
			//recycle the source bitmap, this will be no longer used.
			imgIn.recycle();
			System.gc();// try to force the bytes from the imgIn to be released

			//Create a new bitmap to load the bitmap again.
			imgIn = Bitmap.createBitmap(width, height, type);
			// copyPixelsToBuffer advanced the buffer position, so it is rewound before reading the
			// pixels back.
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


	public void updateTimerCountdown() {
		if(timerShootMillis>0) {
			// Seconds still to wait. For example, with timer 10 and 3500 ms elapsed, this shows 10
			// − 3 = 7.
			int seconds = (int)(timer-Math.floor((System.currentTimeMillis()-timerShootMillis)/1000f));
			timerCountdown.setText(String.valueOf(seconds));
			if(seconds<=0) {
				timerDone = true;
				// Cleared before sending so the shot fires only once.
				timerShootMillis = 0;
				sendMessageToHandler("takePhoto");
				timerCountdown.setText("");
			}
		} else {
			timerCountdown.setText("");
		}
	}

	public long getPhotoSizeBytes() {
		if(cameraWidth > 0 && cameraHeight>0)
			return Math.round(Math.sqrt(cameraWidth*cameraHeight)*(quality*40+180));
		else
			return Math.round(1.2582912E06F);
	}
	public void updateSpaceLeft() {
		try {
			long spaceLeft = getSpaceLeft();
			if(currentMode.equals("video")) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					CamcorderProfile cp = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
					// Profile bitrates are in bits per second. For example, 2,000,000 + 128,000
					// bits gives 266,000 bytes per second.
					int bytesPerSecond = Math.round((cp.videoBitRate+cp.audioBitRate)/8f);
					int secondsLeft = (int)Math.floor(spaceLeft/bytesPerSecond);
					// Split into h:m:s. For example, 3725 seconds shows as 01:02:05.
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

	public long getSpaceLeft() {
		long space;
		if (externalMemoryAvailable()) {
			File path = directory;
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();

			// Both factors are long, so large cards do not overflow. It reports 0 when external
			// storage is not mounted.
			space = availableBlocks*blockSize;
			return space;
		} else {
			return 0;
		}
	}


	public void updateBatteryLevel() {
		try {
			float v = getBatteryLevel();

			batteryText.setText(String.valueOf(Math.round(v))+"%");
			batteryText.setTextColor(Color.WHITE);
			// Thresholds: 15% or less is low and shown in red, 50% or less middle, 85% or less
			// high, anything above full.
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

	public float getBatteryLevel() {
		// With a null receiver this only reads the sticky battery broadcast and registers nothing.
		Intent batteryIntent = this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		// Error checking that probably isn't needed but I added just in case.
		if(level == -1 || scale == -1) {
			return 50.0f;
		}

		return ((float)level / (float)scale) * 100.0f;
	}

}
