// Stand-in for the display behind a SurfaceView, as a Robolectric shadow: Robolectric's own holder
// gives no canvas, this one gives a canvas on a bitmap of the view's size and keeps what
// unlockCanvasAndPost posts as what the surface shows (shown()). Test classes that need it name it
// in @Config(shadows = ...).
package ar.com.syvalix.zoomcamerapro.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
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
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/** The last frame posted to this surface, or null. */
	public Bitmap shown() {
		return shown;
	}
}
