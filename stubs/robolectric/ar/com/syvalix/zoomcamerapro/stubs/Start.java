// Stand-in for the device's launcher: opens ZoomCamera from its icon on the Robolectric device
// (two cameras from DeviceCamera) and writes what the screen shows to target/screen.png.
// Run with: mvn -B test -Dtest=Start
package ar.com.syvalix.zoomcamerapro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import ar.com.syvalix.zoomcamerapro.ZoomCamera;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSurface.class)
public class Start {

	@Test
	public void start() throws Exception {
		DeviceCamera.setUp();
		// A device always has its battery state at hand.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ZoomCamera activity = Robolectric.buildActivity(ZoomCamera.class, intent).setup().get();
		// The app posts from worker threads; give them time and run what they posted.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		}
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
