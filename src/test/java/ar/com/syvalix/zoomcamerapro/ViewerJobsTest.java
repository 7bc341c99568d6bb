/*
 * Exercises the Photo viewer for photos and clips on a 470x320 screen: fitting and zooming,
 * panning within bounds, swiping between files, rotating with rewritten thumbnails, deleting,
 * sharing, key handling, video controls and the options menu. Test files come from helpers
 * statically imported from GalleryJobsTest, whose leave() also runs after each test here. The
 * static helpers are package-visible for reuse. Tests tell which file is on screen by its bitmap
 * width, since each fixture photo has its own width, and check layout through the imageHolder's
 * requested params against its laid-out bounds.
 */
package ar.com.syvalix.zoomcamerapro;

import static ar.com.syvalix.zoomcamerapro.GalleryJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class ViewerJobsTest {

	@After
	public void leave() {
		// A fresh GalleryJobsTest instance runs the same teardown after every test here.
		new GalleryJobsTest().leave();
	}

	/** The viewer as the gallery opens it for a file of the images folder. */
	static Photo view(String key, String name) {
		Device.setUp(80);
		// The extra key is "photo" or "video", and its value is a file name in the images folder.
		return start(Photo.class, new Intent(RuntimeEnvironment.getApplication(), Photo.class).putExtra(key, name));
	}

	static int shownWidth(Photo viewer) {
		// The bitmap keeps the file's full width however it is zoomed, so its width identifies the
		// file being shown.
		return ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.image)).getDrawable()).getBitmap().getWidth();
	}

	static RelativeLayout.LayoutParams holder(Photo viewer) {
		return (RelativeLayout.LayoutParams) viewer.findViewById(R.id.imageHolder).getLayoutParams();
	}

	/**
	 * Only a down and an up are sent, both at y 100; going left to right moves to a newer file,
	 * right to left to an older one.
	 */
	static void swipe(Photo viewer, float fromX, float toX) {
		View image = viewer.findViewById(R.id.image);
		touch(image, MotionEvent.ACTION_DOWN, fromX, 100);
		touch(image, MotionEvent.ACTION_UP, toX, 100);
	}

	/** The holder as laid out: the size that was asked for, and its centre on the centre of the 470x320 screen. */
	static void assertCentred(Photo viewer) {
		View laid = laidOut(viewer);
		// Half of 470 is 235 and half of 320 is 160; the 1 px slack covers integer halving.
		assertEquals(235, laid.getLeft() + laid.getWidth() / 2, 1);
		assertEquals(160, laid.getTop() + laid.getHeight() / 2, 1);
	}

	static View laidOut(Photo viewer) {
		// A settle first applies the latest params in a layout pass, so the bounds read match what
		// was asked for.
		Device.settle(50);
		View laid = viewer.findViewById(R.id.imageHolder);
		assertEquals(holder(viewer).width, laid.getWidth());
		assertEquals(holder(viewer).height, laid.getHeight());
		return laid;
	}

	static boolean red(Bitmap b, int x, int y) {
		return near(b.getPixel(x, y), Color.RED);
	}

	@Test
	public void photoFitsAndZoomsWithButtonsDoubleTapAndVolumeKeysAndPansWithinBounds() throws Exception {
		photo("IMG_1.jpg", 1280, 960, 1000000);
		Photo viewer = view("photo", "IMG_1.jpg");
		// A 470x320 screen: 1280x960 fits as 426x320, centred.
		assertEquals(1280, shownWidth(viewer));
		assertEquals(426, holder(viewer).width);
		assertEquals(320, holder(viewer).height);
		assertEquals(22, holder(viewer).leftMargin);

		// Zoom never goes below the fitted size.
		View less = viewer.findViewById(R.id.lessZoom), more = viewer.findViewById(R.id.moreZoom);
		tap(less, 5, 5);
		assertEquals(426, holder(viewer).width);
		// Holding the more button keeps zooming until it is released.
		touch(more, MotionEvent.ACTION_DOWN, 5, 5);
		Device.waitFor(() -> holder(viewer).width > 426);
		touch(more, MotionEvent.ACTION_UP, 5, 5);
		// Lets any zoom step still running after the release finish before the width is taken.
		Device.settle(300);
		int width = holder(viewer).width;
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(width + 85, holder(viewer).width, 1);
		assertCentred(viewer);
		View image = viewer.findViewById(R.id.image);
		// Down, up, down, up at one point make a double tap, which adds one 85-px step, from width
		// + 85 to width + 170.
		for (int i = 0; i < 4; i++) {
			touch(image, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 50, 50);
		}
		assertEquals(width + 170, holder(viewer).width, 1);
		assertCentred(viewer);
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(width + 85, holder(viewer).width, 1);
		assertCentred(viewer);

		// A pan keeps the size, up to the edges.
		touch(image, MotionEvent.ACTION_DOWN, 50, 50);
		// A move far past the edges is clamped so the holder's left and top stop at 0; the reverse
		// move stops its right at 470 and bottom at 320.
		touch(image, MotionEvent.ACTION_MOVE, 3000, 3000);
		assertEquals(0, laidOut(viewer).getLeft());
		assertEquals(0, laidOut(viewer).getTop());
		touch(image, MotionEvent.ACTION_MOVE, -3000, -3000);
		assertEquals(470, laidOut(viewer).getRight());
		assertEquals(320, laidOut(viewer).getBottom());
	}

	@Test
	public void swipeShowsTheNextOrThePreviousFile() throws Exception {
		photo("IMG_1.jpg", 320, 240, 1000000);
		photo("IMG_2.jpg", 480, 360, 2000000);
		photo("IMG_3.jpg", 640, 480, 3000000);
		Photo viewer = view("photo", "IMG_2.jpg");
		// Starting from the middle file, left-to-right shows the newest (640 wide), then
		// right-to-left goes to 480 and then 320.
		swipe(viewer, 50, 300);
		Device.waitFor(() -> shownWidth(viewer) == 640);
		swipe(viewer, 300, 50);
		Device.waitFor(() -> shownWidth(viewer) == 480);
		swipe(viewer, 300, 50);
		Device.waitFor(() -> shownWidth(viewer) == 320);
		// The oldest file has no next one.
		swipe(viewer, 300, 50);
		Device.settle(500);
		assertEquals(320, shownWidth(viewer));
	}

	@Test
	public void rotateRightAndLeftRewritesTheFileAndItsThumbnailAndReloads() throws Exception {
		File file = photo("IMG_1.jpg", 640, 480, 1000000);
		File thumb = inImages("thumbs/IMG_1.jpg");
		Photo viewer = view("photo", "IMG_1.jpg");

		// The red circle left of centre turns to the top, then back.
		viewer.findViewById(R.id.rotateRightButton).performClick();
		accept();
		// After a right turn, 640x480 becomes 480x640, so the shown width changes.
		Device.waitFor(() -> shownWidth(viewer) == 480);
		Bitmap turned = BitmapFactory.decodeFile(file.getPath());
		assertEquals(640, turned.getHeight());
		// Red at a third of the height (213 of 640) and not at two thirds puts the circle in the
		// top half.
		assertTrue(red(turned, 240, 213) && !red(turned, 240, 426));
		// The thumbnail is rewritten with the turn as well, checked at one pixel.
		assertTrue(red(BitmapFactory.decodeFile(thumb.getPath()), 45, 15));

		viewer.findViewById(R.id.rotateLeftButton).performClick();
		accept();
		Device.waitFor(() -> shownWidth(viewer) == 640);
		turned = BitmapFactory.decodeFile(file.getPath());
		assertEquals(480, turned.getHeight());
		assertTrue(red(turned, 213, 240) && !red(turned, 426, 240));
		assertTrue(red(BitmapFactory.decodeFile(thumb.getPath()), 29, 35));
	}

	@Test
	public void rotatingASquarePhotoAlsoWritesItsThumbnail() throws Exception {
		photo("IMG_1.jpg", 480, 480, 1000000);
		File thumb = inImages("thumbs/IMG_1.jpg");
		Photo viewer = view("photo", "IMG_1.jpg");
		viewer.findViewById(R.id.rotateRightButton).performClick();
		accept();
		// The worker may still be writing it: wait until it decodes, not only until it exists
		Device.waitFor(() -> BitmapFactory.decodeFile(thumb.getPath()) != null);
		Bitmap written = BitmapFactory.decodeFile(thumb.getPath());
		// Even a square source gets a 90x70 thumbnail after rotating.
		assertEquals("90x70", written.getWidth() + "x" + written.getHeight());
	}

	@Test
	public void deleteShowsTheNextThenThePreviousAndClosesOnTheOnlyFile() throws Exception {
		File oldest = photo("IMG_1.jpg", 320, 240, 1000000);
		File middle = photo("IMG_2.jpg", 480, 360, 2000000);
		File newest = photo("IMG_3.jpg", 640, 480, 3000000);
		Photo viewer = view("photo", "IMG_2.jpg");
		View trash = viewer.findViewById(R.id.trashCanImage);

		trash.performClick();
		accept();
		// Deleting the middle file shows the older one; once the oldest is gone, the newer one is
		// shown instead.
		Device.waitFor(() -> shownWidth(viewer) == 320 && !middle.exists());
		trash.performClick();
		accept();
		Device.waitFor(() -> shownWidth(viewer) == 640 && !oldest.exists());
		trash.performClick();
		accept();
		Device.waitFor(() -> viewer.isFinishing() && !newest.exists());
		// With every file deleted, the gallery's stored list is an empty string, not absent.
		assertEquals("", viewer.getSharedPreferences(ZoomCamera.GALLERY_PREFS_FILE, 0).getString("files", null));
	}

	@Test
	public void shareSendsTheFileGalleryButtonGoesBackAndCameraKeyOpensTheCamera() throws Exception {
		File file = photo("IMG_1.jpg", 640, 480, 1000000);
		Photo viewer = view("photo", "IMG_1.jpg");
		viewer.findViewById(R.id.sendImage).performClick();
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual ACTION_SEND intent, which carries the type and the file
		// Uri.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpg", send.getType());
		assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));

		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		assertEquals(ZoomCamera.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
		// The gallery button finishes the viewer instead of starting another activity.
		viewer.findViewById(R.id.galleryImage).performClick();
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void videoPlaysPausesStopsAndSeeksWithTimeAndKnob() throws Exception {
		clip("VID_1.3gp", 1000000, Color.GREEN);
		Photo viewer = view("video", "VID_1.3gp");
		// The VideoView is taken as the second child of the main holder.
		VideoView video = (VideoView) ((RelativeLayout) viewer.findViewById(R.id.main_holder)).getChildAt(1);
		ShadowVideoView player = Shadow.extract(video);
		// The shadow plays nothing, so its duration is set to a one-second clip by hand.
		player.setDuration(1000);
		View playBig = viewer.findViewById(R.id.playBig), knob = viewer.findViewById(R.id.positionKnob);
		assertEquals(View.VISIBLE, playBig.getVisibility());

		tap(viewer.findViewById(R.id.playButton), 5, 5);
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		assertEquals(View.INVISIBLE, playBig.getVisibility());
		tap(viewer.findViewById(R.id.pauseButton), 5, 5);
		assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
		// A tap on the paused video itself starts it again.
		tap(video, 50, 50);
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

		// The seek line is 310 px long from x 105; its middle is half the clip.
		tap(viewer.findViewById(R.id.seekLine), 155, 5);
		// 155 of the 310-px line is half of it, so the 1000 ms clip seeks to 500.
		assertEquals(500, video.getCurrentPosition());
		// The knob's left margin is 96 at the start, so the same 155 px put it at 96 + 155 = 251.
		Device.waitFor(() -> ((RelativeLayout.LayoutParams) knob.getLayoutParams()).leftMargin == 251);
		// Times show whole seconds, so 500 ms reads 00:00.
		assertEquals("00:00 / 00:01", ((TextView) viewer.findViewById(R.id.playingTime)).getText().toString());

		tap(viewer.findViewById(R.id.stopButton), 5, 5);
		assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
		assertEquals(0, video.getCurrentPosition());
		assertEquals(View.VISIBLE, playBig.getVisibility());
		// Stop sends the knob back to 96, the start of the line.
		Device.waitFor(() -> ((RelativeLayout.LayoutParams) knob.getLayoutParams()).leftMargin == 96);
	}

	@Test
	public void optionsMenuOpensSettingsHelpAndAbout() throws Exception {
		photo("IMG_1.jpg", 640, 480, 1000000);
		Photo viewer = view("photo", "IMG_1.jpg");
		viewer.openOptionsMenu();
		Menu menu = shadowOf(viewer).getOptionsMenu();
		// Each item opens the screen its label names.
		for (int i = 0; i < 3; i++) {
			assertTrue(shadowOf(viewer).clickMenuItem(menu.getItem(i).getItemId()));
			String screen = shadowOf(viewer).getNextStartedActivity().getComponent().getShortClassName();
			// Each title must match the activity's short class name, so "Settings" must start
			// ".Settings".
			assertEquals("." + menu.getItem(i).getTitle(), screen);
		}
		assertEquals("Settings", menu.getItem(0).getTitle());
	}
}
