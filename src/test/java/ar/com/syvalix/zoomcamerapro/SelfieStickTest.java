/*
 * Checks that the camera screen listens to the microphone only while a wired headset is plugged in
 * and takes one photo for a loud click. The source provider keeps the AudioRecord the app creates
 * in mic and answers every read with quiet samples, or loud ones while loudReads is above zero,
 * counting calls in reads. Nothing is read before the headset; after it, three loud reads must
 * give exactly one photo, and unplugging must leave the recorder uninitialized.
 */
package ar.com.syvalix.zoomcamerapro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource;

@RunWith(RobolectricTestRunner.class)
public class SelfieStickTest {

	/**
	 * Atomic, and mic volatile, because reads happen off the test thread while the test polls
	 * them.
	 */
	private final AtomicInteger reads = new AtomicInteger(), loudReads = new AtomicInteger();
	private volatile AudioRecord mic;

	@Test
	public void aClickHeardWithAHeadsetPluggedInTakesOnePhoto() {
		// The microphone hears a quiet room; loudReads buffers of a selfie-stick click come when asked.
		ShadowAudioRecord.setSourceProvider(record -> {
			mic = record;
			return new AudioRecordSource() {
				@Override
				public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
					reads.incrementAndGet();
					// getAndDecrement makes each read use up one loud buffer, so loudReads 3 gives
					// three loud reads, then quiet ones.
					Arrays.fill(data, offset, offset + size, (short) (loudReads.getAndDecrement() > 0 ? 20000 : 10));
					return size;
				}
			};
		});
		Device.setUp(80);
		ZoomCamera camera = Device.start(ZoomCamera.class, new Intent(Intent.ACTION_MAIN));
		File thumbs = new File(ZoomCamera.imagesDirectory(camera), "thumbs");
		AudioManager audio = camera.getSystemService(AudioManager.class);
		Device.settle(500);
		assertNull(mic);
		assertEquals(0, reads.get());

		audio.setWiredHeadsetOn(true);
		Device.waitFor(() -> reads.get() > 30);
		assertEquals(AudioRecord.RECORDSTATE_RECORDING, mic.getRecordingState());
		assertNull(thumbs.list());

		loudReads.set(3);
		FilenameFilter photos = (dir, name) -> name.startsWith("IMG_");
		Device.waitFor(() -> thumbs.list(photos) != null && thumbs.list(photos).length > 0);
		Device.settle(1000);
		// Three loud buffers, yet one photo.
		assertEquals(1, thumbs.getParentFile().list(photos).length);

		audio.setWiredHeadsetOn(false);
		Device.waitFor(() -> mic.getState() == AudioRecord.STATE_UNINITIALIZED);
	}
}
