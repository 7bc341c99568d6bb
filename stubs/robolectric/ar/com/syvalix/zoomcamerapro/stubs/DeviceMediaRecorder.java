// Stand-in for the video recording hardware behind android.media.MediaRecorder, as a Robolectric
// shadow: prepare() creates the output file, stop() leaves a real 1 s H.264/AAC clip there (the
// clip.3gp kept in stubs/resources) and throws, as the real one does, when start() was not called.
package ar.com.syvalix.zoomcamerapro.stubs;

import android.media.MediaRecorder;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class DeviceMediaRecorder extends ShadowMediaRecorder {

	@Implementation
	protected void prepare() {
		try {
			new FileOutputStream(getOutputPath()).close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		super.prepare();
	}

	@Implementation
	protected void stop() {
		if (getState() != STATE_RECORDING) {
			throw new IllegalStateException("stop called in an invalid state: " + getState());
		}
		try (InputStream clip = DeviceMediaRecorder.class.getResourceAsStream("/clip.3gp")) {
			Files.copy(clip, Paths.get(getOutputPath()), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		super.stop();
	}
}
