/*
 * Uploads a stored photo with a caption to the Graph API photos endpoint, getting an access token
 * through a helper server's state exchange and reporting every outcome as Handler messages.
 * postPhotoBackground runs postPhoto on a new thread. postPhoto asks getToken, which returns a
 * cached unexpired token, opens a browser login and returns "LOGIN", or returns "ERROR". A null
 * caption makes postPhoto ask the UI for the caption dialog, whose accept button calls
 * postPhotoBackground again with the text. Token, state and expiration persist in
 * SharedPreferences between calls, and the static context must be set before getToken runs.
 */
package ar.com.syvalix.zoomcamerapro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class Facebook {

	/**
	 * Assigned only in postPhotoBackground; postPhoto, getToken and openLogin all read it, so
	 * calling postPhoto directly first leaves it unset.
	 */
	public static Context context;

	public static void postPhotoBackground(final String fileName, final String caption, final Context c, final Handler mHandler) {
		context = c;
		// Network work runs off the caller's thread, so all feedback goes back through mHandler
		// rather than touching the UI here.
		Thread t = new Thread(){
			public void run() {
				postPhoto(fileName, caption, c, mHandler);
			}
		};
		t.start();	
	}

	public static void postPhoto(final String fileName, final String caption, final Context c, final Handler mHandler) {
		showToast(R.string.postingOnFacebook, mHandler);
		String token = getToken();
		// The token is checked before the caption, so the caption dialog is requested only once a
		// usable token exists; after "LOGIN" the user must authorize in the browser and start the
		// post again.
		if(token.equals("LOGIN")) showToast(R.string.authorizeFacebookApp, mHandler);
		else if(token.equals("ERROR")) showToast(R.string.facebookAuthorizationFailed, mHandler);
		else if(caption == null) requestCaptionDialogShow(mHandler);
		else {
			File imagesDir = ZoomCamera.imagesDirectory(context);
			File photoFile = new File(imagesDir+File.separator+fileName);
			Bitmap bitmap = ZoomCamera.decodeFileTrialAndError(photoFile.getPath());
			if(bitmap != null) {
				HttpParams httpParameters = new BasicHttpParams();
				// In HttpClient a zero connection timeout means no limit, while reads wait up to
				// 300000 ms, five minutes, for data.
				int timeoutConnection = 0;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 300000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				HttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpContext localContext = new BasicHttpContext();
				HttpPost httpPost = new HttpPost("https://graph.facebook.com/me/photos?access_token="+token);
				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The photo is re-encoded as JPEG at quality 80 and held entirely in memory;
				// "myImage.jpg" is only the part's file name.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
				entity.addPart("source", new ByteArrayBody(bos.toByteArray(), "myImage.jpg"));
				try {
					// If building the caption part throws, the upload still goes ahead without a
					// message part.
					entity.addPart("message", new StringBody(caption, Charset.forName("UTF-8")));
				}
				catch (UnsupportedEncodingException e) {}
				catch (Exception e) {}
				httpPost.setEntity(entity);
				try {
					// BasicResponseHandler throws for any status of 300 or above, so a rejected
					// upload lands in the catch and shows the failure toast.
					httpClient.execute(httpPost, new BasicResponseHandler(), localContext);
					showToast(R.string.postedOnFacebook, mHandler);
				}
				catch(Exception e) {
					showToast(R.string.notPostedOnFacebook, mHandler);
				}
				httpClient.getConnectionManager().shutdown();
			}
			else {
				showToast(R.string.photoNotAvailable, mHandler);
			}
		}
	}

	// Returns a valid access token, "LOGIN" when the user has to authorize the app, or "ERROR"
	private static String getToken() {
		HttpClient client = new DefaultHttpClient();
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		SharedPreferences settings = context.getSharedPreferences("ar.com.syvalix.zoomcamera", Context.MODE_PRIVATE);
		// An empty state means no login has been started; otherwise it holds the value the helper
		// server returned for first_request.
		String facebookState = settings.getString("facebookState", "");
		String facebookToken = settings.getString("facebookToken", "");
		long facebookExpiration = settings.getLong("facebookExpiration", 0);
		if(!facebookToken.equals("")) {
			if(facebookExpiration > System.currentTimeMillis()) {
				return facebookToken;
			}
			else {
				// Resetting the local state as well as the stored keys makes an expired token
				// restart the whole flow with first_request.
				facebookState = "";
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("facebookToken", "");
				editor.putString("facebookState", "");
				editor.putLong("facebookExpiration", 0);
				editor.commit();
			}
		}
		// Returned if any request below throws.
		facebookToken = "ERROR";
		try {
			String responseBody;
			if(facebookState.equals("")) {
				responseBody = client.execute(new HttpGet("https://app-server.example/zoomcamera/facebook.php?first_request=1"), responseHandler);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("facebookState", responseBody);
				editor.commit();
				openLogin(responseBody);
				facebookToken = "LOGIN";
			}
			else {
				responseBody = client.execute(new HttpGet("https://app-server.example/zoomcamera/facebook.php?state="+facebookState), responseHandler);
				if(responseBody.equals("ERROR")) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("facebookState", "");
					editor.putString("facebookToken", "");
					editor.putLong("facebookExpiration", 0);
					editor.commit();
					// The recursive call sees an empty state and a cleared token, so it issues a
					// fresh first_request and returns "LOGIN", or "ERROR" if that request fails.
					facebookToken = getToken();
				}
				else {
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("facebookToken", responseBody);
					// The token is stored as valid until now plus 457032704 ms; later calls
					// compare against this in the check above.
					editor.putLong("facebookExpiration", System.currentTimeMillis()+457032704);
					editor.commit();
					facebookToken = responseBody;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		client.getConnectionManager().shutdown();
		return facebookToken;
	}
	
	private static void openLogin(String state) {
		String url = "";
		try {
			// Only redirect_uri is URL-encoded, since it is itself a URL inside the query; the
			// state is appended exactly as the server returned it.
			url = "https://www.facebook.com/dialog/oauth?client_id=YOUR_FACEBOOK_APP_ID&redirect_uri="+URLEncoder.encode("https://app-server.example/zoomcamera/facebook.php", "UTF-8")+"&state="+state+"&scope=publish_actions";
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		// Needed because startActivity is called with a context that need not be an Activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
	
	private static void showToast(int stringId, Handler mHandler) {
		Message msg = new Message();
		// The receiver gets only a string, for example "toast:" followed by the decimal resource
		// id, and must parse the id back out.
		msg.obj = "toast:"+String.valueOf(stringId);
		mHandler.sendMessage(msg);
	}

	private static void requestCaptionDialogShow(Handler mHandler) {
		Message msg = new Message();
		// Carries no file name, so the receiver must already know which photo to pass to
		// showCaptionDialog.
		msg.obj = "showFacebookCaptionDialog";
		mHandler.sendMessage(msg);
	}

	public static void showCaptionDialog(final String fileName, final Context c, final Handler mHandler) {
		AlertDialog.Builder alert = new AlertDialog.Builder(c);
		alert.setTitle(R.string.enterFacebookCaption);
		final EditText input = new EditText(c);
		alert.setView(input);
		alert.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Empty input gives "" rather than null, so the next postPhoto uploads instead of
				// asking for a caption again.
				String value = input.getText().toString();
				postPhotoBackground(fileName, value, c, mHandler);
			}
		});
		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			// Cancel only closes the dialog; no upload is started.
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.show();
	}

}
