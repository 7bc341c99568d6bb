package ar.com.syvalix.zoomcamerapro;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.view.Surface;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class ZoomCamera extends Activity {
	
	public boolean callPreview = false, userRequestedPreview = false, startPreviewRequested=false, mustResetCamera = false;
	public long lastTakePhotoTime = 0;

	public int zoomPercent = 100;
	boolean filtersUpdated = false;
	public boolean zoomIn = false, zoomOut = false;
	
	public long lastZoom;

	public int toastMessageIdForUI = 0;

	public String currentMode = "photo";
	boolean placeAd = false;
	
	public int zoomStepsMilliseconds = 150;
	public boolean showProblemDialog = false, showVideoProblemDialog = false;
	ArrayList<Bundle> filesToProcess;
	
    boolean reversed = false;
    int setRotation = -1;
    public long lastUpdateRecordingTime = 0;
    static AudioRecord micRecorder;
	static int micBufferSize;
	static short[] audioData;
	float averageAudioSum = 30000;
	AudioManager audioManager;
	
	long lastBatteryTime = 0;
	
	int quality;
	
	long lastToastCreationTime;
	
	ImageView galleryImage;

	public void printMemory() {
		// Dividing by 1048576 converts bytes to MiB.
		String everything = ("VM Heap Size: " + String.format("%.2f", Runtime.getRuntime().totalMemory() / 1048576.0f));
		everything += (" - VM Used: " + String.format("%.2f", Runtime.getRuntime().totalMemory() / 1048576.0f - Runtime.getRuntime().freeMemory() / 1048576.0f));
		everything += (" - Native: " + String.format("%.2f", Debug.getNativeHeapAllocatedSize() / 1048576.0f));

		everything += (" - VM LIMIT: " + String.format("%.2f", Runtime.getRuntime().maxMemory() / 1048576.0f));
		println(everything);
	}
	
	public static void print(Object o) {
	}

	public static void println(Object o) {
	}
	
	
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

						// Failures while adding the file to the gallery are ignored, and
						// processing continues.
						galleryAddMedia(pictureFilePath);

					}
					catch (Exception e) {}

					Bitmap bitmapOrg = decodeFileTrialAndError(pictureFile.getPath());

					if (useHardwareZoom) {
						
						try {
							try {
								try {
									// If filtering fails, the unfiltered bitmap is kept and still
									// saved.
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
								
								// JPEG quality is 50 + 25 * quality, so 0, 1 and 2 give 50, 75 and
								// 100. Values above 2 exceed the 0-100 range.
								bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 50 + (25 * quality), new FileOutputStream(pictureFile));

								// The thumbnail is always 320x180, whatever the photo's aspect
								// ratio.
								Bitmap thumbBitmap = Bitmap.createScaledBitmap(bitmapOrg, 320, 180, true);
								thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 70, new FileOutputStream(thumbFile));
								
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
							// With zoomPercent 200 and a 4000x3000 photo this keeps 2000x1500 and
							// scales it by 2.0, back to the full size. zoomPercent must not be 0.
							int resizedWidth = bitmapOrg.getWidth() * 100 / zoomPercent;
							int resizedHeight = bitmapOrg.getHeight() * 100 / zoomPercent;

							float scaleWidth = (float) bitmapOrg.getWidth() / resizedWidth;
							float scaleHeight = (float) bitmapOrg.getHeight() / resizedHeight;
							
							Matrix matrix = new Matrix();

							// Scaling is added only when both axes differ from 1. At 100% the
							// photo skips the matrix entirely.
							if (scaleWidth != 1 && scaleHeight != 1) {
								matrix.postScale(scaleWidth, scaleHeight);
							}
							
							try {
								Bitmap resizedBitmap;

								if (scaleWidth == 1 && scaleHeight == 1) {
									if (isReversed) {
										// setRotate overwrites the matrix, which holds nothing
										// else when the scale is 1.
										matrix.setRotate(180);
										
										resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, false);
									}
									else {
										// The original is reused here and not recycled until after
										// the JPEG and thumbnail are written.
										resizedBitmap = bitmapOrg;
									}								
									
								}
								else {
									if (isReversed) {
										// preRotate adds the flip to the scale already in the
										// matrix instead of replacing it.
										matrix.preRotate(180);
									}

									// The offsets centre the crop. For a 4000-wide photo at 200%
									// the crop starts at x = (4000 - 2000) / 2 = 1000.
									resizedBitmap = Bitmap.createBitmap(bitmapOrg, (bitmapOrg.getWidth() - resizedWidth) / 2, (bitmapOrg.getHeight() - resizedHeight) / 2, resizedWidth, resizedHeight, matrix, false);
									bitmapOrg.recycle();
									System.gc();
								}

								try {
									resizedBitmap = applyCurrentFilters(resizedBitmap, filterMode, borderMode);
								} catch (Exception e) {
									ZoomCamera.this.sendData(getStackTraceString(e));
								}
								
								resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 50 + (25 * quality), new FileOutputStream(pictureFile));
								
								Bitmap thumbBitmap = Bitmap.createScaledBitmap(resizedBitmap, 320, 180, true);
								thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 70, new FileOutputStream(thumbFile));
								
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
					
					// The head entry is removed only after it is fully handled, so files are
					// processed one at a time in queue order.
					filesToProcess.remove(0);
					
				}
			}
		}
	}
	
	class ZoomCameraThread extends Thread {
		
		@Override
		public void run() {

			while (true) {
			
				try {
					sleep(20);
				} catch (InterruptedException e) {
				}
				
				if (Build.VERSION.SDK_INT >= 9) {

					// ROTATION_180 and ROTATION_270 count as reversed. The flag flips only on a
					// change, so each transition sends one message.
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

				if (callPreview) {
					callPreview = false;
					userRequestedPreview = false;
					startPreviewRequested = true;
					sendMessageToHandler("startPreview");
				}

				// If the preview has not restarted within 4 s of a photo, a restart is forced.
				// Clearing lastTakePhotoTime makes this fire once.
				if (lastTakePhotoTime > 0 && (System.currentTimeMillis() - lastTakePhotoTime) > 4000 && !startPreviewRequested) {
					lastTakePhotoTime = 0;
					callPreview = false;
					userRequestedPreview = false;
					startPreviewRequested = true;
					sendMessageToHandler("startPreviewAfterTakePhotoFail");
				}

				// Zoom steps are rate-limited to one every zoomStepsMilliseconds, which is 150 ms
				// by default. Both directions share lastZoom.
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
				
                // In video mode the recording time is refreshed at most every 200 ms.
                if (currentMode != null && currentMode.equals("video") && System.currentTimeMillis() - lastUpdateRecordingTime > 200) {

                	lastUpdateRecordingTime = System.currentTimeMillis();
					sendMessageToHandler("updateRecordingTime");

				}
                
                if (mustResetCamera) {
        			mustResetCamera = false;
        			sendMessageToHandler("resetCamera");
                }
				
				if (toastMessageIdForUI != 0) {
					// The message id travels inside the message text, and 0 means there is nothing
					// to show.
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

				if (Build.VERSION.SDK_INT >= 11) {

					if (galleryImage != null) {

						// View.getScaleX needs API 11, hence the version check.
						if (galleryImage.getScaleX() > 1) {

							sendMessageToHandler("resize_gallery_image");

						}

					}

				}

				// Exceptions are caught here so one failed poll does not end the loop.
				try {
					
					// The microphone is read only while a wired headset is plugged in, and it is
					// released when the headset is removed.
					if (audioManager.isWiredHeadsetOn()) {
						
						if (micRecorder != null) {
							if (micRecorder.getState() == AudioRecord.STATE_INITIALIZED) {

								if (micRecorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {

									micRecorder.read(audioData, 0, micBufferSize);

								    float averageAudioSumNow = 0;

								    for (int i = 0; i < micBufferSize; i++) {
								    	averageAudioSumNow += (float)Math.abs(audioData[i]);
								    }
								    
								    // This is a running average that gives the newest buffer 3%
								    // weight. From 30000, a buffer summing 60000 moves it to
								    // 30900.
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

					// Battery level and free space are refreshed every 2 s.
					if ((System.currentTimeMillis() - lastBatteryTime) > 2000) {
						lastBatteryTime = System.currentTimeMillis();
					    sendMessageToHandler("update_battery_level");

						sendMessageToHandler("update_space_left");
					}

					// The countdown update is sent on every pass, roughly every 20 ms.
					sendMessageToHandler("update_timer_countdown");
					
				} catch (Exception e) {
					e.printStackTrace();
				}
					
			}

		}
	}
	
}
