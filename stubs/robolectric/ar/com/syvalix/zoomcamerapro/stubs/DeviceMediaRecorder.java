// Stand-in for the video recording hardware behind android.media.MediaRecorder, as a Robolectric
// shadow: prepare() creates the output file, stop() leaves a real 1 s H.264/AAC clip there (the
// clip.3gp kept in stubs/resources) and throws, as the real one does, when start() was not called
// or when no frame came in yet (stop within 1/30 s of start on the device clock). As a recorded file
// does, the clip then answers MediaMetadataRetriever: its size and duration (read from the clip) and
// its middle frame, the one a thumbnail asks for (clip-frame.png, taken from clip.3gp).
package ar.com.syvalix.zoomcamerapro.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.SystemClock;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaRecorder.class)
public class DeviceMediaRecorder extends ShadowMediaRecorder {

	private long startedAt;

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
	protected void start() {
		super.start();
		startedAt = SystemClock.uptimeMillis();
	}

	@Implementation
	protected void stop() {
		if (getState() != STATE_RECORDING) {
			throw new IllegalStateException("stop called in an invalid state: " + getState());
		}
		if (SystemClock.uptimeMillis() - startedAt < 1000 / 30) {
			throw new RuntimeException("stop failed: no frame recorded yet");
		}
		String path = new File(getOutputPath()).getAbsolutePath();
		try (InputStream clip = DeviceMediaRecorder.class.getResourceAsStream("/clip.3gp")) {
			Files.copy(clip, Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		try (IsoFile iso = new IsoFile(path); InputStream png = DeviceMediaRecorder.class.getResourceAsStream("/clip-frame.png")) {
			MovieHeaderBox header = iso.getMovieBox().getMovieHeaderBox();
			// The duration is the clip's own, whatever time passed between start and stop, unlike
			// a real recording.
			long millis = header.getDuration() * 1000 / header.getTimescale();
			Bitmap frame = BitmapFactory.decodeStream(png);
			DataSource source = DataSource.toDataSource(path);
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
			// Width and height come from the frame image, not from setVideoSize, so every
			// recording reports the same size.
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(frame.getWidth()));
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(frame.getHeight()));
			ShadowMediaMetadataRetriever.addFrame(source, millis * 1000 / 2, frame);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		super.stop();
	}
}
