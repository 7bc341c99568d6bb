/*
 * Exercises the Settings screen and the menu screens around the camera: the lists of sizes and
 * options, where each choice is saved, the folder chooser, and how the camera behaves when it
 * comes back. openSettings starts ZoomCamera if needed, clicks its settings button, pauses and
 * stops it, and waits for mCamera to go null before building Settings from the started intent.
 * backToCamera clicks back in Settings and restarts the same controller, which the camera field
 * holds between the two calls, so openSettings has to run first. Saved choices are read straight
 * from the back and front preference files.
 */
package ar.com.syvalix.zoomcamerapro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import ar.com.syvalix.zoomcamerapro.stubs.DeviceCamera;
import ar.com.syvalix.zoomcamerapro.stubs.DeviceSurface;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSurface.class)
public class SettingsJobsTest {

	/**
	 * The back and front cameras' preference files, read directly to check where choices land.
	 */
	private static final String BACK = "ar.com.syvalix.zoomcamera", FRONT = BACK + "_front";
	/**
	 * Set by startCamera and reused by openSettings and backToCamera.
	 */
	private ActivityController<ZoomCamera> camera;

	@Before
	public void setUp() {
		Device.setUp(80);
	}

	@Test
	public void settingsListTheCameraSizesAndTheCameraUsesTheChoices() throws Exception {
		Settings settings = openSettings();
		Spinner sizes = settings.findViewById(R.id.resolutionSelector), zoomType = settings.findViewById(R.id.zoomTypeSelector);
		// items gives the choices in brackets, then the selected one.
		assertEquals("[2048x1536, 1600x1200, 1280x960, 1280x720, 640x480] 2048x1536", items(sizes));
		assertEquals("[1280x720, 640x480, 320x240] 1280x720", items(settings.findViewById(R.id.videoResolutionSelector)));
		assertEquals("[10, 20, 30, 40, 50] 20", items(settings.findViewById(R.id.zoomStepsSelector)));
		assertEquals("[Low, Medium, High] Medium", items(settings.findViewById(R.id.qualitySelector)));
		assertEquals("[Application, Phone] Phone", items(zoomType));
		// The zoom steps row is hidden while Phone zoom is chosen.
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.zoomStepsLine).getVisibility());

		pick(sizes, 4);
		pick(settings.findViewById(R.id.qualitySelector), 0);
		pick(zoomType, 0);
		// Choosing Application zoom brings the zoom steps row back.
		assertEquals(View.VISIBLE, settings.findViewById(R.id.zoomStepsLine).getVisibility());
		pick(settings.findViewById(R.id.zoomStepsSelector), 4);
		SharedPreferences back = prefs(BACK);
		// Index 4 of sizes is 640x480, quality index 0 is stored as 0, steps index 4 is 50, and
		// zoom type 0 stores hardwareZoomSelected as false.
		assertEquals("640x480 0 50 false", back.getString("currentPictureSize", null) + " " + back.getInt("quality", -1) + " "
				+ back.getInt("zoomSteps", -1) + " " + back.getBoolean("hardwareZoomSelected", true));

		ZoomCamera zoomCamera = backToCamera(settings);
		File photo = Device.shoot(zoomCamera);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photo.getPath(), bounds);
		assertEquals("640x480", bounds.outWidth + "x" + bounds.outHeight);
		// Low quality is JPEG quality 50, whose luminance table starts with the standard 16.
		byte[] jpeg = Files.readAllBytes(photo.toPath());
		int table = 0;
		while (!((jpeg[table] & 0xFF) == 0xFF && (jpeg[table + 1] & 0xFF) == 0xDB)) table++;
		// Two marker bytes, two length bytes and one precision and id byte come first, so offset 5
		// is the table's first value.
		assertEquals(16, jpeg[table + 5]);
		// Application zoom in steps of 50.
		zoomCamera.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// From 100%, one volume-up adds the 50-point step chosen above.
		assertEquals("150%", ((TextView) zoomCamera.findViewById(R.id.zoomText)).getText().toString());
	}

	@Test
	public void optionRowsAndBoxesSetBothCamerasAndTheCameraAndButtonFollow() {
		Settings settings = openSettings();
		// Clicking a row and clicking its checkbox both toggle the setting.
		settings.findViewById(R.id.silenceShutterLine).performClick();
		settings.findViewById(R.id.showPreviewCheckbox).performClick();
		settings.findViewById(R.id.runWithButtonLine).performClick();
		for (String file : new String[] { BACK, FRONT }) {
			SharedPreferences p = prefs(file);
			// The runWithButton row click left it at 0, and the checkbox click below turns it to
			// 1.
			assertEquals("1 1 0", p.getInt("silenceShutter", -1) + " " + p.getInt("showPreview", -1) + " " + p.getInt("runWithButton", -1));
		}
		// With runWithButton 0, the camera button starts no activity.
		assertNull(pressCameraButton());
		settings.findViewById(R.id.runWithButtonCheckbox).performClick();
		assertEquals(1, prefs(FRONT).getInt("runWithButton", -1));
		// With it on, the camera button opens the camera screen.
		assertEquals(ZoomCamera.class.getName(), pressCameraButton().getComponent().getClassName());

		ZoomCamera zoomCamera = backToCamera(settings);
		ShadowCamera device = shadowOf((Camera) ReflectionHelpers.getField(zoomCamera, "mCamera"));
		// silenceShutter turns the camera's shutter sound off.
		assertFalse(device.isShutterSoundEnabled());
		Device.shoot(zoomCamera);
		// The photo stays on screen with its buttons instead of the preview coming back.
		assertEquals(View.VISIBLE, zoomCamera.findViewById(R.id.sendImage).getVisibility());
		assertFalse(device.isPreviewing());
	}

	@Test
	public void folderChooserBrowsesToAUnitAndTheSelectedFolderGetsThePhotos() {
		Settings settings = openSettings();
		File storage = Environment.getExternalStorageDirectory(), images = new File(storage, "zoomCamera"), chosen = new File(storage, "Chosen");
		// Made in unsorted order, so the chooser must list them sorted without regard to case: A,
		// b, c.
		for (String name : new String[] { "b", "A", "c" }) {
			new File(images, name).mkdirs();
		}
		chosen.mkdirs();
		// A gallery file list is stored first, and changing the folder must reset it to not-set.
		prefs(BACK + ".gallery").edit().putString("files", "IMG_1.jpg;").commit();
		settings.findViewById(R.id.directoryLine).performClick();
		Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
		DirectoryChooser chooser = Robolectric.buildActivity(DirectoryChooser.class, request).setup().get();
		LinearLayout list = chooser.findViewById(R.id.directoriesContainer);
		// The heading is the current folder, then the parent line, then its subfolders.
		assertEquals("[" + images + ", < Parent, A, b, c]", lines(list));

		list.getChildAt(2).performClick();
		assertEquals("[" + storage + ", < Parent, Chosen, zoomCamera]", lines(list));
		// Climbs until the parent line's tag is empty, with 30 as a bound so the loop always ends.
		for (int up = 0; up < 30 && list.getChildAt(2).getTag().toString().length() > 0; up++) {
			list.getChildAt(2).performClick();
		}
		// Climbing ends at the root folder.
		assertEquals("/", lines(list).substring(1, 2));
		// At the root, the parent line leads to the list of storage units.
		assertEquals("< Storage units", ((TextView) ((ViewGroup) list.getChildAt(2)).getChildAt(0)).getText().toString());
		list.getChildAt(2).performClick();
		assertTrue(lines(list), lines(list).startsWith("[Storage units, " + storage + ", "));
		list.getChildAt(2).performClick();
		((ViewGroup) list.getChildAt(3)).getChildAt(1).performClick();

		// Choosing a folder closes the chooser.
		assertTrue(chooser.isFinishing());
		// The chooser's result is handed to Settings by hand, as the two activities are built
		// separately.
		shadowOf(settings).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertEquals(chosen.getPath(), prefs(BACK).getString("directory", null));
		// After a folder change the stored gallery list reads not-set.
		assertEquals("not-set", prefs(BACK + ".gallery").getString("files", null));
		assertEquals(chosen.getPath(), ((TextView) settings.findViewById(R.id.directoryTextView)).getText().toString());
		assertEquals(chosen, Device.shoot(backToCamera(settings)).getParentFile());
	}

	@Test
	public void rateAppRowOpensRateAppAndBackClosesSettings() {
		Settings settings = openSettings();
		settings.findViewById(R.id.rateAppLine).performClick();
		assertEquals(RateApp.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		settings.findViewById(R.id.backButton).performClick();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void theMenuOpensHelpAndAboutWhichShowTheirTextsAndGoBack() {
		ZoomCamera zoomCamera = startCamera();
		assertTrue(shownThenBack(Robolectric.buildActivity(Help.class, open(zoomCamera, ZoomCamera.MENU_HELP, Help.class)).setup().get())
				.startsWith("Zoom: touch the + and - buttons"));
		assertTrue(shownThenBack(Robolectric.buildActivity(About.class, open(zoomCamera, ZoomCamera.MENU_ABOUT, About.class)).setup().get())
				.startsWith("Zoom Camera Pro\nVersion 1.0\n"));
	}

	@Test
	public void theMenuOpensSettingsOfTheCurrentCameraWhichUseItsFile() {
		ZoomCamera zoomCamera = startCamera();
		zoomCamera.findViewById(R.id.switchCameraImage).performClick();
		Device.waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 1);
		Settings settings = Robolectric.buildActivity(Settings.class, open(zoomCamera, ZoomCamera.MENU_SETTINGS, Settings.class)).setup().get();
		Spinner sizes = settings.findViewById(R.id.resolutionSelector);
		// The front camera's own sizes, so Settings opened from the menu follows the current
		// camera.
		assertEquals("[1280x960, 640x480] 1280x960", items(sizes));
		pick(sizes, 1);
		assertEquals("640x480", prefs(FRONT).getString("currentPictureSize", null));
		// The back camera's size is untouched.
		assertEquals("2048x1536", prefs(BACK).getString("currentPictureSize", null));
	}

	@Test
	public void aCameraWithoutVideoSizesOrZoomHidesThoseRowsButKeepsZoomSteps() {
		// Camera 0 loses its video sizes and its zoom before Settings reads them.
		DeviceCamera.defaults(0).remove("video-size-values");
		DeviceCamera.defaults(0).put("zoom-supported", "false");
		Settings settings = openSettings();
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.videoResolutionLine).getVisibility());
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.zoomTypeLine).getVisibility());
		// The zoom steps row stays, as software zoom remains available.
		assertEquals(View.VISIBLE, settings.findViewById(R.id.zoomStepsLine).getVisibility());
	}

	@Test
	public void leavingTheChooserWithBackOrOpeningItWithoutAFolderChangesNothing() {
		Settings settings = openSettings();
		settings.findViewById(R.id.directoryLine).performClick();
		Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
		DirectoryChooser chooser = Robolectric.buildActivity(DirectoryChooser.class, request).setup().get();
		// Back leaves the chooser without choosing.
		pressBack(chooser);
		shadowOf(settings).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertFalse(prefs(BACK).contains("directory"));
		assertEquals(request.getStringExtra("directory"), ((TextView) settings.findViewById(R.id.directoryTextView)).getText().toString());
		// Opened without a directory extra, the chooser finishes at once.
		assertTrue(Robolectric.buildActivity(DirectoryChooser.class, new Intent()).setup().get().isFinishing());
	}

	private ZoomCamera startCamera() {
		// Started as from the launcher.
		camera = Robolectric.buildActivity(ZoomCamera.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		Device.settle(300);
		return camera.get();
	}

	/** The camera screen's settings button, as the user leaves the camera for Settings. */
	private Settings openSettings() {
		ZoomCamera zoomCamera = camera == null ? startCamera() : camera.get();
		zoomCamera.findViewById(R.id.settingsImage).performClick();
		Intent intent = shadowOf(zoomCamera).getNextStartedActivity();
		// The camera screen must be paused and stopped, as when leaving for Settings.
		camera.pause().stop();
		// Leaving for Settings, the app releases the camera on a worker thread.
		Device.waitFor(() -> ReflectionHelpers.getField(zoomCamera, "mCamera") == null);
		return Robolectric.buildActivity(Settings.class, intent).setup().get();
	}

	private ZoomCamera backToCamera(Settings settings) {
		settings.findViewById(R.id.backButton).performClick();
		assertTrue(settings.isFinishing());
		// Same controller as before, taken through restart and resume as on returning from
		// Settings.
		camera.restart().resume();
		Device.waitFor(() -> shadowOf((Camera) ReflectionHelpers.getField(camera.get(), "mCamera")).isPreviewing());
		Device.settle(250); // the app takes no photo in the first 200 ms of a preview
		return camera.get();
	}

	private static Intent open(ZoomCamera zoomCamera, int menuItem, Class<? extends Activity> screen) {
		shadowOf(zoomCamera).clickMenuItem(menuItem);
		Intent intent = shadowOf(zoomCamera).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static String shownThenBack(Activity screen) {
		ViewGroup content = screen.findViewById(android.R.id.content);
		String text = ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString();
		pressBack(screen);
		assertTrue(screen.isFinishing());
		return text;
	}

	private static void pressBack(Activity screen) {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static Intent pressCameraButton() {
		// An ordered broadcast of the camera button, then idling the main looper so any receiver
		// runs before the check.
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(Intent.ACTION_CAMERA_BUTTON), null);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static SharedPreferences prefs(String file) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(file, 0);
	}

	/** The spinner's choices, then the chosen one. */
	private static String items(Spinner spinner) {
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < spinner.getCount(); i++) {
			items.add(spinner.getItemAtPosition(i));
		}
		return items + " " + spinner.getSelectedItem();
	}

	/** What the user picks in the spinner's drop-down. */
	private static void pick(Spinner spinner, int position) {
		spinner.setSelection(position);
		// Idling the main looper runs the selection listener, which is what stores the choice.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the chooser's lines: the heading, then each folder line's name. */
	private static String lines(LinearLayout list) {
		List<CharSequence> lines = new ArrayList<CharSequence>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View line = list.getChildAt(i);
			// A line that is a group gives its first child, the folder's name; a plain TextView,
			// the heading, is taken as it is.
			line = line instanceof ViewGroup ? ((ViewGroup) line).getChildAt(0) : line;
			if (line instanceof TextView) {
				lines.add(((TextView) line).getText());
			}
		}
		return lines.toString();
	}
}
