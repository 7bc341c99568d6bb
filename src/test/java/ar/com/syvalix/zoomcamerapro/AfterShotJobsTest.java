/*
 * Robolectric tests that drive the camera screen through its after-shot actions (delete, share,
 * handing a photo to another app), its error dialogs and its battery and space readouts. Each test
 * starts the screen through camera(), which seeds folders and preferences first. It then acts
 * through view clicks and waits with Device.waitFor and Device.settle, because saving, deleting
 * and thumbnail work run on the app's own threads and post back to the main looper.
 */
package ar.com.syvalix.zoomcamerapro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import ar.com.syvalix.zoomcamerapro.stubs.DeviceCamera;

@RunWith(RobolectricTestRunner.class)
public class AfterShotJobsTest {

	/**
	 * The Robolectric application, used by the helpers for preferences and broadcasts.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Every test starts from a reset device with the battery at 80 %.
		Device.setUp(80);
		// The device's card is mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The camera screen on a device where the app ran before (its folders and gallery list exist). */
	private ZoomCamera camera(Intent intent, int showPreview) {
		// mkdirs also makes the zoomCamera folder itself, so both the photo folder and its thumbs
		// folder exist.
		new File(Environment.getExternalStorageDirectory(), "zoomCamera/thumbs").mkdirs();
		// commit writes synchronously, so the value is in place before the activity is built.
		app.getSharedPreferences(ZoomCamera.PREFS_FILE, 0).edit().putInt("showPreview", showPreview).commit();
		return Device.start(ZoomCamera.class, intent);
	}

	private static void tap(ZoomCamera camera) {
		camera.findViewById(R.id.screenShooter).performClick();
	}

	private static File thumb(File photo) {
		// The thumbnail has the photo's name, in a thumbs folder next to the photo.
		return new File(photo.getParentFile(), "thumbs/" + photo.getName());
	}

	private String galleryList() {
		// "not-set" tells a missing list apart from one that exists but lacks the name.
		return app.getSharedPreferences(ZoomCamera.GALLERY_PREFS_FILE, 0).getString("files", "not-set");
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs the work the click posted, such as the dialog's handlers.
		Device.settle(100);
	}

	private static void assertShared(ZoomCamera camera, File photo) {
		// getNextStartedActivity removes the intent it returns, so a second call sees the next one
		// or null.
		Intent chooser = shadowOf(camera).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The chooser wraps a send intent whose stream is the photo's file URI, and sharing must
		// leave the file in place.
		assertEquals(Uri.fromFile(photo), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(photo.exists());
	}

	@Test
	public void deleteAfterShotRemovesFileThumbnailAndGalleryEntry() {
		ZoomCamera camera = camera(new Intent(Intent.ACTION_MAIN), 1);
		File photo = Device.shoot(camera);
		// A new photo goes to the front of the gallery list.
		assertTrue(galleryList().startsWith(photo.getName()));

		camera.findViewById(R.id.trashCanImage).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// Deleting runs off the main thread, so the test waits until both files are gone.
		Device.waitFor(() -> !photo.exists() && !thumb(photo).exists());
		assertFalse(galleryList().contains(photo.getName()));
		// With its photo deleted, the trash button is hidden.
		assertEquals(View.INVISIBLE, camera.findViewById(R.id.trashCanImage).getVisibility());
	}

	@Test
	public void shareAfterShotOffersTheFile() {
		ZoomCamera camera = camera(new Intent(Intent.ACTION_MAIN), 1);
		File photo = Device.shoot(camera);

		camera.findViewById(R.id.sendImage).performClick();
		assertShared(camera, photo);
	}

	@Test
	public void shareWhileProcessingRunsOnceSaved() {
		ZoomCamera camera = camera(new Intent(Intent.ACTION_MAIN), 0);
		// The tap and the share happen while the photo is still being saved, and nothing may start
		// until the save ends.
		File photo = Device.shoot(camera, () -> {
			tap(camera);
			camera.findViewById(R.id.sendImage).performClick();
			assertNull(shadowOf(camera).getNextStartedActivity());
		});
		assertShared(camera, photo);
	}

	@Test
	public void deleteWhileProcessingRunsOnceSaved() {
		ZoomCamera camera = camera(new Intent(Intent.ACTION_MAIN), 0);
		// The delete is asked for before lastPhoto is set, so it has to be held until the save
		// ends.
		tap(camera);
		camera.findViewById(R.id.trashCanImage).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

		Device.waitFor(() -> camera.lastPhoto != null && !camera.lastPhoto.exists());
		// Gives any late save work time to run, then checks that the deleted files stayed gone.
		Device.settle(500);
		assertFalse(camera.lastPhoto.exists());
		assertFalse(thumb(camera.lastPhoto).exists());
		assertFalse(galleryList().contains(camera.lastPhoto.getName()));
		// A held delete must leave hadErrors at 0.
		assertEquals(0, app.getSharedPreferences(ZoomCamera.PREFS_FILE, 0).getInt("hadErrors", 0));
	}

	@Test
	public void captureForAnotherAppCopiesThePhotoToExtraOutput() {
		File output = new File(Environment.getExternalStorageDirectory(), "output.jpg");
		ZoomCamera camera = camera(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output)), 0);
		tap(camera);
		// The ok button shows once the shot is ready to hand back.
		Device.waitFor(() -> camera.findViewById(R.id.okButton).getVisibility() == View.VISIBLE);

		camera.findViewById(R.id.okButton).performClick();
		Device.waitFor(camera::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		// 2048 is the stub camera's picture width, so the copy is the full photo.
		assertEquals(2048, BitmapFactory.decodeFile(output.getPath()).getWidth());
	}

	@Test
	public void captureForAnotherAppIsCancelledWhenExtraOutputCannotBeWritten() throws Exception {
		// A plain file stands where a folder is needed, so writing below it fails.
		File notAFolder = new File(Environment.getExternalStorageDirectory(), "file");
		notAFolder.createNewFile();
		ZoomCamera camera = camera(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(notAFolder, "output.jpg"))), 0);
		tap(camera);
		Device.waitFor(() -> camera.findViewById(R.id.okButton).getVisibility() == View.VISIBLE);

		camera.findViewById(R.id.okButton).performClick();
		Device.waitFor(camera::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
	}

	@Test
	public void aPhotoFolderThatCannotBeMadeShowsTheProblemAndThePreviewComesBack() throws Exception {
		File notAFolder = new File(Environment.getExternalStorageDirectory(), "file");
		notAFolder.createNewFile();
		app.getSharedPreferences(ZoomCamera.PREFS_FILE, 0).edit().putString("directory", new File(notAFolder, "photos").getPath()).commit();
		ZoomCamera camera = camera(new Intent(Intent.ACTION_MAIN), 0);
		tap(camera);
		Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(camera.getString(R.string.problemMessage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// mCamera is private, so it is read by reflection. The preview must be running again after
		// the problem.
		Device.waitFor(() -> shadowOf((Camera) ReflectionHelpers.getField(camera, "mCamera")).isPreviewing());
		// No photo is recorded when the save failed.
		assertNull(camera.lastPhoto);
	}

	@Test
	public void captureForAnotherAppReturnsTheUriAfterACancelledShot() {
		ZoomCamera camera = camera(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 0);
		tap(camera);
		// Cancel only shows after a shot, together with the ok button.
		Device.waitFor(() -> camera.findViewById(R.id.cancelButton).getVisibility() == View.VISIBLE);
		camera.findViewById(R.id.cancelButton).performClick();
		// Cancel hides the buttons and leaves the screen open for a new shot.
		Device.waitFor(() -> camera.findViewById(R.id.cancelButton).getVisibility() == View.INVISIBLE);
		assertFalse(camera.isFinishing());

		Device.settle(300); // the camera focuses again after the preview restarts
		tap(camera);
		Device.waitFor(() -> camera.findViewById(R.id.okButton).getVisibility() == View.VISIBLE);
		camera.findViewById(R.id.okButton).performClick();
		Device.waitFor(camera::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		// The returned URI is the second photo's, not the cancelled one's.
		assertEquals(Uri.fromFile(camera.lastPhoto), shadowOf(camera).getResultIntent().getData());
		assertTrue(camera.lastPhoto.exists());
	}

	private static void assertBattery(ZoomCamera camera, String text, int icon, int color) {
		TextView batteryText = (TextView) camera.findViewById(R.id.batteryText);
		Device.waitFor(() -> batteryText.getText().toString().equals(text));
		// getCreatedFromResId tells which drawable resource the icon was made from.
		assertEquals(icon, shadowOf(((ImageView) camera.findViewById(R.id.batteryIcon)).getDrawable()).getCreatedFromResId());
		assertEquals(color, batteryText.getCurrentTextColor());
	}

	@Test
	public void batteryIconAndTextFollowTheLevelAndItsThresholds() {
		ZoomCamera camera = camera(new Intent(Intent.ACTION_MAIN), 0);
		Device.battery(15);
		// 15 % counts as low and shows in red. The step from high to full lies between 85 and 86.
		assertBattery(camera, "15%", R.drawable.battery_low, 0xffff2222);
		Device.battery(50);
		assertBattery(camera, "50%", R.drawable.battery_middle, 0xffffffff);
		Device.battery(85);
		assertBattery(camera, "85%", R.drawable.battery_high, 0xffffffff);
		Device.battery(86);
		assertBattery(camera, "86%", R.drawable.battery_full, 0xffffffff);
	}

	@Test
	public void spaceTextShowsPhotosThatFitAndRecordingTimeLeft() {
		ZoomCamera camera = camera(new Intent(Intent.ACTION_MAIN), 0);
		// 4,096,000,000 bytes free: 10497 photos of about 390 KB (2048x1536, normal quality), or 2708 s
		// of video at the camera's 12 Mbit/s + 96 kbit/s high quality profile.
		ShadowStatFs.registerStats(camera.directory, 2000000, 1000000, 1000000);
		TextView space = (TextView) camera.findViewById(R.id.sdText);
		Device.waitFor(() -> space.getText().toString().equals("10497"));

		// The mode button switches to video, so the text shows recording time instead of a photo
		// count.
		camera.findViewById(R.id.modeImage).performClick();
		// 2708 s is 45 min 8 s, shown as 00:45:08.
		Device.waitFor(() -> space.getText().toString().equals("00:45:08"));
	}

	@Test
	public void cameraThatCannotBeOpenedShowsRetryExitDialogAndRetryOpensIt() {
		// With no camera info the camera cannot be opened, and the retry/exit dialog shows.
		ShadowCamera.clearCameraInfo();
		ZoomCamera camera = camera(new Intent(Intent.ACTION_MAIN), 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(camera.getString(R.string.cameraNotAvailable), shadowOf(dialog).getMessage().toString());
		// No preview view is added while the camera cannot be opened.
		assertEquals(0, ((ViewGroup) camera.findViewById(R.id.camera_preview)).getChildCount());

		// The cameras are back before the retry, so opening succeeds and the preview is added.
		DeviceCamera.setUp();
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, ((ViewGroup) camera.findViewById(R.id.camera_preview)).getChildCount());
		// The latest dialog is still the first one, so a retry that works shows no new dialog.
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void retryThatFailsAsksAgainAndExitCloses() {
		ShadowCamera.clearCameraInfo();
		ZoomCamera camera = camera(new Intent(Intent.ACTION_MAIN), 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		// A failed retry shows a new dialog instead of reusing the old one, and the screen stays
		// open.
		assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(camera.isFinishing());

		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		// Exit, the negative button, finishes the screen.
		assertTrue(camera.isFinishing());
	}

	@Test
	public void problemShowsTheDialogAndStoresHadErrors() {
		// Without preview sizes in the back camera's parameters, setting the camera up fails and
		// the problem dialog shows.
		DeviceCamera.defaults(0).remove("preview-size-values");
		ZoomCamera camera = camera(new Intent(Intent.ACTION_MAIN), 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(camera.getString(R.string.problemMessage), shadowOf(dialog).getMessage().toString());
		assertEquals(1, app.getSharedPreferences(ZoomCamera.PREFS_FILE, 0).getInt("hadErrors", 0));
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		// OK only closes the dialog.
		assertFalse(dialog.isShowing());
	}
}
