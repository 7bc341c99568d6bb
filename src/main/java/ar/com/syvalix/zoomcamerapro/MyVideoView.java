/*
 * A VideoView subclass that adds nothing beyond a constructor passing the context on.
 */
package ar.com.syvalix.zoomcamerapro;

import android.content.Context;
import android.widget.VideoView;

/**
 * Photo's video view. Photo makes a new one for each video and sizes it itself.
 */
public class MyVideoView extends VideoView {

	public MyVideoView(Context context) {
		super(context);
	}
}
