// Stand-in for the display behind a SurfaceView, as a Robolectric shadow: as on a device, the
// surface is created when the view goes on screen and destroyed when it leaves (Robolectric's own
// never tells the holder's callbacks), and its canvas draws on a bitmap of the view's size, keeping
// what unlockCanvasAndPost posts as what the surface shows (shown()). Test classes of screens
// without a VideoView (whose Robolectric shadow is another) name it in @Config(shadows = ...).
package ar.com.syvalix.zoomcamerapro.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.ArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class DeviceSurface extends ShadowSurfaceView {

	@RealObject
	private SurfaceView view;
	private volatile Bitmap shown;
	private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		private Bitmap frame;

		@Override
		public Canvas lockCanvas() {
			frame = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
			return new Canvas(frame);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			shown = frame;
		}
	};

	@Implementation
	protected void onAttachedToWindow() {
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			// Only surfaceCreated is sent. A device follows it with surfaceChanged, which this
			// shadow never calls.
			callback.surfaceCreated(holder);
		}
	}

	@Implementation
	protected void onDetachedFromWindow() {
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceDestroyed(holder);
		}
	}

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/** The last frame posted to this surface, or null. */
	public Bitmap shown() {
		return shown;
	}
}
