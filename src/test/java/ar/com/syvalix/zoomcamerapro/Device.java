/*
 * Test support shared by the Robolectric tests. setUp resets the stub cameras, the app's static
 * state and the battery, start builds an activity, and shoot takes a photo and finds its file.
 * waitFor and settle give the app's worker threads real time while draining the main looper, since
 * Robolectric runs posted main-thread work only when asked.
 */
package ar.com.syvalix.zoomcamerapro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import ar.com.syvalix.zoomcamerapro.stubs.DeviceCamera;

/** What the tests share: a device with two cameras and a battery, and time for the app's threads. */
class Device {

	static void setUp(int batteryLevel) {
		DeviceCamera.setUp();
		// The chosen camera, the density and the context are static in the app and outlive a test's activity;
		// a new process starts on the back camera, with no density and no context until the camera screen runs.
		ReflectionHelpers.setStaticField(ZoomCamera.class, "cameraId", 0);
		ZoomCamera.density = 0;
		ZoomCamera.context = null;
		battery(batteryLevel);
	}

	static void battery(int level) {
		// A sticky broadcast also reaches receivers registered later. With scale 100 the level is
		// a percentage.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	/** Takes a photo with a tap on the screen, as shoot(camera, trigger). */
	static File shoot(ZoomCamera camera) {
		return shoot(camera, () -> camera.findViewById(R.id.screenShooter).performClick());
	}

	/** Takes a photo with the trigger, waits until the gallery button shows its new thumbnail, and gives the newest photo of the images folder. */
	static File shoot(ZoomCamera camera, Runnable trigger) {
		ImageView gallery = camera.findViewById(R.id.galleryImage);
		// Compared by identity, because a new thumbnail sets a new drawable object.
		Object before = gallery.getDrawable();
		trigger.run();
		waitFor(() -> gallery.getDrawable() != before);
		// The IMG_ prefix leaves out videos and the thumbs folder. The most recently modified file
		// is the new photo, and get() fails if there is none.
		File[] photos = ZoomCamera.imagesDirectory(camera).listFiles((dir, name) -> name.startsWith("IMG_"));
		return Arrays.stream(photos).max(Comparator.comparingLong(File::lastModified)).get();
	}

	static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		// Gives start-up work on other threads time to finish.
		settle(300);
		return activity;
	}

	/** Lets the app run until the condition holds, for 15 s at the most, and asserts that it holds. */
	static void waitFor(BooleanSupplier condition) {
		// Checks every 50 ms, up to 300 times.
		for (int waited = 0; waited < 15000 && !condition.getAsBoolean(); waited += 50) {
			settle(50);
		}
		// Asserting again turns a timeout into a test failure.
		assertTrue(condition.getAsBoolean());
	}

	/** Lets the app's worker threads run for about this long and runs what they posted. */
	static void settle(int millis) {
		for (int waited = 0; waited < millis; waited += 50) {
			try {
				// A real sleep lets worker threads progress. idleFor then moves the main looper's
				// clock on by 50 ms and runs what is due.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}
}
