/*
 * When the stored runWithButton preference is 1, which is also the default when it is unset, stops
 * the ordered broadcast from reaching later receivers and launches ZoomCamera in a new task with
 * CLEAR_TOP.
 */
package ar.com.syvalix.zoomcamerapro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class CameraButtonReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences preferences = context.getSharedPreferences("ar.com.syvalix.zoomcamera", Context.MODE_PRIVATE);
		int runWithButton = preferences.getInt("runWithButton", 1);
		if(runWithButton == 1){			
			abortBroadcast();
			
			Intent intentRunCamera = new Intent(context, ZoomCamera.class);
			intentRunCamera.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intentRunCamera);
		}
	}

}
