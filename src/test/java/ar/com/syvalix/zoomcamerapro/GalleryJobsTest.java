/*
 * Robolectric tests of the gallery grid and the photo viewer. Files are written straight into the
 * images folder with set modification times, the grid is read once it is laid out, and taps, long
 * presses and dialog answers are sent as events. Screens are started through start() so that
 * leave() can tear each one down after the test. Results between screens are passed by hand with
 * receiveResult, because Robolectric does not launch started activities itself.
 */
package ar.com.syvalix.zoomcamerapro;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import ar.com.syvalix.zoomcamerapro.stubs.DeviceCamera;

@RunWith(RobolectricTestRunner.class)
public class GalleryJobsTest {

	static final List<ActivityController<?>> started = new ArrayList<>();

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		started.add(controller);
		Device.settle(300);
		return controller.get();
	}

	/** The user leaves every screen (Gallery keeps its grid in a static field until it pauses). */
	@After
	public void leave() {
		for (ActivityController<?> controller : started) {
			// Runs the rest of each lifecycle in order: pause, stop, destroy.
			controller.pause().stop().destroy();
		}
		started.clear();
	}

	/** The file of this name in the images folder (its thumbs folder is made first). */
	static File inImages(String name) {
		File dir = ZoomCamera.imagesDirectory(RuntimeEnvironment.getApplication());
		// Making the thumbs folder also makes the images folder, so the gallery can write
		// thumbnails.
		new File(dir, "thumbs").mkdirs();
		return new File(dir, name);
	}

	static File photo(String name, int width, int height, long modified) throws Exception {
		File f = inImages(name);
		// DeviceCamera.jpeg gives a JPEG of this size that can be decoded.
		Files.write(f.toPath(), DeviceCamera.jpeg(width, height));
		// Modification times set the grid order, with the larger value shown first.
		f.setLastModified(modified);
		return f;
	}

	/** The stand-in clip; with a frame colour the device's media retriever knows it (320x240, 1 s). */
	static File clip(String name, long modified, int frameColor) throws Exception {
		File f = inImages(name);
		// The clip is a test resource, and its stream is closed when the copy ends.
		try (InputStream in = GalleryJobsTest.class.getResourceAsStream("/clip.3gp")) {
			Files.copy(in, f.toPath());
		}
		f.setLastModified(modified);
		// With colour 0 nothing is registered for this path, so the retriever has no size, length
		// or frame for it.
		if (frameColor != 0) {
			ShadowMediaMetadataRetriever.addMetadata(f.getPath(), METADATA_KEY_VIDEO_WIDTH, "320");
			ShadowMediaMetadataRetriever.addMetadata(f.getPath(), METADATA_KEY_VIDEO_HEIGHT, "240");
			ShadowMediaMetadataRetriever.addMetadata(f.getPath(), METADATA_KEY_DURATION, "1000");
			Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
			frame.eraseColor(frameColor);
			// The frame sits at 500000 µs, half-way into the 1 s clip.
			ShadowMediaMetadataRetriever.addFrame(f.getPath(), 500000, frame);
		}
		return f;
	}

	static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// metaState 0 means no keys are held.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	static void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
		// Lets the work posted by the tap run.
		Device.settle(100);
	}

	static GridView grid(Activity gallery, int items) {
		GridView grid = gallery.findViewById(R.id.galleryGrid);
		// The grid counts as ready only when the adapter is set and all items are both counted and
		// laid out as children.
		Device.waitFor(() -> grid.getAdapter() != null && grid.getCount() == items && grid.getChildCount() == items);
		return grid;
	}

	/** What a tap on an item changes: the checked items or the screen it opens. */
	static String state(GridView grid) {
		// peek leaves the started intent in place, so comparing states does not consume it.
		return grid.getCheckedItemPositions() + " " + shadowOf((Activity) grid.getContext()).peekNextStartedActivityForResult();
	}

	// The adapter refreshes the grid every 500 ms, and a refresh in the frame of a tap or long press
	// drops it (AbsListView skips them while its data changed), so the user lifts and tries again.
	static void tapItem(GridView grid, int position) {
		pressItem(grid, position, 0);
	}

	static void longPressItem(GridView grid, int position) {
		pressItem(grid, position, 800);
	}

	static void pressItem(GridView grid, int position, int millis) {
		String before = state(grid);
		// Up to three tries, stopping as soon as a press changed the state.
		for (int i = 0; i < 3 && before.equals(state(grid)); i++) {
			View item = grid.getChildAt(position);
			touch(grid, MotionEvent.ACTION_DOWN, item.getLeft() + 20, item.getTop() + 20);
			// Holding for 800 ms makes the press a long one; 0 makes it a tap.
			Device.settle(millis);
			// After a long press that changed nothing, the gesture is cancelled so its release is
			// not taken as a tap.
			int up = millis > 0 && before.equals(state(grid)) ? MotionEvent.ACTION_CANCEL : MotionEvent.ACTION_UP;
			touch(grid, up, item.getLeft() + 20, item.getTop() + 20);
			Device.settle(300);
		}
		// Fails when all three tries were dropped.
		assertNotEquals(before, state(grid));
	}

	static int pixel(ViewGroup item) {
		Bitmap shown = ((BitmapDrawable) ((ImageView) item.getChildAt(0)).getDrawable()).getBitmap();
		// The centre pixel of the item's first child, its thumbnail image.
		return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
	}

	/** OK on the dialog on screen. */
	static void accept() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	static boolean near(int a, int b) {
		// Sums the red, green and blue differences and ignores alpha. The limit of 30 allows for
		// JPEG loss.
		return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) < 30;
	}

	@Test
	public void gridListsNewestFirstAndMakesMissingThumbnails() throws Exception {
		Device.setUp(80);
		photo("IMG_1.jpg", 640, 480, 1000000);
		clip("VID_2.3gp", 2000000, Color.GREEN);
		clip("VID_3.3gp", 3000000, 0);
		// Ten bytes make no playable video: the file is listed but gets no thumbnail.
		Files.write(inImages("VID_4.3gp").toPath(), new byte[10]);
		// notes.txt is left out, so the grid shows 4 items.
		Files.write(inImages("notes.txt").toPath(), new byte[10]);
		GridView grid = grid(start(Gallery.class, new Intent(RuntimeEnvironment.getApplication(), Gallery.class)), 4);

		File thumbs = inImages("thumbs");
		// Grid child 2 is VID_2. VID_4 was written last, then come VID_3, VID_2 and IMG_1 by their
		// set times.
		Device.waitFor(() -> new File(thumbs, "IMG_1.jpg").exists() && new File(thumbs, "VID_3.jpg").exists() && near(pixel((ViewGroup) grid.getChildAt(2)), Color.GREEN));
		String[] names = { "VID_4.3gp", "VID_3.3gp", "VID_2.3gp", "IMG_1.jpg" };
		for (int i = 0; i < 4; i++) {
			ViewGroup item = (ViewGroup) grid.getChildAt(i);
			assertEquals(names[i], item.getTag());
			// Videos have a second child, the play mark, while the photo has only its image.
			assertEquals(i < 3 ? 2 : 1, item.getChildCount());
			if (i < 3) {
				assertEquals(R.drawable.gallery_play, shadowOf(((ImageView) item.getChildAt(1)).getDrawable()).getCreatedFromResId());
			}
		}
		Bitmap photoThumb = BitmapFactory.decodeFile(new File(thumbs, "IMG_1.jpg").getPath());
		// The thumbnail of a 640x480 photo is 320x180.
		assertEquals(320, photoThumb.getWidth());
		assertEquals(180, photoThumb.getHeight());
		// A clip with a frame gets it as thumbnail; one without gets the default; an empty file none.
		assertTrue(new File(thumbs, "VID_2_big.jpg").exists());
		Bitmap defaultThumb = BitmapFactory.decodeResource(grid.getResources(), R.drawable.default_thumb);
		// The two thumbnails are compared at their centre.
		assertTrue(near(defaultThumb.getPixel(160, 90), BitmapFactory.decodeFile(new File(thumbs, "VID_3.jpg").getPath()).getPixel(160, 90)));
		assertFalse(new File(thumbs, "VID_4.jpg").exists());
	}

	@Test
	public void tapOpensTheViewerAndBackToCameraClosesTheGallery() throws Exception {
		Device.setUp(80);
		photo("IMG_1.jpg", 640, 480, 1000000);
		clip("VID_2.3gp", 2000000, 0);
		Gallery gallery = start(Gallery.class, new Intent(RuntimeEnvironment.getApplication(), Gallery.class));
		GridView grid = grid(gallery, 2);

		tapItem(grid, 0);
		// The video is newer, so it is item 0 and opens with its name in the "video" extra.
		assertEquals("VID_2.3gp", shadowOf(gallery).getNextStartedActivityForResult().intent.getStringExtra("video"));
		tapItem(grid, 1);
		Intent toViewer = shadowOf(gallery).getNextStartedActivityForResult().intent;
		assertEquals(Photo.class.getName(), toViewer.getComponent().getClassName());
		assertEquals("IMG_1.jpg", toViewer.getStringExtra("photo"));

		// The photo is deleted in the viewer; back in the gallery the grid follows.
		started.get(0).pause().stop();
		// The gallery was paused and stopped first, as when the viewer opens over it.
		Photo viewer = start(Photo.class, toViewer);
		viewer.findViewById(R.id.trashCanImage).performClick();
		accept();
		Device.waitFor(() -> !inImages("IMG_1.jpg").exists());
		// The viewer's gallery button hands back to the gallery.
		viewer.findViewById(R.id.galleryImage).performClick();
		// The gallery comes back to the front, as after the viewer closes.
		started.get(0).restart().start().resume();
		// The grid now holds only the video.
		grid(gallery, 1);
		gallery.findViewById(R.id.backToCameraButton).performClick();
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void longPressSelectsAndDeleteRemovesTheSelectedFiles() throws Exception {
		Device.setUp(80);
		photo("IMG_1.jpg", 640, 480, 1000000);
		photo("IMG_2.jpg", 640, 480, 2000000);
		photo("IMG_3.jpg", 640, 480, 3000000);
		Gallery gallery = start(Gallery.class, new Intent(RuntimeEnvironment.getApplication(), Gallery.class));
		GridView grid = grid(gallery, 3);
		File thumbs = inImages("thumbs");
		// Waits for all three thumbnails, so the later count of one shows that two were deleted.
		Device.waitFor(() -> thumbs.list().length == 3);
		View delete = gallery.findViewById(R.id.deleteSelected);

		// Unchecking the last selected item ends the selection, and so does cancel.
		longPressItem(grid, 0);
		assertEquals(View.VISIBLE, delete.getVisibility());
		tapItem(grid, 0);
		assertEquals(View.INVISIBLE, delete.getVisibility());
		longPressItem(grid, 2);
		gallery.findViewById(R.id.cancelSelection).performClick();
		assertEquals(0, grid.getCheckedItemCount());
		assertEquals(View.INVISIBLE, delete.getVisibility());

		// The long press checks item 0. The taps then check 2, check 1 and uncheck 2, leaving
		// IMG_3 and IMG_2 checked.
		longPressItem(grid, 0);
		tapItem(grid, 2);
		tapItem(grid, 1);
		tapItem(grid, 2);
		assertTrue(grid.isItemChecked(0) && grid.isItemChecked(1) && !grid.isItemChecked(2));
		// Taps during a selection only toggle checks and open no screen.
		assertNull(shadowOf(gallery).getNextStartedActivity());
		delete.performClick();
		accept();

		Device.waitFor(() -> !inImages("IMG_3.jpg").exists() && !inImages("IMG_2.jpg").exists() && thumbs.list().length == 1);
		assertTrue(inImages("IMG_1.jpg").exists() && new File(thumbs, "IMG_1.jpg").exists());
		grid(gallery, 1);
		assertEquals("IMG_1.jpg", grid.getChildAt(0).getTag());
		assertEquals(View.INVISIBLE, delete.getVisibility());
		// The gallery list stores each name followed by ";".
		assertEquals("IMG_1.jpg;", gallery.getSharedPreferences(ZoomCamera.GALLERY_PREFS_FILE, 0).getString("files", ""));
		// lastThumbPath now points at the remaining photo's thumbnail.
		assertEquals(new File(thumbs, "IMG_1.jpg").getPath(), gallery.getSharedPreferences(ZoomCamera.preferencesFile(), 0).getString("lastThumbPath", ""));
	}

	@Test
	public void pickingAVideoForAnotherAppReturnsItWithOk() throws Exception {
		Device.setUp(80);
		File video = clip("VID_1.3gp", 1000000, 0);
		photo("IMG_2.jpg", 640, 480, 2000000);
		// Another app asks with the videos' location only, no type
		Gallery gallery = start(Gallery.class, new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
		GridView grid = grid(gallery, 2);

		// A photo offers no OK when a video is asked for.
		tapItem(grid, 0);
		// The viewer is started by hand with the intent the gallery sent.
		Photo viewer = start(Photo.class, shadowOf(gallery).getNextStartedActivityForResult().intent);
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.okButton).getVisibility());
		// The camera screen never ran in this process: the viewer's buttons still have their size.
		for (int id : new int[] { R.id.galleryImage, R.id.trashCanImage, R.id.sendImage, R.id.facebookImage,
				R.id.moreZoom, R.id.lessZoom, R.id.rotateLeftButton, R.id.rotateRightButton }) {
			assertTrue(viewer.findViewById(id).getWidth() > 0 && viewer.findViewById(id).getHeight() > 0);
		}

		// Item 1 is the older file, the video.
		tapItem(grid, 1);
		Intent toViewer = shadowOf(gallery).getNextStartedActivityForResult().intent;
		viewer = start(Photo.class, toViewer);
		View ok = viewer.findViewById(R.id.okButton);
		assertEquals(View.VISIBLE, ok.getVisibility());
		ok.performClick();
		assertTrue(viewer.isFinishing());
		// The viewer's result is handed to the gallery, which finishes with it.
		shadowOf(gallery).receiveResult(toViewer, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		assertTrue(gallery.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
		// The picked video's file URI is returned.
		assertEquals(Uri.fromFile(video), shadowOf(gallery).getResultIntent().getData());
	}

	@Test
	public void galleryButtonDuringAPhotoCaptureReturnsThePickedPhoto() throws Exception {
		Device.setUp(80);
		File picked = photo("IMG_1.jpg", 640, 480, 1000000);
		// The camera screen starts as if another app asked it for a photo.
		ZoomCamera camera = start(ZoomCamera.class, new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
		camera.findViewById(R.id.galleryImage).performClick();
		IntentForResult toGallery = shadowOf(camera).getNextStartedActivityForResult();
		// The gallery runs with the intent sent by the camera's gallery button.
		Gallery gallery = start(Gallery.class, toGallery.intent);

		tapItem(grid(gallery, 1), 0);
		Intent toViewer = shadowOf(gallery).getNextStartedActivityForResult().intent;
		Photo viewer = start(Photo.class, toViewer);
		viewer.findViewById(R.id.okButton).performClick();
		shadowOf(gallery).receiveResult(toViewer, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		// The result is passed up the chain: viewer to gallery, then gallery to camera.
		shadowOf(camera).receiveResult(toGallery.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());

		// The camera finishes once it has the picked photo.
		Device.waitFor(() -> camera.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		assertEquals(Uri.fromFile(picked), shadowOf(camera).getResultIntent().getData());
	}
}
