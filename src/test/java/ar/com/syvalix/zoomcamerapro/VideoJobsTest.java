/*
 * Exercises ZoomCamera's video mode under Robolectric: toggling modes, recording with the shutter,
 * pausing and resuming into segments that get joined, stopping at once, returning a capture
 * result, and picking recorder sizes from settings or the device model. start() builds the
 * activity and keeps its controller in a field, so one test can pause, restart and resume that
 * same activity. click() always settles the looper briefly after the click. The activity's private
 * mCamera and mMediaRecorder are read by reflection to check preview and recorder sizes, and
 * joined files are measured with mp4parser.
 */
package ar.com.syvalix.zoomcamerapro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import ar.com.syvalix.zoomcamerapro.stubs.DeviceCamera;

@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {

	@Test
	public void modeButtonSwitchesToVideoAndBack() {
		ZoomCamera camera = start(new Intent(Intent.ACTION_MAIN));
		click(camera, R.id.modeImage);
		// The preview size read from the live camera parameters is what tells the modes apart:
		// 1280x720 in video, 960x720 back in photo.
		assertEquals("1280x720", previewSize(camera));
		assertEquals(View.INVISIBLE, camera.findViewById(R.id.filterButton).getVisibility());
		assertEquals(View.INVISIBLE, camera.findViewById(R.id.borderButton).getVisibility());
		assertEquals("Mode: Video", camera.toast.getText().toString());
		assertEquals(View.VISIBLE, camera.toast.getVisibility());

		click(camera, R.id.modeImage);
		assertEquals("960x720", previewSize(camera));
		assertEquals(View.VISIBLE, camera.findViewById(R.id.filterButton).getVisibility());
		assertEquals("Mode: Photo", camera.toast.getText().toString());
	}

	@Test
	public void shutterRecordsAVideoThatGetsThumbnails() {
		ZoomCamera camera = start(new Intent(Intent.ACTION_MAIN));
		click(camera, R.id.modeImage);
		click(camera, R.id.screenShooter);
		assertEquals(View.VISIBLE, camera.findViewById(R.id.recordingUI).getVisibility());
		assertEquals(View.VISIBLE, camera.findViewById(R.id.videoPauseResumeImage).getVisibility());
		assertEquals(View.VISIBLE, camera.findViewById(R.id.videoStopImage).getVisibility());
		TextView time = (TextView) camera.findViewById(R.id.recordingTime);
		// The timer must reach one whole second before the stop, so the clip has some length.
		Device.waitFor(() -> time.getText().toString().equals("00:01"));

		click(camera, R.id.screenShooter);
		assertEquals(View.INVISIBLE, camera.findViewById(R.id.recordingUI).getVisibility());
		File video = camera.lastVideo;
		// The name follows the same yyyyMMdd_HHmmss pattern as movName().
		assertTrue(video.getName().matches("MOV_\\d{8}_\\d{6}\\.3gp"));
		assertEquals(video.getName(), Gallery.getFiles(camera, false).get(0));
		// Both thumbnails are written before the small one becomes the last thumb.
		String thumbs = video.getParent() + "/thumbs/" + video.getName().replace(".3gp", "");
		Device.waitFor(() -> (thumbs + ".jpg").equals(camera.getSharedPreferences(ZoomCamera.preferencesFile(), 0).getString("lastThumbPath", "")));
		// The small thumbnail keeps a 16:9 shape (320x180) while the big one is 4:3 (320x240).
		assertSize(320, 180, BitmapFactory.decodeFile(thumbs + ".jpg"));
		assertSize(320, 240, BitmapFactory.decodeFile(thumbs + "_big.jpg"));
	}

	@Test
	public void pausedAndResumedSegmentsAreJoinedIntoOneVideo() throws Exception {
		ZoomCamera camera = start(new Intent(Intent.ACTION_MAIN));
		File[] segments = recordSegments(camera, 2, first -> {});
		File mix = new File(segments[0].getPath().replace(".3gp", "_mix.3gp"));
		// The join runs after the stop, so the test waits until the mix heads the gallery list.
		Device.waitFor(() -> Gallery.getFiles(camera, false).indexOf(mix.getName()) == 0);
		assertEquals(mix, camera.lastVideo);
		// Both source segments are deleted once they are joined.
		assertFalse(segments[0].exists() || segments[1].exists());
		// The duration is the video track's length over its timescale; two segments give exactly
		// 2.0 s here.
		assertEquals(2.0, videoSeconds(mix), 0.001);
	}

	@Test
	public void aSegmentThatCannotBeReadIsKeptAndTheOthersAreJoined() throws Exception {
		ZoomCamera camera = start(new Intent(Intent.ACTION_MAIN));
		// The first segment is cut off before its index, as when a recording is interrupted
		File[] segments = recordSegments(camera, 3, first -> Files.write(first.toPath(), Arrays.copyOf(Files.readAllBytes(first.toPath()), 5000)));
		File mix = new File(segments[0].getPath().replace(".3gp", "_mix.3gp"));
		Device.waitFor(() -> mix.equals(camera.lastVideo));
		// The unreadable segment stays on disk while the readable ones are deleted after joining.
		assertTrue(segments[0].exists());
		assertFalse(segments[1].exists() || segments[2].exists());
		// Three segments with the first unreadable still give 2.0 s, so only the two readable
		// segments reach the mix.
		assertEquals(2.0, videoSeconds(mix), 0.001);
	}

	/** Records this many segments, pausing and resuming between them, does the job to the first once it is written, and stops. */
	private File[] recordSegments(ZoomCamera camera, int count, FileJob onFirst) throws Exception {
		click(camera, R.id.modeImage);
		click(camera, R.id.screenShooter);
		File[] segments = new File[count];
		// Right after the shutter click, lastVideo is the file of the segment being recorded.
		segments[0] = camera.lastVideo;
		for (int i = 1; i < count; i++) {
			File previous = segments[i - 1];
			// Lets each segment record for a while before it is paused.
			Device.settle(200);
			click(camera, R.id.videoPauseResumeImage);
			assertEquals("Video paused", camera.toast.getText().toString());
			// Resume once the recorder is released (the stop thread still resets it after the segment
			// is written) and the wall clock, which names segments, is past the last one's second (<= 1 s).
			Device.waitFor(() -> ReflectionHelpers.getField(camera, "mMediaRecorder") == null && !previous.getName().equals(movName()));
			// The job runs only once, on the first segment, after it is written and the recorder
			// is released but before the next segment starts.
			if (i == 1) {
				onFirst.run(previous);
			}
			click(camera, R.id.videoPauseResumeImage);
			segments[i] = camera.lastVideo;
			// A resume always starts a new file; the wait on movName() is what keeps the two names
			// apart, since names only change once per second.
			assertFalse(segments[i].equals(previous));
			assertEquals("Video resumed", camera.toast.getText().toString());
		}
		Device.settle(200);
		// The last segment ends with the stop button, not with a pause.
		click(camera, R.id.videoStopImage);
		return segments;
	}

	/**
	 * Unlike java.util.function.Consumer, it allows checked exceptions, so a job can call
	 * Files.write directly.
	 */
	interface FileJob {
		void run(File file) throws Exception;
	}

	@Test
	public void stopRightAfterStartFailsAndDropsTheVideo() throws Exception {
		ZoomCamera camera = start(new Intent(Intent.ACTION_MAIN));
		click(camera, R.id.modeImage);
		// Stop at once and wait by sleeping only: the device clock then stays before the recorder's
		// first frame (Device.waitFor idles the looper, which moves that clock).
		View shutter = camera.findViewById(R.id.screenShooter);
		shutter.performClick();
		File video = camera.lastVideo;
		assertTrue(video.exists());
		shutter.performClick();
		// Polls for up to 750 × 20 ms = 15 s for the failed recording's file to be deleted,
		// without idling the looper.
		for (int i = 0; i < 750 && video.exists(); i++) {
			Thread.sleep(20);
		}
		assertFalse(video.exists());
		assertEquals(View.INVISIBLE, camera.findViewById(R.id.recordingUI).getVisibility());
	}

	@Test
	public void videoCaptureReturnsTheRecordedVideoOnOk() {
		ZoomCamera camera = start(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
		// A capture intent opens straight into video mode, so the photo-only filter button is
		// hidden.
		assertEquals(View.INVISIBLE, camera.findViewById(R.id.filterButton).getVisibility());
		click(camera, R.id.screenShooter);
		// Gives the recording some length before the second shutter click stops it.
		Device.settle(200);
		click(camera, R.id.screenShooter);
		assertEquals(View.VISIBLE, camera.findViewById(R.id.okButton).getVisibility());
		click(camera, R.id.okButton);
		Device.waitFor(camera::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		// The result's data is the file Uri of the clip just recorded.
		assertEquals(Uri.fromFile(camera.lastVideo), shadowOf(camera).getResultIntent().getData());
	}

	@Test
	public void recorderIsGivenTheVideoSizeChosenInSettings() {
		ZoomCamera camera = start(new Intent(Intent.ACTION_MAIN));
		click(camera, R.id.settingsImage);
		// The camera activity is paused and stopped, and the test waits until its mCamera field is
		// cleared before Settings opens.
		controller.pause().stop();
		Device.waitFor(() -> ReflectionHelpers.getField(camera, "mCamera") == null);
		// Robolectric only records the started intent, so the Settings activity is launched from
		// it by hand.
		Settings settings = Device.start(Settings.class, shadowOf(camera).getNextStartedActivity());
		((Spinner) settings.findViewById(R.id.videoResolutionSelector)).setSelection(1);
		Device.settle(100);
		settings.findViewById(R.id.backButton).performClick();
		assertTrue(settings.isFinishing());
		// The same camera activity comes back through restart and resume, picking up the saved
		// choice.
		controller.restart().resume();
		Device.settle(300);

		click(camera, R.id.modeImage);
		click(camera, R.id.screenShooter);
		assertEquals("640x480", recorderSize(camera));
	}

	@Test
	public void listedModelGetsItsVideoSizesWhenNoneIsChosen() {
		ShadowBuild.setModel("GT-I9000");
		Device.setUp(80);
		// With the model set and no video sizes listed by camera 0, both preview and recorder fall
		// to 720x480 for this model.
		DeviceCamera.defaults(0).remove("video-size-values");
		ZoomCamera camera = Device.start(ZoomCamera.class, new Intent(Intent.ACTION_MAIN));
		click(camera, R.id.modeImage);
		assertEquals("720x480", previewSize(camera));
		click(camera, R.id.screenShooter);
		assertEquals("720x480", recorderSize(camera));
	}

	@Test
	public void withoutHardwareZoomVideoModeIsAt100PercentWithoutZoomButtons() {
		Device.setUp(80);
		DeviceCamera.defaults(0).put("zoom-supported", "false");
		ZoomCamera camera = Device.start(ZoomCamera.class, new Intent(Intent.ACTION_MAIN));
		View moreZoom = camera.findViewById(R.id.moreZoom);
		TextView zoom = (TextView) camera.findViewById(R.id.zoomText);
		camera.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// In photo mode the volume key still zooms, moving the label off 100%.
		assertNotEquals("100%", zoom.getText().toString());

		click(camera, R.id.modeImage);
		// Without hardware zoom, video mode resets to 100% and hides the zoom buttons, which
		// return in photo mode.
		assertEquals("100%", zoom.getText().toString());
		assertEquals(View.INVISIBLE, moreZoom.getVisibility());
		click(camera, R.id.modeImage);
		assertEquals(View.VISIBLE, moreZoom.getVisibility());
	}

	/**
	 * Kept so a test can drive the lifecycle of the activity that start() returned.
	 */
	private ActivityController<ZoomCamera> controller;

	private ZoomCamera start(Intent intent) {
		Device.setUp(80);
		// The thumbs folder under the images directory is where the thumbnail test expects video
		// thumbnails.
		new File(ZoomCamera.imagesDirectory(RuntimeEnvironment.getApplication()), "thumbs").mkdirs();
		controller = Robolectric.buildActivity(ZoomCamera.class, intent).setup();
		Device.settle(300);
		return controller.get();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		Device.settle(50);
	}

	/**
	 * The name a segment started now would get; once it differs from the previous segment's name,
	 * the clock has moved to a new second.
	 */
	private static String movName() {
		return "MOV_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".3gp";
	}

	private static String previewSize(ZoomCamera camera) {
		Camera.Size size = ((Camera) ReflectionHelpers.getField(camera, "mCamera")).getParameters().getPreviewSize();
		return size.width + "x" + size.height;
	}

	private static String recorderSize(ZoomCamera camera) {
		// The recorder shadow reports the size the activity set on its MediaRecorder.
		ShadowMediaRecorder recorder = Shadow.extract(ReflectionHelpers.getField(camera, "mMediaRecorder"));
		return recorder.getVideoWidth() + "x" + recorder.getVideoHeight();
	}

	private static double videoSeconds(File video) throws Exception {
		// Only the track whose handler is "vide" counts; a duration of 2000 at timescale 1000
		// gives 2.0 s, and 0 is returned when the file has no video track.
		for (Track track : MovieCreator.build(video.getPath()).getTracks()) {
			if (track.getHandler().equals("vide")) {
				return (double) track.getDuration() / track.getTrackMetaData().getTimescale();
			}
		}
		return 0;
	}

	private static void assertSize(int width, int height, Bitmap bitmap) {
		// Comparing as one "WxH" string shows both dimensions when the assertion fails.
		assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
	}
}
