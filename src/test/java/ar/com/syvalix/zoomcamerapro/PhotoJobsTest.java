/*
 * Drives the camera screen as a user does and checks each photo job: shooting by tap, key and
 * timer, hardware and software zoom, mode buttons, filters and borders, focus dragging, rotation
 * and switching cameras. start builds ZoomCamera under Robolectric and keeps its controller and
 * activity in fields that every helper reads. camera() reaches the activity's mCamera field by
 * reflection, so params() and previewing() see the live camera state. shoot wraps Device.shoot
 * with the wait for the preview to return and the pause the app needs before another shot. seen
 * decodes the 2048x1536 image from DeviceCamera.jpeg, which the pixel checks take as what the
 * camera saw, and assertColor compares with 30 per channel of slack.
 */
package ar.com.syvalix.zoomcamerapro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import ar.com.syvalix.zoomcamerapro.stubs.DeviceCamera;
import ar.com.syvalix.zoomcamerapro.stubs.DeviceSurface;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** The photo jobs of the camera screen, driven as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSurface.class)
public class PhotoJobsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Back-camera preferences; tests write to them before start so the screen reads them when it
	 * opens.
	 */
	private final SharedPreferences back = app.getSharedPreferences(ZoomCamera.PREFS_FILE, 0);
	/**
	 * Kept so a test can pause and resume the same activity.
	 */
	private ActivityController<ZoomCamera> controller;
	private ZoomCamera zoomCamera;

	@Before
	public void setUp() {
		Device.setUp(80);
	}

	@Test
	public void aTapTakesAPhotoThatIsProcessedThumbnailedListedFirstAndThePreviewComesBack() throws Exception {
		// A thumbs folder and an older IMG_1.jpg are in place first, so the new shot has to be
		// listed ahead of an existing one.
		File dir = ZoomCamera.imagesDirectory(app);
		new File(dir, "thumbs").mkdirs();
		new File(dir, "IMG_1.jpg").createNewFile();
		// Quality 2 is asserted further down to give a larger file than the camera's own JPEG.
		back.edit().putInt("quality", 2).commit();
		start();
		Bitmap photo = shoot(() -> {
			// DOWN and UP at the same point make a tap, not a drag of the focus mark.
			view(R.id.screenShooter).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0));
			view(R.id.screenShooter).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 200, 0));
		});
		assertTrue(shadowOf(camera()).hasRequestedAutoFocus()); // in auto focus mode
		// shots() counts only IMG_2 names, which leaves the planted IMG_1.jpg out.
		File[] shots = shots();
		assertEquals(1, shots.length);
		// Compared as an area, so 2048x1536 passes whichever way round the bitmap is.
		assertEquals(2048 * 1536, photo.getWidth() * photo.getHeight());
		// Quality 2 is JPEG 100, more bytes than the camera's JPEG 90.
		assertTrue(shots[0].length() > DeviceCamera.jpeg(2048, 1536).length);
		Bitmap thumb = BitmapFactory.decodeFile(new File(dir, "thumbs/" + shots[0].getName()).getPath());
		// The thumbnail is 320x180 by area, e.g. 57600 pixels either way round.
		assertEquals(320 * 180, thumb.getWidth() * thumb.getHeight());
		// The gallery button must show the new thumbnail, with the same size as the saved one.
		Bitmap shown = ((BitmapDrawable) ((ImageView) view(R.id.galleryImage)).getDrawable()).getBitmap();
		assertEquals(320 * 180, shown.getWidth() * shown.getHeight());
		// Newest first: the new shot, then the older IMG_1.jpg.
		assertEquals(Arrays.asList(shots[0].getName(), "IMG_1.jpg"), Gallery.getFiles(zoomCamera, false));
	}

	@Test
	public void theCameraKeyAndWithAHeadsetTheVolumeKeysShootAlsoWithoutAutofocus() {
		start();
		// Two clicks on the focus button reach continuous-picture, the mode asserted next.
		view(R.id.focusImage).performClick();
		view(R.id.focusImage).performClick();
		assertEquals("continuous-picture", params().getFocusMode());
		shoot(() -> key(KeyEvent.KEYCODE_CAMERA));
		// The volume keys shoot only with a wired headset; without one they zoom, as the zoom
		// tests show.
		app.getSystemService(AudioManager.class).setWiredHeadsetOn(true);
		shoot(() -> key(KeyEvent.KEYCODE_VOLUME_UP));
		Device.settle(500); // the app takes one selfie-stick press in 500 ms
		shoot(() -> key(KeyEvent.KEYCODE_VOLUME_DOWN));
		// Zoom is still 100%, so the volume keys shot instead of zooming.
		assertEquals("100%", text(R.id.zoomText));
	}

	@Test
	public void withShowPreviewTheShotStaysOnScreenUntilTheNextTap() {
		back.edit().putInt("showPreview", 1).commit();
		start();
		// Device.shoot is called directly because with showPreview 1 the preview is not expected
		// back, which the class's shoot helper waits for.
		Device.shoot(zoomCamera);
		Device.settle(300);
		// The shot stays up with the trash can shown instead of the preview.
		assertFalse(previewing());
		assertEquals(View.VISIBLE, view(R.id.trashCanImage).getVisibility());
		// The next tap brings the preview back rather than taking a second photo, as the count of
		// one shot shows.
		view(R.id.screenShooter).performClick();
		Device.waitFor(this::previewing);
		assertEquals(View.INVISIBLE, view(R.id.trashCanImage).getVisibility());
		assertEquals(1, shots().length);
	}

	@Test
	public void holdingTheZoomButtonsAndTheVolumeKeysMoveTheHardwareZoom() {
		start();
		List<Integer> ratios = params().getZoomRatios();
		// Holds + until the zoom index reaches at least 3, then lets go.
		hold(R.id.moreZoom, () -> params().getZoom() >= 3);
		int zoom = params().getZoom();
		Device.settle(300);
		// After letting go and waiting, the index has not moved, so releasing the button stops the
		// zoom.
		assertEquals(zoom, params().getZoom());
		// The text shows the ratio for the current index plus a percent sign, e.g. a ratio of 150
		// at that index reads "150%".
		assertEquals(ratios.get(zoom) + "%", text(R.id.zoomText));
		// Without a headset, volume down steps the hardware zoom back by one index.
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(ratios.get(zoom - 1) + "%", text(R.id.zoomText));
		assertEquals(zoom - 1, params().getZoom());
		// Holding - goes all the way back to index 0, shown as 100%.
		hold(R.id.lessZoom, () -> params().getZoom() == 0);
		assertEquals("100%", text(R.id.zoomText));
	}

	@Test
	public void softwareZoomGrowsThePreviewByItsStepsUpToMaxZoomAndThePhotoIsTheCentreCrop() {
		// Application zoom with 50-point steps.
		back.edit().putBoolean("hardwareZoomSelected", false).putInt("zoomSteps", 50).commit();
		start();
		View preview = view(R.id.camera_preview);
		int width = preview.getLayoutParams().width;
		// Held until 1000%, the top of the software zoom.
		hold(R.id.moreZoom, () -> text(R.id.zoomText).equals("1000%"));
		// The preview's width grows by the zoom factor, ten times at 1000%, within 10 pixels.
		assertEquals(width * 10, preview.getLayoutParams().width, 10);
		hold(R.id.lessZoom, () -> text(R.id.zoomText).equals("100%"));
		// From 100%, two volume-ups give 200%, so each key press adds the 50 points of zoomSteps.
		key(KeyEvent.KEYCODE_VOLUME_UP);
		key(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals("200%", text(R.id.zoomText));
		assertEquals(width * 2, preview.getLayoutParams().width, 2);
		// Software zoom leaves the camera's own zoom at 0.
		assertEquals(0, params().getZoom());
		Bitmap photo = shoot(() -> view(R.id.screenShooter).performClick());
		// The photo is the centre half of what the camera saw, scaled back to full size.
		Bitmap seen = seen();
		// At 200% photo pixel (x, y) comes from seen pixel (512 + x/2, 384 + y/2): the centre half
		// starts a quarter in, 2048/4 = 512 and 1536/4 = 384, so photo (1024, 768) stays at (1024,
		// 768) and photo (0, 0) is seen (512, 384).
		for (int[] p : new int[][] { { 0, 0 }, { 100, 768 }, { 1024, 768 }, { 2040, 1530 } }) {
			assertColor(seen.getPixel(512 + p[0] / 2, 384 + p[1] / 2), photo.getPixel(p[0], p[1]));
		}
	}

	@Test
	public void aCameraWithoutZoomZoomsTheSoftwareWay() {
		// Only camera 0's defaults change, before the screen opens and reads them.
		DeviceCamera.defaults(0).put("zoom-supported", "false");
		start();
		int width = view(R.id.camera_preview).getLayoutParams().width;
		key(KeyEvent.KEYCODE_VOLUME_UP);
		// One press gives 120%, the default step of 20, and the preview widens by the same 1.2.
		assertEquals("120%", text(R.id.zoomText));
		assertEquals(width * 1.2, view(R.id.camera_preview).getLayoutParams().width, 1);
		// The app must have stored hardwareZoomWorks as false; the default of true in the read
		// means a missing key fails.
		assertFalse(back.getBoolean("hardwareZoomWorks", true));
	}

	@Test
	public void modeButtonsCycleWithToastAndIconAndTheChoiceComesBackAfterPauseAndResume() {
		start();
		// Each row: the button, its label, the value after one click, that value's icon, the
		// camera parameter key and its value.
		Object[][] modes = {
				{ R.id.sceneImage, R.string.scene, R.string.action, R.drawable.scene_action_new, "scene-mode", "action" },
				{ R.id.focusImage, R.string.focus, R.string.macro, R.drawable.focus_macro_new, "focus-mode", "macro" },
				{ R.id.flashImage, R.string.flash, R.string.automatic, R.drawable.flash_auto_new, "flash-mode", "auto" },
				{ R.id.colorImage, R.string.color, R.string.mono, R.drawable.color_mono_new, "effect", "mono" },
				{ R.id.whiteBalanceImage, R.string.whiteBalance, R.string.incandescent, R.drawable.white_balance_incandescent_new, "whitebalance", "incandescent" } };
		for (Object[] m : modes) {
			// One click moves each mode on to its next value.
			view((int) m[0]).performClick();
			// The toast reads "label: value".
			assertEquals(zoomCamera.getString((int) m[1]) + ": " + zoomCamera.getString((int) m[2]), text(R.id.toast));
			assertEquals(m[5], params().get((String) m[4]));
			assertEquals(m[3], icon((int) m[0]));
		}
		// The flash choice is kept in back preferences as currentFlashMode.
		assertEquals("auto", back.getString("currentFlashMode", null));
		// After pause and resume, once previewing again, the camera parameters and icons must show
		// the same choices.
		controller.pause().resume();
		Device.waitFor(this::previewing);
		for (Object[] m : modes) {
			assertEquals(m[5], params().get((String) m[4]));
			assertEquals(m[3], icon((int) m[0]));
		}
	}

	@Test
	public void theTimerCyclesAndAShotCountsDownAndFiresOnceWhileASecondTapCancelsIt() {
		start();
		TextView timer = (TextView) view(R.id.timerButton);
		// From 0 each click moves to the next value: 2, 5, 10, back to 0, then 2.
		for (String seconds : new String[] { "2", "5", "10", "0", "2" }) {
			timer.performClick();
			assertEquals(seconds, timer.getText().toString());
		}
		// The timer choice is stored in seconds.
		assertEquals(2, back.getInt("timer", 0));
		View shooter = view(R.id.screenShooter);
		long start = System.currentTimeMillis();
		shooter.performClick();
		// The countdown text appears once the first tap starts the timer.
		Device.waitFor(() -> !text(R.id.timerCountdown).isEmpty());
		// A second tap during the countdown cancels it.
		shooter.performClick();
		Device.waitFor(() -> text(R.id.timerCountdown).isEmpty());
		// Cleared by the cancel: the 2 s timer would fire and clear it 2000 ms after the first tap at the earliest.
		assertTrue(System.currentTimeMillis() - start < 2000);
		shoot(() -> {
			shooter.performClick();
			// Waits for the last second, when the countdown reads "1"; the trash can stays hidden
			// meanwhile.
			Device.waitFor(() -> text(R.id.timerCountdown).equals("1"));
			assertEquals(View.INVISIBLE, view(R.id.trashCanImage).getVisibility());
		});
		Device.settle(300);
		// The countdown is cleared after the shot.
		assertEquals("", text(R.id.timerCountdown));
		// Only one photo, so the cancelled countdown never fired.
		assertEquals(1, shots().length);
	}

	@Test
	public void filterAndBorderGridsSetTheModeTheButtonTheOverlayAndThePhoto() {
		start();
		TextView filter = (TextView) view(R.id.filterButton);
		// The first click shows the filter grid and the second removes it from the view tree,
		// which a null parent shows.
		filter.performClick();
		assertTrue(zoomCamera.filtersScreen.isShown());
		filter.performClick();
		assertNull(zoomCamera.filtersScreen.getParent());
		filter.performClick();
		// Picking a filter by its tag also closes the grid.
		zoomCamera.filtersScreen.findViewWithTag(FilterEngine.Filters.RED).performClick();
		assertNull(zoomCamera.filtersScreen.getParent());
		assertEquals("FX\n1", filter.getText().toString());
		assertEquals(zoomCamera.getString(R.string.filter) + ": " + zoomCamera.getString(R.string.red), text(R.id.toast));
		TextView border = (TextView) view(R.id.borderButton);
		border.performClick();
		zoomCamera.bordersScreen.findViewWithTag(FilterEngine.Borders.SIMPLE_BLACK).performClick();
		assertNull(zoomCamera.bordersScreen.getParent());
		assertEquals("1", border.getText().toString());
		DeviceSurface surface = Shadow.extract(view(R.id.filter_surface));
		// Waits until the overlay has been drawn with the black border at its corner pixel (1, 1).
		Device.waitFor(() -> surface.shown() != null && surface.shown().getPixel(1, 1) == Color.BLACK);
		Bitmap overlay = surface.shown();
		// Red at 0x33 alpha, half opacity on the preview: alpha 255 * sqrt(0.2) = 114.
		int centre = overlay.getPixel(overlay.getWidth() / 2, overlay.getHeight() / 2);
		assertEquals(114, Color.alpha(centre), 1);
		assertColor(Color.RED, centre);
		Bitmap photo = shoot(() -> view(R.id.screenShooter).performClick());
		// Pixel (5, 5) of the photo lies in the black border.
		assertColor(Color.BLACK, photo.getPixel(5, 5));
		int o = seen().getPixel(1800, 300);
		// The red filter blends into the photo at 0x33/255 = 0.2: each channel keeps 0.8 of what
		// was seen and red gains 0.2 * 255 = 51, e.g. a seen red of 100 becomes 80 + 51 = 131.
		assertColor(Color.rgb((int) (Color.red(o) * .8 + 51), (int) (Color.green(o) * .8), (int) (Color.blue(o) * .8)), photo.getPixel(1800, 300));

		// A double border and a texture filter take the preview's opacity too: the inner band's 0x66
		// becomes 255 * sqrt(0x66 / 255) = 161, the snow's alpha 128 becomes 180.
		filter.performClick();
		// The filter with tag -1 leaves the middle row without alpha, which the wait below checks.
		zoomCamera.filtersScreen.findViewWithTag(-1).performClick();
		border.performClick();
		zoomCamera.bordersScreen.findViewWithTag(FilterEngine.Borders.DOUBLE_BLACK).performClick();
		// Waits for both: no filter in the middle and the double border's inner band drawn at the
		// top centre.
		Device.waitFor(() -> mostAlpha(surface.shown()) == 0 && Color.alpha(surface.shown().getPixel(surface.shown().getWidth() / 2, 15)) > 0);
		assertEquals(161, Color.alpha(surface.shown().getPixel(surface.shown().getWidth() / 2, 15)), 1);
		filter.performClick();
		zoomCamera.filtersScreen.findViewWithTag(FilterEngine.Filters.SNOW).performClick();
		Device.waitFor(() -> mostAlpha(surface.shown()) > 0);
		assertEquals(180, mostAlpha(surface.shown()), 1);
	}

	/** The highest alpha along the middle row, away from any border. */
	private static int mostAlpha(Bitmap overlay) {
		int most = 0;
		// Skips 40 pixels at each end of the row so the border's alpha is not counted.
		for (int x = 40; x < overlay.getWidth() - 40; x++) {
			most = Math.max(most, Color.alpha(overlay.getPixel(x, overlay.getHeight() / 2)));
		}
		return most;
	}

	@Test
	public void aListedModelWithASmallDefaultPictureSizeIsRaisedThenCappedAt1600x1200() {
		// The listed model and a 640x480 default picture size are set before the screen opens,
		// since the app reads them when opening the camera.
		ShadowBuild.setModel("Nexus S");
		DeviceCamera.defaults(0).put("picture-size", "640x480");
		start();
		// Raised from 640x480, yet 1600x1200 rather than the 2048x1536 the camera also offers.
		assertEquals("1600x1200", params().getPictureSize().width + "x" + params().getPictureSize().height);
	}

	@Test
	public void aPreviewAsLargeAsTheScreenShowsNoBarsAndTheOverlayCoversIt() {
		// Pictures and previews of the screen's shape (470x320)
		DeviceCamera.defaults(0).put("picture-size-values", "1880x1280");
		DeviceCamera.defaults(0).put("picture-size", "1880x1280");
		DeviceCamera.defaults(0).put("preview-size-values", "940x640,640x480");
		start();
		// With the preview filling the screen, none of the four padding bars shows.
		for (int id : new int[] { R.id.padding1, R.id.padding2, R.id.padding3, R.id.padding4 }) {
			assertEquals(View.INVISIBLE, view(id).getVisibility());
		}
		RelativeLayout.LayoutParams overlay = (RelativeLayout.LayoutParams) view(R.id.filter_surface).getLayoutParams();
		// The filter overlay starts at the corner and covers the whole 470x320 screen.
		assertEquals("0,0 470x320", overlay.leftMargin + "," + overlay.topMargin + " " + overlay.width + "x" + overlay.height);
	}

	@Test
	public void draggingTheFocusMarkSetsTheFocusAndMeteringAreasAroundIt() {
		start();
		drag();
		// The mark ends at (334.8, 209.8) on the 470x320 screen, in camera coordinates (334.8/470
		// * 2000 - 1000, 209.8/320 * 2000 - 1000) = (424, 311); the focus area is 200 across and
		// the metering area 400 across, both around that point.
		assertAreas(new Rect(324, 211, 524, 411), new Rect(224, 111, 624, 511));
		RelativeLayout.LayoutParams mark = (RelativeLayout.LayoutParams) view(R.id.focusMark).getLayoutParams();
		// Both margins are packed into one number, so one assertion checks left 294 and top 169.
		assertEquals(294 * 1000 + 169, mark.leftMargin * 1000 + mark.topMargin);
		assertEquals(View.INVISIBLE, view(R.id.trashCanImage).getVisibility());
	}

	@Test
	public void turnedUpsideDownThePreviewTheFocusAreasAndThePhotoTurnHalfRound() {
		start();
		shadowOf(zoomCamera.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		Device.waitFor(() -> shadowOf(camera()).getDisplayOrientation() == 180);
		drag();
		// Turned half round, both areas are the same rectangles mirrored through the centre, every
		// coordinate negated.
		assertAreas(new Rect(-524, -411, -324, -211), new Rect(-624, -511, -224, -111));
		Bitmap photo = shoot(() -> view(R.id.screenShooter).performClick());
		Bitmap seen = seen();
		for (int[] p : new int[][] { { 0, 0 }, { 682, 768 }, { 1366, 768 }, { 2040, 1530 } }) {
			// Turned half round, photo pixel (x, y) is seen pixel (2047 - x, 1535 - y), e.g. (0,
			// 0) comes from (2047, 1535).
			assertColor(seen.getPixel(2047 - p[0], 1535 - p[1]), photo.getPixel(p[0], p[1]));
		}
		// Turned back, the focus area turns with it.
		shadowOf(zoomCamera.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		// Rotation 90 gives display orientation 0, and the focus area returns to its unrotated
		// place.
		Device.waitFor(() -> shadowOf(camera()).getDisplayOrientation() == 0);
		assertEquals(new Rect(324, 211, 524, 411), params().getFocusAreas().get(0).rect);
	}

	@Test
	public void theSwitchButtonTurnsToTheFrontCameraAndBackEachWithItsOwnPreferences() {
		start();
		View button = view(R.id.switchCameraImage);
		button.performClick();
		assertEquals(zoomCamera.getString(R.string.switchingCamera), text(R.id.toast));
		// Switched when camera 1 was the last opened and its 1280-wide picture size applies.
		Device.waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 1 && params().getPictureSize().width == 1280);
		// The flash button is hidden while the front camera is on.
		assertEquals(View.INVISIBLE, view(R.id.flashImage).getVisibility());
		view(R.id.sceneImage).performClick();
		SharedPreferences front = app.getSharedPreferences(ZoomCamera.PREFS_FILE_FRONT, 0);
		// The scene change goes to the front camera's own file.
		assertEquals("portrait", front.getString("currentSceneMode", null));
		button.performClick();
		Device.waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 0 && params().getPictureSize().width == 2048);
		// Back on camera 0, the scene is still auto, so the front camera's choice did not carry
		// over.
		assertEquals("auto", params().getSceneMode());
		assertEquals(R.drawable.scene_auto_new, icon(R.id.sceneImage));
		assertEquals(View.VISIBLE, view(R.id.flashImage).getVisibility());
	}

	private void start() {
		// setup runs the full start of the activity; the settle after it lets the camera open and
		// the preview start.
		controller = Robolectric.buildActivity(ZoomCamera.class, new Intent(Intent.ACTION_MAIN)).setup();
		zoomCamera = controller.get();
		Device.settle(300);
	}

	private View view(int id) {
		return zoomCamera.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private int icon(int id) {
		return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	private Camera camera() {
		// Reads the activity's private mCamera field, so the field's name must stay as it is.
		return ReflectionHelpers.getField(zoomCamera, "mCamera");
	}

	private Camera.Parameters params() {
		return camera().getParameters();
	}

	private boolean previewing() {
		return shadowOf(camera()).isPreviewing();
	}

	private File[] shots() {
		// Only names starting with IMG_2 count, which keeps the planted IMG_1.jpg out.
		return ZoomCamera.imagesDirectory(app).listFiles((dir, name) -> name.startsWith("IMG_2"));
	}

	private static Bitmap seen() {
		byte[] jpeg = DeviceCamera.jpeg(2048, 1536);
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}

	private void key(int code) {
		// Calls onKeyDown straight, with no key-up event.
		zoomCamera.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	/** Shoots, waits for the new thumbnail on the gallery button and the preview again, and gives the saved photo. */
	private Bitmap shoot(Runnable trigger) {
		File photo = Device.shoot(zoomCamera, trigger);
		Device.waitFor(this::previewing);
		assertEquals(View.INVISIBLE, view(R.id.trashCanImage).getVisibility());
		Device.settle(250); // the app waits 200 ms after the preview before the next shot
		return BitmapFactory.decodeFile(photo.getPath());
	}

	private void hold(int id, BooleanSupplier until) {
		// DOWN, wait for the condition, then UP: the buttons act while held, and the settle after
		// release lets the last step land.
		view(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Device.waitFor(until);
		view(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		Device.settle(200);
	}

	/** Drags the focus mark from the screen centre (235, 160) to (334.8, 209.8) on the 470x320 screen. */
	private void drag() {
		View shooter = view(R.id.screenShooter);
		// Touching down and moving by 100 by 50 drags the mark instead of tapping.
		shooter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 188, 113, 0));
		Device.settle(200);
		shooter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 288, 163, 0));
		Device.settle(350);
		shooter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 288, 163, 0));
	}

	private void assertAreas(Rect focus, Rect metering) {
		assertEquals(Arrays.asList(new Camera.Area(focus, 1000)), params().getFocusAreas());
		assertEquals(Arrays.asList(new Camera.Area(metering, 1000)), params().getMeteringAreas());
	}

	private static void assertColor(int expected, int actual) {
		// Shifts 0, 8 and 16 check blue, green and red; alpha is not compared.
		for (int shift = 0; shift < 24; shift += 8) {
			// Each channel may differ by up to 30, and a failure shows the actual colour in hex.
			assertEquals(Integer.toHexString(actual), expected >> shift & 0xff, actual >> shift & 0xff, 30);
		}
	}
}
