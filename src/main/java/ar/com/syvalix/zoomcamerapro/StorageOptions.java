/*
 * Collects the device's storage roots and their display names into two parallel static arrays,
 * which determineStorageOptions rebuilds in full on each call.
 */
package ar.com.syvalix.zoomcamerapro;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;

/**
 * The storage units of the device, for DirectoryChooser: paths[i] is the root of a unit and
 * labels[i] its name.
 */
public class StorageOptions {

	/**
	 * Both arrays always have the same length. They are replaced as a whole, never edited in
	 * place, and they are empty until the first call.
	 */
	public static String[] paths = new String[0];
	public static String[] labels = new String[0];

	/**
	 * The primary external storage comes first, then the other mounted units (SD cards), each
	 * once.
	 */
	public static void determineStorageOptions(Context context) {
		ArrayList<File> roots = new ArrayList<File>();
		roots.add(Environment.getExternalStorageDirectory());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			for (File dir : context.getExternalFilesDirs(null)) {
				// null for a unit that is not mounted
				if (dir == null) continue;
				// The app's folder on a unit is <root>/Android/data/<package>/files.
				String path = dir.getAbsolutePath();
				// For example "/storage/sdcard1/Android/data/<package>/files" is cut to
				// "/storage/sdcard1". A path without that part is kept whole.
				int end = path.indexOf("/Android/data/");
				roots.add(end > 0 ? new File(path.substring(0, end)) : dir);
			}
		}

		ArrayList<String> foundPaths = new ArrayList<String>();
		ArrayList<String> foundLabels = new ArrayList<String>();
		for (File root : roots) {
			String path = root.getAbsolutePath();
			// A path seen before is skipped and keeps its first position, so the primary storage,
			// when returned again by getExternalFilesDirs, is listed only once.
			if (foundPaths.contains(path)) continue;
			foundPaths.add(path);
			foundLabels.add(label(context, root));
		}

		paths = foundPaths.toArray(new String[0]);
		labels = foundLabels.toArray(new String[0]);
	}

	/**
	 * The system's name of the unit (like "SD card") where it is known, else its path.
	 */
	private static String label(Context context, File root) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			// A null volume means the system knows no unit for this root, so the path is used as
			// the label.
			StorageVolume volume = storageManager.getStorageVolume(root);
			if (volume != null) {
				return volume.getDescription(context);
			}
		}
		return root.getAbsolutePath();
	}
}
