/*
 * Shows a banner ad in either the given mainHolder or the adsView strip, and replaces it with a
 * clickable text banner when the ad fails to load or has been shown long enough. Under the
 * package-name check, the constructor places the ad, creates a Handler and starts AdsThread. Every
 * 200 ms the thread compares the shared creation timestamps with the clock and posts "hideAd",
 * "hideProBanner" or, once stop is set, "removeAll" to that handler. Each timestamp is 0 while the
 * matching banner is not being timed. When the package check fails, the adsView strip is only
 * collapsed.
 */
package ar.com.syvalix.zoomcamerapro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class Ads {
	
	private Activity context;
	private RelativeLayout mainHolder;
	AdView adView;
	float density;
	int screenWidth;
	int screenHeight;
	View zoomText;
	TextView proBanner;
	ImageView appBanner;
	Drawable appBannerDrawable;
	final RelativeLayout layout;
	String appBannerLink;
	/**
	 * Epoch milliseconds when each banner appeared; AdsThread only acts on values above 0.
	 */
	private long adCreationTime = 0;
	private long proBannerCreationTime = 0;
	private long appBannerCreationTime = 0;
	Handler mHandler;
	Thread adsThread;
	/**
	 * Volatile so a write from the UI thread reaches AdsThread; once it is true the loop ends and
	 * the thread posts removeAll.
	 */
	public volatile boolean stop = false;
	
	public Ads(Activity context, RelativeLayout mainHolder, float density, int width, int height, View zoomText) {
		this(context, mainHolder, density, width, height, zoomText, false);
	}

	public Ads(Activity context, RelativeLayout mainHolder, float density, int width, int height, View zoomText, boolean smartBanner){
		this.context = context;
		
		// The handler and the thread exist only in this branch, so in the other branch mHandler
		// stays null.
		if(context.getPackageName().equals("ar.com.syvalix.zoomcamera")){
			this.mainHolder = mainHolder;
			this.density = density;
			this.screenWidth = width;
			this.screenHeight = height;
			this.zoomText = zoomText;
			layout = (RelativeLayout) context.findViewById(R.id.adsView);
			placeAd(context, smartBanner);
			// The handler is bound to the looper of the thread that runs the constructor. View
			// changes are posted here rather than done on the polling thread.
			mHandler = new Handler(){
				public void handleMessage(Message msg) {
					String action = (String) msg.obj;
				    if (action.equals("hideAd")){
				    	hideAd();
				    	// The text banner then starts its own 12 s clock.
				    	createProBanner();
				    }else if (action.equals("hideProBanner")){
				    	removeProBanner();
				    }else if (action.equals("removeAll")){
				    	removeAll();
				    }
				}
			};
			adsThread = new AdsThread();
			adsThread.start();
		}else{
			layout = (RelativeLayout) context.findViewById(R.id.adsView);
			if(layout != null){
				// Collapses the strip to 320x1 dp, for example 640x2 px at density 2.
				android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(((int)(320 * density)), ((int)(1 * density)));
				layout.setLayoutParams(layoutParams);
			}
		}
	}
	
	public void placeAd(Activity context){
		placeAd(context, false);
	}
	
	public void placeAd(Activity context, boolean smartBanner){
		try{
			if(this.context.getPackageName().equals("ar.com.syvalix.zoomcamera")){
				if( Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO){
					adView = new AdView(context);
					if(smartBanner){
					  adView.setAdSize(AdSize.SMART_BANNER);
					}else{
					  adView.setAdSize(AdSize.BANNER);
					}
					adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
					
					LayoutParams params;
					// A smart banner sizes itself; a fixed banner takes 320x50 dp converted to
					// pixels.
					if(smartBanner)
						params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					else
						params = new RelativeLayout.LayoutParams(((int)(320 * density)), ((int)(50 * density)));
					 
					if(mainHolder == null){
						params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM , RelativeLayout.TRUE);
						layout.addView(adView, params);
					}else{
						// The margins put the ad in the bottom-right corner. With width 1280,
						// height 720 and density 2, the left margin is 1280-640=640 and the top
						// margin is 720-100=620.
						params.setMargins(screenWidth-((int)(320 * density)), ((int)(screenHeight - (50 * density))), 0, 0);
						mainHolder.addView(adView, params);
					}
					AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
					
					adView.setAdListener(new AdListener(){

						@Override
						public void onAdClosed() {
						}

						@Override
						public void onAdOpened() {
						}

						@Override
						public void onAdFailedToLoad(int errorcode) {
							// If the ad fails to load, the text banner takes its slot.
							createProBanner();
						}

						@Override
						public void onAdLeftApplication() {
						}

						@Override
						public void onAdLoaded() {
							try{
								if(mainHolder != null){
									placeView(adView, screenWidth - ((int)(320 * density)), ((int)(screenHeight - (50 * density))), ((int)(320 * density)), ((int)(50 * density)));
								}else{
									// The strip is resized to the loaded ad's actual pixel height,
									// which varies for smart banners.
									int h = adView.getAdSize().getHeightInPixels(Ads.this.context);
									ZoomCamera.println("h: " + h);
									LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, h);
									layout.setLayoutParams(layoutParams);
								}
								// Starts the 46 s clock that AdsThread checks.
								adCreationTime = System.currentTimeMillis();
							}catch(Exception e){
								e.printStackTrace();
							}
						}

					});
					adView.loadAd(adRequest);
				}
			}else{
				if(mainHolder == null){
					android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(((int)(320 * density)), ((int)(1 * density)));
					layout.setLayoutParams(layoutParams);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}catch(OutOfMemoryError oom){
			
		}
	}
	
	public void createProBanner(){
		if(proBanner != null){
			if(mainHolder == null){
				layout.removeView(proBanner);
			}else{
				mainHolder.removeView(proBanner);
			}
		}
		
		// This also zeroes the old timestamp; the new one is set at the end.
		removeProBanner();
		
		proBanner = new TextView(context);
		proBanner.setText(context.getString(R.string.getProVersion));
		proBanner.setTextColor(Color.WHITE);
		proBanner.setGravity(Gravity.CENTER);
		proBanner.setTextSize(16);
		proBanner.setBackgroundColor(0xcc222222);
		proBanner.setTextAppearance(context, R.style.boldText);
		proBanner.setOnClickListener(removeAdsListener);
				
		if(mainHolder == null){
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(((int)(320 * density)), ((int)(50 * density)));
			params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE );
			layout.addView(proBanner, params);
		}else{
			// The banner is added with default params, and placeView then gives it the same
			// bottom-right 320x50 dp slot as the ad.
			mainHolder.addView(proBanner);
			placeView(proBanner, screenWidth - ((int)(320 * density)), ((int)(screenHeight - (50 * density))), ((int)(320 * density)), ((int)(50 * density)));
		}
		
		proBannerCreationTime = System.currentTimeMillis();
	}
	
	public OnClickListener removeAdsListener = new OnClickListener(){
		
		public void onClick(View v){
			String url = "http://market.android.com/details?id=ar.com.syvalix.zoomcamerapro";
	        Intent i = new Intent(Intent.ACTION_VIEW);
	        i.setData(Uri.parse(url));
	        context.startActivity(i);
		}
	};
	
	public void hideAd(){
		// Zeroing the timestamp stops AdsThread from asking for hideAd again.
		adCreationTime = 0;
		// A top margin of screenHeight plus 55 dp pushes the ad below the screen edge (720+110=830
		// at density 2), so the ad stays attached but cannot be seen.
		placeView(adView, screenWidth - ((int)(320 * density)), ((int)(screenHeight + (55 * density))), ((int)(320 * density)), ((int)(50 * density)));
	}
	
	public void removeProBanner(){
		if(proBanner != null){
			// Only the timestamp is cleared; the reference is kept so that removeAll can still
			// detach the banner.
			proBannerCreationTime = 0;
			if(mainHolder == null){
				layout.removeView(proBanner);
			}else{
				mainHolder.removeView(proBanner);
			}
		}
	}
	
	public void removeAll() {
		try{
			if(mainHolder == null){
				if(adView != null) layout.removeView(adView);
				if(proBanner != null) layout.removeView(proBanner);
			}else{
				if(adView != null) mainHolder.removeView(adView);
				if(proBanner != null) mainHolder.removeView(proBanner);
			}
			// Nulling both views turns off AdsThread's checks, because each check needs a non-null
			// view.
			proBanner = null;
			adView = null;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Positions v inside a RelativeLayout through its top and left margins; a null v is ignored.
	 */
	public void placeView(View v, int left, int top, int width, int height){
		if(v != null){
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
			lp.setMargins(left, top, 0, 0);
			v.setLayoutParams(lp);
		}
	}
	
	public void sendMessageToHandler(String str){
		Message message = new Message();
		message.obj = str;
		mHandler.sendMessage(message);
	}
	
	class AdsThread extends Thread {
		public void run() {
			while(!stop){
				try {
					// An interrupt is ignored, so only stop ends this loop.
					sleep(200);
				} catch (InterruptedException e) {}
				
				// Example: an ad loaded at t=0 is hidden by the first poll after t=46000.
				if(adCreationTime > 0 && ((System.currentTimeMillis() - adCreationTime) > 46000 && adView != null)){
					sendMessageToHandler("hideAd");
				}
				
				if(proBannerCreationTime > 0 && ((System.currentTimeMillis() - proBannerCreationTime) > 12000 && proBanner != null)){
					sendMessageToHandler("hideProBanner");
				}
			}
			
			// Runs once after stop is set, so the views are detached on the handler's thread.
			sendMessageToHandler("removeAll");
		}
	}
}
