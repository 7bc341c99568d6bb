/*
 * Exercises the app's dealings with outside hosts under Robolectric: posting a photo to Facebook
 * from the camera screen and from the viewer, the rate-app screen's store link and feedback form,
 * the vendor's other-apps list, and the error report sent when the camera fails to open. The
 * @Before method starts Hosts and empties its uploads, feedback and reports lists, so each test
 * reads back only what it caused. Tests drive the real activities through Device and find views by
 * their shown text with the recursive find helpers. They read results from Hosts and from the
 * in-layout toast view. Posting raises a caption dialog, which the caption helper fills and
 * accepts.
 */
package ar.com.syvalix.zoomcamerapro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import ar.com.syvalix.zoomcamerapro.stubs.DeviceCamera;
import ar.com.syvalix.zoomcamerapro.stubs.Hosts;

@RunWith(RobolectricTestRunner.class)
public class OutsideHostsTest {

	@Before
	public void startHosts() throws Exception {
		Hosts.start();
		// Cleared before every test because the lists are reached statically and would keep
		// entries from earlier tests; assertUpload indexes from 0 and the feedback test expects
		// exactly one entry.
		Hosts.uploads.clear();
		Hosts.feedback.clear();
		Hosts.reports.clear();
	}

	@Test
	public void postsToFacebookFromTheCameraAfterAShotAndFromTheViewer() {
		Device.setUp(80);
		// Settings: the photo stays on screen after the shot, with its buttons
		RuntimeEnvironment.getApplication().getSharedPreferences("ar.com.syvalix.zoomcamera", 0).edit().putInt("showPreview", 1).commit();
		ZoomCamera camera = Device.start(ZoomCamera.class, new Intent(Intent.ACTION_MAIN));
		File photo = Device.shoot(camera);
		// The button can only be on screen here because showPreview 1 keeps the shot up with its
		// buttons instead of going back to the preview.
		assertTrue(camera.findViewById(R.id.facebookImage).isShown());

		// First post: the app server issues a state and the sign-in page opens for it
		camera.findViewById(R.id.facebookImage).performClick();
		// With no token yet, the first click leads to sign-in, and the toast switching to
		// authorizeFacebookApp is what the test waits on before reading the started activity.
		Device.waitFor(() -> toast(camera).equals(camera.getString(R.string.authorizeFacebookApp)));
		// getNextStartedActivity takes the intent off the queue, so each sign-in attempt is read
		// once.
		Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(login.getDataString().startsWith("https://www.facebook.com/dialog/oauth?"));
		// The redirect has to name the app server; the state issued there is what the later click
		// must find a token for.
		assertTrue(login.getDataString().contains("redirect_uri=https%3A%2F%2Fapp-server.example%2F"));
		// Hosts.signIn receives the whole sign-in URL; the second click below only reaches the
		// caption dialog if this sign-in took effect.
		Hosts.signIn(login.getDataString());

		// Next post: the token for that state, a caption, the upload
		camera.findViewById(R.id.facebookImage).performClick();
		caption("Cumpleaños de Inés");
		Device.waitFor(() -> toast(camera).equals(camera.getString(R.string.postedOnFacebook)));
		// Index 0 because the uploads list was emptied in startHosts; assertUpload compares
		// decoded sizes with the saved file, not bytes.
		assertUpload(0, "Cumpleaños de Inés", photo);

		// The viewer posts the photo it shows, with the token kept since then
		Photo viewer = Device.start(Photo.class, new Intent(camera, Photo.class).putExtra("photo", photo.getName()));
		viewer.findViewById(R.id.facebookImage).performClick();
		caption("Again");
		Device.waitFor(() -> toast(viewer).equals(viewer.getString(R.string.postedOnFacebook)));
		// Second entry of the same list, posted with no sign-in in between.
		assertUpload(1, "Again", photo);
	}

	@Test
	public void facebookSaysWhenNotSignedInNotPostedOrThePhotoIsMissing() throws Exception {
		Device.setUp(80);
		// The viewer alone, as when another app picks from the gallery: the camera screen never ran
		Context app = RuntimeEnvironment.getApplication();
		// The photo is written straight into ZoomCamera.imagesDirectory as a 640x480 JPEG from
		// DeviceCamera, since no shot is taken in this test.
		File photo = new File(ZoomCamera.imagesDirectory(app), "IMG_1.jpg");
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), DeviceCamera.jpeg(640, 480));
		Photo viewer = Device.start(Photo.class, new Intent(app, Photo.class).putExtra("photo", photo.getName()));

		// Two posts without signing in between: the app server refuses the first state and issues a new one
		viewer.findViewById(R.id.facebookImage).performClick();
		Device.waitFor(() -> toast(viewer).equals(viewer.getString(R.string.authorizeFacebookApp)));
		// Taking the first sign-in intent off the queue here means the peek below can only see the
		// one started by the second click.
		String first = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
		viewer.findViewById(R.id.facebookImage).performClick();
		// The toast already reads authorizeFacebookApp, so waiting on it would pass at once; a
		// newly started activity is the sign that the second click was handled.
		Device.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		String second = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
		// Different URLs show a fresh state was issued rather than the refused one sent again.
		assertTrue(!first.equals(second));

		// A token the graph host does not know: not posted
		app.getSharedPreferences("ar.com.syvalix.zoomcamera", 0).edit().putString("facebookToken", "revoked")
				.putLong("facebookExpiration", System.currentTimeMillis() + 60000).commit();
		// The stored token expires a minute ahead, so the app has to accept it as current and show
		// the caption dialog; the graph host then refuses the post.
		viewer.findViewById(R.id.facebookImage).performClick();
		caption("x");
		Device.waitFor(() -> toast(viewer).equals(viewer.getString(R.string.notPostedOnFacebook)));

		// The photo was deleted meanwhile: it says so
		photo.delete();
		// The photo file was just deleted, and this click must end on photoNotAvailable rather
		// than on an upload.
		viewer.findViewById(R.id.facebookImage).performClick();
		caption("y");
		Device.waitFor(() -> toast(viewer).equals(viewer.getString(R.string.photoNotAvailable)));
		// Neither the revoked-token post nor the missing-photo post may leave an upload.
		assertTrue(Hosts.uploads.isEmpty());
	}

	@Test
	public void rateAppYesOpensTheStoreListing() {
		RateApp rate = Device.start(RateApp.class, new Intent());
		// Yes leads to the greatPleaseRate page, asserted by finding its text on screen.
		click(rate, R.string.yes);
		assertNotNull(find(rate, rate.getString(R.string.greatPleaseRate)));
		// With no app store on the device nothing opens and the screen stays
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With checkActivities on, Robolectric refuses to start an intent no installed activity
		// handles, so the store link goes nowhere and the page must still be shown.
		click(rate, R.string.rateIt);
		assertNotNull(find(rate, rate.getString(R.string.greatPleaseRate)));
		// Turned off, the start is recorded, so the store intent can be read back below.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		click(rate, R.string.rateIt);
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("market://details?id=ar.com.syvalix.zoomcamerapro", store.getDataString());
		click(rate, R.string.backText);
		// backText closes the screen.
		assertTrue(rate.isFinishing());
	}

	@Test
	public void rateAppNoSendsTheFeedbackButNotAnEmptyOne() {
		RateApp rate = Device.start(RateApp.class, new Intent());
		click(rate, R.string.no);
		// Send with both fields still empty must be refused with noOpinion and send nothing, which
		// the count of exactly 1 below also checks.
		click(rate, R.string.send);
		assertNotNull(find(rate, rate.getString(R.string.noOpinion)));
		// The empty fields on screen: the message, then the email
		((EditText) find(rate, "")).setText("Too slow");
		((EditText) find(rate, "")).setText("ana@example.com");
		// The two find calls above each took the first empty EditText; once the message field has
		// text it no longer matches "", so the second call reached the email field.
		click(rate, R.string.send);
		assertNotNull(find(rate, rate.getString(R.string.dislikeThanks)));
		Device.waitFor(() -> !Hosts.feedback.isEmpty());
		// After the first entry arrives, a short wait gives any second send time to show up before
		// the count is checked as exactly 1.
		Device.settle(300);
		assertEquals(1, Hosts.feedback.size());
		Map<String, String> sent = Hosts.feedback.get(0);
		assertEquals("ana@example.com", sent.get("email"));
		// The app's name goes in the game field.
		assertEquals("Zoom Camera Pro", sent.get("game"));
		assertEquals("Too slow", sent.get("message"));
	}

	@Test
	public void otherAppsListsTheVendorsAppsWithIconsAndOpensTheirListing() {
		OtherApps other = Device.start(OtherApps.class, new Intent());
		// Waits until views with ids 1234000, 1234001 and 1234002 all exist as ImageViews holding
		// a drawable, which is when every icon has been fetched and shown.
		Device.waitFor(() -> IntStream.range(1234000, 1234003).allMatch(id -> other.findViewById(id) != null
				&& ((ImageView) other.findViewById(id)).getDrawable() != null));
		// Kept for the click at the end, which goes to the row holding this name.
		View notes = find(other, "Sample Notes");
		assertNotNull(find(other, "Sample Clock"));
		// A paid app shows its price and a free one the free string.
		assertNotNull(find(other, "$ 1.99"));
		assertNotNull(find(other, other.getString(R.string.free)));
		// Each app shows its own icon as served (72x72, its colour at the edge)
		int[] colours = { 0xFF3366CC, 0xFFCC6633, 0xFF339966 };
		for (int i = 0; i < 3; i++) {
			Bitmap icon = ((BitmapDrawable) ((ImageView) other.findViewById(1234000 + i)).getDrawable()).getBitmap();
			assertEquals(72, icon.getWidth());
			assertEquals(72, icon.getHeight());
			// Pixel (2, 2) sits near the edge, where each served icon has its own colour;
			// GalleryJobsTest.near allows some difference.
			assertTrue(GalleryJobsTest.near(colours[i], icon.getPixel(2, 2)));
		}
		((View) notes.getParent().getParent()).performClick();
		// getParent().getParent() climbs from the name's TextView to the row that takes the click.
		assertEquals("http://market.android.com/details?id=com.example.samplenotes",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
	}

	@Test
	@Config(qualifiers = "es")
	public void otherAppsNamesTheAppsInTheDevicesLanguage() {
		OtherApps other = Device.start(OtherApps.class, new Intent());
		// With the es qualifier the list must use the Spanish names.
		Device.waitFor(() -> find(other, "Notas de ejemplo") != null);
		// The English name must be absent, not shown alongside.
		assertNull(find(other, "Sample Notes"));
	}

	@Test
	public void aCameraThatFailsToOpenIsReportedWithTheDeviceFigures() {
		Device.setUp(80);
		// With no camera info registered, opening the camera throws, and the app is expected to
		// report that RuntimeException.
		ShadowCamera.clearCameraInfo();
		ZoomCamera camera = Device.start(ZoomCamera.class, new Intent(Intent.ACTION_MAIN));
		// Reports are looked up by message text, since other reports could arrive in the same
		// list.
		Device.waitFor(() -> report("Fail to connect to camera service") != null);
		Map<String, String> report = report("Fail to connect to camera service");
		assertEquals("ZoomCamera", report.get("aplicacion"));
		// The model field joins manufacturer, device, model and product with " - ".
		assertEquals(Build.MANUFACTURER + " - " + Build.DEVICE + " - " + Build.MODEL + " - " + Build.PRODUCT, report.get("model"));
		assertEquals(Build.VERSION.RELEASE + " (SDK: " + Build.VERSION.SDK_INT + ")", report.get("android"));
		assertEquals("1.0", report.get("version"));
		assertTrue(report.get("mensaje").startsWith("java.lang.RuntimeException: Fail to connect to camera service"));
		// The message ends with the screen size, taken from the camera screen's own screenWidth
		// and screenHeight fields.
		assertTrue(report.get("mensaje").endsWith("Screen Resolution: " + camera.screenWidth + "x" + camera.screenHeight));
	}

	private static Map<String, String> report(String message) {
		// Loops over a copy, so entries added to Hosts.reports while the test polls do not disturb
		// the loop.
		for (Map<String, String> report : new ArrayList<Map<String, String>>(Hosts.reports)) {
			// First report whose mensaje contains the text; the caller's wait keeps polling while
			// this gives null.
			if (report.get("mensaje").contains(message)) return report;
		}
		return null;
	}

	private static void assertUpload(int index, String caption, File photo) {
		Hosts.Upload upload = Hosts.uploads.get(index);
		assertEquals(caption, upload.message);
		// Both images are decoded so only width and height are compared, not the encoded bytes.
		Bitmap sent = BitmapFactory.decodeByteArray(upload.source, 0, upload.source.length);
		Bitmap taken = BitmapFactory.decodeFile(photo.getPath());
		assertEquals(taken.getWidth(), sent.getWidth());
		assertEquals(taken.getHeight(), sent.getHeight());
	}

	private static void caption(String text) {
		// Waits for a dialog that is actually showing, as the latest one may be an older,
		// dismissed dialog.
		Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) find(dialog.getWindow().getDecorView(), "")).setText(text);
		// Acceptance is shared with GalleryJobsTest.
		GalleryJobsTest.accept();
	}

	private static String toast(Activity activity) {
		// The app shows its messages in a TextView with id toast inside its own layout, so tests
		// read that text rather than a system toast.
		return ((TextView) activity.findViewById(R.id.toast)).getText().toString();
	}

	private static void click(Activity activity, int textId) {
		find(activity, activity.getString(textId)).performClick();
		// Settles after each click so the screen the click leads to is in place before the next
		// find.
		Device.settle(100);
	}

	private static View find(Activity activity, String text) {
		return find(activity.getWindow().getDecorView(), text);
	}

	/** The first visible view showing this text (an EditText for ""). */
	private static View find(View view, String text) {
		// Matches only visible TextViews with exactly this text; an empty text matches only
		// EditTexts, so blank labels never match.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)
				&& (!text.isEmpty() || view instanceof EditText)) {
			return view;
		}
		// Depth-first in child order, so the match returned is the earliest in the layout.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		// Null when nothing under this view matches; callers assert on it or wait for it to become
		// non-null.
		return null;
	}
}
