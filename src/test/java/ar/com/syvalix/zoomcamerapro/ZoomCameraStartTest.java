/*
 * Starts ZoomCamera as the launcher does on a Robolectric device and checks its first screen.
 * Camera id 0 must be opened and previewing, and the zoom label must read 100%. The five control
 * buttons must be visible, and each of the six mode buttons must show its default icon.
 */
package ar.com.syvalix.zoomcamerapro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import ar.com.syvalix.zoomcamerapro.stubs.DeviceSurface;

/**
 * DeviceSurface makes each SurfaceView holder get surfaceCreated when the screen is attached,
 * which Robolectric's own shadow never does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSurface.class)
public class ZoomCameraStartTest {

	@Test
	public void startsOnTheBackCameraWithItsControlsAndModes() {
		Device.setUp(80);
		ZoomCamera camera = Device.start(ZoomCamera.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		// mCamera is the app's private Camera field. It is read by reflection so that its shadow
		// can report whether the preview runs.
		ShadowCamera device = shadowOf(ReflectionHelpers.<android.hardware.Camera>getField(camera, "mCamera"));
		Device.waitFor(device::isPreviewing); // the app starts the preview on a worker thread
		assertEquals("100%", ((TextView) camera.findViewById(R.id.zoomText)).getText().toString());
		for (int id : new int[] { R.id.moreZoom, R.id.lessZoom, R.id.galleryImage, R.id.settingsImage, R.id.switchCameraImage }) {
			assertEquals(View.VISIBLE, camera.findViewById(id).getVisibility());
		}
		assertMode(camera, R.id.modeImage, R.drawable.photo_mode_new);
		assertMode(camera, R.id.sceneImage, R.drawable.scene_auto_new);
		assertMode(camera, R.id.focusImage, R.drawable.focus_auto_new);
		assertMode(camera, R.id.flashImage, R.drawable.flash_off_new);
		assertMode(camera, R.id.whiteBalanceImage, R.drawable.white_balance_auto_new);
		assertMode(camera, R.id.colorImage, R.drawable.color_none_new);
	}

	/**
	 * Passes only if the button is visible and its drawable was inflated from drawableId. A
	 * drawable set from a bitmap or built in code carries no such resource id, so it fails.
	 */
	private static void assertMode(ZoomCamera camera, int viewId, int drawableId) {
		ImageView button = (ImageView) camera.findViewById(viewId);
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(drawableId, shadowOf(button.getDrawable()).getCreatedFromResId());
	}
}
