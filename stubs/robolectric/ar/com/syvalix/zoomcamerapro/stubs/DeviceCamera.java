// Stand-in for the camera hardware behind android.hardware.Camera, as a Robolectric shadow: two
// cameras (back id 0, front id 1) with full parameter lists, a real JPEG of the picture size for
// takePicture and a successful autoFocus (still recorded, as ShadowCamera does), both delivered on
// the main looper as a device does.
// Like a device, open fails for an id the device does not report (no CameraInfo for it).
// Tests call setUp() first; defaults(id) gives the parameters a camera opened afterwards starts with.
package ar.com.syvalix.zoomcamerapro.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

	private static final Map<Integer, Map<String, String>> defaults = new HashMap<Integer, Map<String, String>>();

	@RealObject
	private Camera realCamera;
	private String parameters;

	public static void setUp() {
		ShadowCamera.clearCameraInfo();
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);

		Map<String, String> back = new LinkedHashMap<String, String>();
		back.put("picture-size-values", "2048x1536,1600x1200,1280x960,1280x720,640x480");
		back.put("picture-size", "2048x1536");
		back.put("preview-size-values", "1280x960,1280x720,960x720,800x480,640x480,320x240");
		back.put("preview-size", "640x480");
		back.put("video-size-values", "1280x720,640x480,320x240");
		back.put("video-size", "1280x720");
		back.put("preferred-preview-size-for-video", "1280x720");
		back.put("scene-mode-values", "auto,action,portrait,landscape,night,beach,snow,sunset,sports,party,candlelight");
		back.put("scene-mode", "auto");
		back.put("focus-mode-values", "auto,macro,continuous-picture,continuous-video,infinity,fixed");
		back.put("focus-mode", "auto");
		back.put("flash-mode-values", "off,auto,on,red-eye,torch");
		back.put("flash-mode", "off");
		back.put("whitebalance-values", "auto,incandescent,fluorescent,daylight,cloudy-daylight");
		back.put("whitebalance", "auto");
		back.put("effect-values", "none,mono,negative,sepia,solarize,posterize,aqua");
		back.put("effect", "none");
		back.put("zoom-supported", "true");
		back.put("max-zoom", "20");
		back.put("zoom-ratios", "100,115,130,145,160,175,190,205,220,235,250,265,280,295,310,325,340,355,370,385,400");
		back.put("zoom", "0");
		back.put("max-num-focus-areas", "1");
		back.put("max-num-metering-areas", "1");
		back.put("picture-format", "jpeg");
		back.put("jpeg-quality", "90");
		back.put("preview-format", "yuv420sp");
		back.put("preview-frame-rate", "30");

		// The front camera has fewer sizes and modes, a fixed focus and no flash.
		Map<String, String> front = new LinkedHashMap<String, String>(back);
		front.put("picture-size-values", "1280x960,640x480");
		front.put("picture-size", "1280x960");
		front.put("preview-size-values", "1280x960,640x480,320x240");
		front.put("preview-size", "640x480");
		front.put("video-size-values", "640x480,320x240");
		front.put("video-size", "640x480");
		front.put("preferred-preview-size-for-video", "640x480");
		front.put("scene-mode-values", "auto,portrait,night");
		front.put("focus-mode-values", "fixed");
		front.put("focus-mode", "fixed");
		front.put("flash-mode-values", "off");
		front.put("max-zoom", "10");
		front.put("zoom-ratios", "100,110,120,130,140,150,160,170,180,190,200");
		front.put("max-num-focus-areas", "0");

		defaults.clear();
		defaults.put(0, back);
		defaults.put(1, front);

		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.THREE_GPP, MediaRecorder.VideoEncoder.H264, 12000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 96000, 48000, 1));
		ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.THREE_GPP, MediaRecorder.VideoEncoder.H264, 3000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 48000, 1));
	}

	/** The parameters (key to value) a camera opened after this call starts with; tests change them here. */
	public static Map<String, String> defaults(int cameraId) {
		return defaults.get(cameraId);
	}

	private static void addCamera(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		info.canDisableShutterSound = true;
		ShadowCamera.addCameraInfo(id, info);
	}

	@Implementation
	protected static Camera open(int cameraId) {
		// A negative id passes this check and then fails on defaults.get with a
		// NullPointerException. A device's open throws RuntimeException for any id it lacks.
		if (cameraId >= Camera.getNumberOfCameras()) {
			throw new RuntimeException("Fail to connect to camera service");
		}
		Camera camera = ShadowCamera.open(cameraId);
		DeviceCamera shadow = Shadow.extract(camera);
		// ShadowCamera.open may already have read the parameters before the id was known.
		StringBuilder flat = new StringBuilder();
		for (Map.Entry<String, String> entry : defaults.get(cameraId).entrySet()) {
			flat.append(entry.getKey()).append('=').append(entry.getValue()).append(';');
		}
		shadow.parameters = flat.toString();
		return camera;
	}

	// Like a device, the camera hands out a copy and keeps only what setParameters passes in.
	@Implementation
	protected Camera.Parameters getParameters() {
		Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class, ClassParameter.from(Camera.class, realCamera));
		if (parameters != null) {
			copy.unflatten(parameters);
		}
		return copy;
	}

	@Implementation
	protected void setParameters(Camera.Parameters params) {
		// Any value is kept as given, while a device rejects an unsupported size or mode with a
		// RuntimeException.
		parameters = params.flatten();
	}

	@Implementation
	protected void autoFocus(final Camera.AutoFocusCallback cb) {
		super.autoFocus(cb);
		if (cb != null) {
			// Focus always succeeds here, while a device may report false.
			new Handler(Looper.getMainLooper()).post(() -> cb.onAutoFocus(true, realCamera));
		}
	}

	@Implementation
	protected void takePicture(final Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback postview, final Camera.PictureCallback jpeg) {
		// The preview stops when a picture is taken; the app restarts it.
		stopPreview();
		final Camera.Size size = getParameters().getPictureSize();
		Handler handler = new Handler(Looper.getMainLooper());
		if (shutter != null) {
			handler.post(() -> shutter.onShutter());
		}
		// The raw and postview callbacks are never called. A device calls raw, with null data when
		// it has no raw image buffer.
		if (jpeg != null) {
			handler.post(() -> jpeg.onPictureTaken(jpeg(size.width, size.height), realCamera));
		}
	}

	/** A JPEG of the given size showing a diagonal gradient and a circle left of centre. */
	public static byte[] jpeg(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setShader(new LinearGradient(0, 0, width, height, Color.BLUE, Color.YELLOW, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, width, height, paint);
		paint.setShader(null);
		paint.setColor(Color.RED);
		canvas.drawCircle(width / 3f, height / 2f, height / 4f, paint);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The quality stays 90 whatever jpeg-quality the app set, where a device encodes at that
		// setting.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		bitmap.recycle();
		return out.toByteArray();
	}
}
