package ar.com.syvalix.zoomcamerapro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ZoomCamera extends Activity {

	// variables used to define the different states, referenced from different threads
	private static int cameraId = 0;
	public boolean mustResetCamera = false;
	public long lastTakePhotoTime = 0;
	public int zoomPercent = 100;
	public boolean zoomIn = false;
	public boolean zoomOut = false;
	int currentBorderMode = -1;
	public int silenceShutter = 0;
	public int showPreview = 0;
	public boolean hardwareZoomWorks = true;
	public boolean hardwareZoomSelected = true;
	public boolean mustReturnVideo = false;
	public boolean showProblemDialog = false;
	public boolean threadedRelease = false;
	public View.OnClickListener removeAdsListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			String url = "market://details?id=ar.com.syvalix.zoomcamerapro";
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			context.startActivity(i);
		}
	};
	// once focusing finishes, takes the photo on a separate thread
	private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success,
				Camera camera) {
			try {
				// The system stream is muted before capture and unmuted in the shutter callback.
				if (silenceShutter == 1) {
					((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, true);
				}
				// takePicture runs off the callback thread; on failure it only sets flags, leaving
				// the message and camera reset to whichever code polls them.
				new Thread() {
					public void run() {
						System.gc();
						if (mCamera != null) {
							lastTakePhotoTime = System.currentTimeMillis();
							try {
								mCamera.takePicture(shutterCallback, null, null, photoCallback);
							}
							catch (Exception e) {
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
	// unmutes the system stream that was muted to silence the shutter sound
	private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		public void onShutter() {
			if (silenceShutter == 1) {
				((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, false);
			}
		}
	};
	// this is the chunk of code where the photos are written to the SD card
	private Camera.PictureCallback photoCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			try {
				// This condition is the exact complement of the preview restart below, so the
				// preview is either stopped here or restarted there, never both.
				if ((showPreview == 1 || mustReturnPhoto) && !userRequestedPreview) {
					if (mCamera != null)
						mCamera.stopPreview();
				}
			}
			catch (Exception e) {}
			// Cleared once the camera delivers the picture; it is set just before takePicture and
			// also cleared if takePicture throws.
			lastTakePhotoTime = 0;
			File thumbStorageDir = new File(directory, "thumbs/");
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			File pictureFile = new File(directory.getPath() + File.separator + "IMG_" + timeStamp +
					".jpg");
			File thumbFile = new File(thumbStorageDir.getPath() + File.separator + "IMG_" + timeStamp +
					".jpg");
			boolean saved = true;
			// Border and filter modes are copied when the picture arrives, so the queued entry
			// keeps the modes in effect for this photo even if the user changes them later.
			int borderMode = currentBorderMode;
			int filterMode = currentFilterMode;
			try {
				if (!directory.exists()) {
					// If a folder cannot be created, this returns before the preview restart and
					// before processingPhoto is cleared.
					if (!directory.mkdir()) {
						return;
					}
				}
				if (!thumbStorageDir.exists()) {
					if (!thumbStorageDir.mkdir()) {
						return;
					}
					// The .nomedia marker is only written when the thumbs folder is newly created.
					try {
						// keeps the thumbnails out of the media scanner
						new FileWriter(new File(directory, "thumbs/.nomedia")).close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				FileOutputStream fos = new FileOutputStream(pictureFile);
				try {
					fos.write(data);
				} catch (IOException e) {
					// Any write failure is reported to the user as lack of space.
					toast.setText(R.string.noSpaceLeft);
					toast.setVisibility(View.VISIBLE);
					lastToastCreationTime = System.currentTimeMillis();
					saved = false;
				}
				fos.close();
				if (saved) {
					Gallery.addFile(context, pictureFile.getName());
					Bundle b = new Bundle();
					b.putString("pictureFile", pictureFile.getPath());
					b.putString("thumbFile", thumbFile.getPath());
					b.putInt("borderMode", borderMode);
					b.putInt("filterMode", filterMode);
					// Hardware zoom is only requested when it both works on this device and is
					// selected.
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
			}
			if (saved) {
				toast.setVisibility(View.INVISIBLE);
				if (mustReturnPhoto) {
					showReturnFileButtons();
				}
				lastPhoto = pictureFile;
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
			// A preview the user asked for always restarts the camera preview, and the flag is
			// consumed here.
			if ((showPreview == 0 && !mustReturnPhoto) || userRequestedPreview) {
				userRequestedPreview = false;
				callPreview = true; // start preview again
			}
			processingPhoto = false;
		}
	};
	private View.OnClickListener sendLastPhotoListener = new View.OnClickListener() {
		public void onClick(View v) {

			if (showingLastPhoto) {
				// While a photo is still being saved, the send is deferred through the flag and
				// carried out by the picture callback once the file exists.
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
				// Same deferral as sending, checked by the picture callback after saving.
				if (processingPhoto) {
					facebookLast = true;
				} else {
					facebookLastPhoto(lastPhoto);
				}
			}
		}
	};
	private View.OnClickListener switchCameraButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Toggles between camera ids 0 and 1; for example, 0 becomes 1 and 1 becomes 0.
			cameraId = 1 - cameraId;
			showModeToast(R.string.switchingCamera);
			mustResetCamera = true;
		}
	};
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
	private View.OnTouchListener zoomInListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {

			// Returning true keeps the touch stream, so the matching ACTION_UP arrives and zooming
			// lasts only while the button is held.
			if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
				zoomIn = true;
			}
			else if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
				zoomIn = false;
			}
			return true;
		}
	};
	private View.OnTouchListener zoomOutListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
				zoomOut = true;
			}
			else if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
				zoomOut = false;
			}
			return true;
		}
	};
	public File lastPhoto;
	public TextView toast;
	ArrayList<Bundle> filesToProcess;
	public boolean showingLastPhoto = false;
	public boolean callPreview = false;
	public boolean userRequestedPreview = false;
	public boolean processingPhoto = false;
	public boolean deleteLast = false;
	public boolean sendLast = false;
	public boolean facebookLast = false;
	public boolean mustReturnPhoto = false;

	public static Context context;
	private Camera mCamera;
	public File directory;

	int quality;
	int currentFilterMode = -1;
	public int toastMessageIdForUI = 0;
	long lastToastCreationTime;
	boolean reversed = false;
}
