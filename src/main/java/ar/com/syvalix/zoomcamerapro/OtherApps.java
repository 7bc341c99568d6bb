/*
 * Shows a list of other apps read from a pipe-delimited text list fetched over HTTP and cached in
 * SharedPreferences. onCreate builds the static views and the Handler before loadApps starts,
 * because the loader thread posts to mHandler. Every later step runs through that Handler on the
 * main thread. A message with null obj acts on the one-shot flags, calling showApps to build rows
 * and then downloadImages to start one fetch thread per line. A message carrying an Integer puts
 * that line's downloaded icon into its ImageView. An Ads instance is created on each resume and
 * stopped on pause, and the analytics tracker follows onStart/onStop.
 */
package ar.com.syvalix.zoomcamerapro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class OtherApps extends Activity {
    
    public int screenWidth, screenHeight;
    TableLayout table;
    /**
     * Keyed by line index in the apps text; a Hashtable so the download threads can write while
     * the main thread reads.
     */
    Hashtable<Integer, Bitmap> images = new Hashtable<Integer, Bitmap>();
    public long otherAppsUpdateTime = 0;
    String otherApps;
    boolean appsLoaded = false;
    /**
     * One-shot flags: the handler clears each before acting on it, so each step runs once per set.
     */
    boolean showApps = false;
    boolean downloadImages = false;
    int downloadedImages = 0;
    LinearLayout centerLayout;
    ViewGroup interfaceHolder;
    ViewGroup menuContainer;
    private Ads ads;
    public float density;
    TextView loading;
    Handler mHandler;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
        setContentView(R.layout.other_apps);
        
        getScreenProperties();
        
        interfaceHolder = (ViewGroup) findViewById(R.id.homeview);
        createInterface();
        createMessageHandler();
        loadApps();
    }
    
    private View.OnClickListener backListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };
    
    private View.OnClickListener appListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The tag is the store details URL set on the row in showApps.
            String url = (String)v.getTag();
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
    };
    
    
    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
      }

      @Override
      public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
      }
    
    @Override
    public void onPause() {
        try {
            // ads.stop on a null ads throws and is swallowed here; afterwards the reference is
            // dropped so onResume starts a fresh instance.
            ads.stop = true;
            ads = null;
        }
        catch (Exception e) { }
        super.onPause();
    }
    
    @Override
    public void onResume() {
        
        
        // A new instance on every resume, paired with the stop in onPause.
        ads= new Ads(this, null, density, screenWidth, screenHeight, null, true);
        
        super.onResume();
    }
    
    
    public void createInterface() {
        
        int width = screenWidth;
        
        table = new TableLayout(getApplicationContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        
        interfaceHolder.addView(table, lp);
        
        loading = new TextView(getApplicationContext());
        loading.setText(getResources().getString(R.string.loadingApps));
        loading.setTextSize(17);
        loading.setTextColor(Color.WHITE);
        loading.setIncludeFontPadding(false);
        loading.setGravity(Gravity.CENTER_HORIZONTAL);
        loading.setTextAppearance(getApplicationContext(), R.style.boldText);
        interfaceHolder.addView(loading);
        LinearLayout.LayoutParams lp_loading = new LinearLayout.LayoutParams((int)(200*density), LinearLayout.LayoutParams.WRAP_CONTENT);
        // Centres the 200dp label: with width 480 and density 1.5 the left margin is 240 − 150 =
        // 90.
        lp_loading.setMargins((int)(width/2 - 200*density/2), (int)(20*density), 0, 0);
        loading.setLayoutParams(lp_loading);
        
        Button b = new Button(getApplicationContext());
        b.setText(getResources().getString(R.string.backText));
        b.setOnClickListener(backListener);
        b.setTextSize(17);
        b.setIncludeFontPadding(false);
        b.setTextAppearance(getApplicationContext(), R.style.boldText);
        interfaceHolder.addView(b);
        LinearLayout.LayoutParams lpb = new LinearLayout.LayoutParams((int)(100*density), LinearLayout.LayoutParams.WRAP_CONTENT);
        lpb.setMargins((int)(width/2 - 100*density/2), (int)(20*density), 0, 0);
        b.setLayoutParams(lpb);
        
        interfaceHolder.setPadding(5, 5, 5, (int)(65*density));
        
    }
    
    /**
     * Gives a view RelativeLayout params of the given size, offset by left and top margins.
     */
    public void placeView(View v, int left, int top, int width, int height) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.setMargins(left, top, 0, 0);
        v.setLayoutParams(lp);
    }
    
    
    public void loadApps() {
        new Thread() {
            public void run() {
                // The cache lives under keys "otherApps" and "otherAppsUpdateTime"; "null" is the
                // default marking no cached list.
                SharedPreferences settings = getSharedPreferences("ar.com.syvalix.zoomcamera", MODE_PRIVATE);
                otherAppsUpdateTime = settings.getLong("otherAppsUpdateTime", 0);
                otherApps = settings.getString("otherApps", "null");
                
                // Refetches when nothing is cached or the cache is older than 60,000 ms, e.g.
                // saved 90 s ago gives 90,000 > 60,000.
                if (otherApps.equals("null") || (System.currentTimeMillis() - otherAppsUpdateTime) > 1000*60) {
                    updateApps();
                }
                // The flag is set before the message is sent so the handler sees it when the
                // message arrives.
                showApps = true;
                Message m = new Message();
                // An empty message has null obj, which sends the handler to its flag branch.
                mHandler.sendMessage(m);
            }
        }.start();
    }
    
    
    public void updateApps() {
        HttpClient httpclient = new DefaultHttpClient();
        try {
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            // BasicResponseHandler returns the whole body as a string and throws for non-2xx
            // statuses, which the catches below log.
            String responseBody = httpclient.execute(new HttpGet("http://www.vendor.example/apps_api/apps.txt"), responseHandler);
            
            // Only a non-empty body replaces the cached text and timestamp; on any failure the
            // previously cached list stays in use.
            if (!responseBody.equals("")) {
                
                
                SharedPreferences settings = getSharedPreferences("ar.com.syvalix.zoomcamera", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("otherApps", responseBody);
                editor.putLong("otherAppsUpdateTime", System.currentTimeMillis());
                editor.commit();
                otherApps = responseBody;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs after success or a caught failure, releasing the client's connections.
        httpclient.getConnectionManager().shutdown();
    }
    
    
    public void showApps() {
        if (otherApps != "null") {
            // Each line holds fields split on '|': [0] icon file name, [1] store package id, [2]
            // name, [3] Spanish name, [4] price, where "0" shows the free string; lines with fewer
            // than five fields are skipped.
            String[] appsArray = otherApps.split("\n");
            for (int i = 0; i < appsArray.length; i++) {
                String[] appArray = appsArray[i].split("\\|");
                if (appArray.length > 4) {
                    TableRow row =  new TableRow(getApplicationContext());
                    row.setPadding((int)(6*density), (int)(6*density), (int)(6*density), (int)(6*density));
                    row.setTag("http://market.android.com/details?id="+appArray[1]);
                    row.setOnClickListener(appListener);
                    
                    TextView text = new TextView(getApplicationContext());
                    text.setPadding((int)(10*density), (int)(4*density), (int)(5*density), (int)(0*density));
                    text.setTextColor(Color.WHITE);
                    text.setTextSize(18);
                    text.setTextAppearance(getApplicationContext(), R.style.boldText);
                    ZoomCamera.println(Locale.getDefault().getLanguage());
                    if (Locale.getDefault().getLanguage().equals("es")) {
                        text.setText(appArray[3]);
                    }
                    else text.setText(appArray[2]);
                    LinearLayout textsLayout = new LinearLayout(getApplicationContext());
                    textsLayout.setOrientation(LinearLayout.VERTICAL);
                    
                    TextView priceText = new TextView(getApplicationContext());
                    priceText.setPadding((int)(10*density), (int)(0*density), (int)(5*density), (int)(5*density));
                    priceText.setTextColor(0xFFAAAAAA);
                    priceText.setTextSize(15);
                    priceText.setTextAppearance(getApplicationContext(), R.style.boldText);
                    ZoomCamera.println(Locale.getDefault().getLanguage());
                    if (appArray[4].equals("0")) priceText.setText(R.string.free);
                    else priceText.setText("$ "+appArray[4]);
                    
                    ImageView image = new ImageView(getApplicationContext());
                    // The id ties this ImageView to line index i; i counts skipped lines too,
                    // matching the index used by downloadImages and showImage.
                    image.setId(1234000+i);
                    TableRow.LayoutParams lp = new TableRow.LayoutParams((int)(50*density), (int)(50*density));
                    row.addView(image, lp);
                    
                    textsLayout.addView(text);
                    textsLayout.addView(priceText);
                    row.addView(textsLayout);
                    
                    table.addView(row);
                    
                    // A 1dp translucent divider after each row.
                    View v = new View(getApplicationContext());
                    TableLayout.LayoutParams lpv = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, (int)(1*density));
                    v.setBackgroundColor(0x33FFFFFF);
                    table.addView(v, lpv);
                    
                    
                }
            }
            
            // The loading label is removed once the rows are built.
            interfaceHolder.removeView(loading);
            downloadImages = true;
        
            // The handler checks downloadImages before showApps, so a flag set inside showApps
            // would be missed on this message; this thread posts a second empty message to pick it
            // up.
            new Thread() {
                public void run() {
                    try {sleep(10);} catch (InterruptedException e) { }
                    Message m = new Message();
                    mHandler.sendMessage(m);
                }
            } .start();
        }
        
    }
    
    public void downloadImages() {
        
        if (otherApps != "null") {
            String[] appsArray = otherApps.split("\n");
            for (int i = 0; i < appsArray.length; i++) {
                // Final copies let each anonymous thread capture its own index and fields.
                final int imageNumber = i;
                final String[] appArray = appsArray[i].split("\\|");
                new Thread() {
                public void run() {
                
                    if (appArray.length > 4) {
                        Bitmap downloadedImage;
                        try {
                            URL imageurl = new URL("http://www.vendor.example/apps_api/imagenes/"+appArray[0]);
                            InputStream imageStream = imageurl.openConnection().getInputStream();
                            downloadedImage = BitmapFactory.decodeStream(imageStream);
                            imageStream.close();
                            // The bitmap is stored before the message is posted so the handler
                            // finds it in images.
                            images.put(imageNumber, downloadedImage);
                        
                            Message m = new Message();
                            m.obj = imageNumber;
                            mHandler.sendMessage(m);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    
                }
                } . start();
                
            }
        }
        
    }
    
    public void showImage(int number) {
        
        // Only lines with at least five fields get a download thread, so each posted number has a
        // matching view.
        ImageView i = (ImageView) findViewById(1234000+number);
        i.setImageBitmap(images.get(number));
    }
    
    /**
     * Screen size and density feed all dp conversions, so this must run before createInterface.
     */
    public void getScreenProperties() {
        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.density;
    }
    
    public void createMessageHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                
                // Runs on the main thread, since the Handler is created in onCreate: an Integer
                // obj means that icon is ready, and null obj means a flag step should run.
                if (msg.obj != null) showImage((Integer) msg.obj);
                else {
                    if (downloadImages) {
                        downloadImages = false;
                        downloadImages();
                    }
                    if (showApps) {
                        showApps = false;
                        showApps();
                    }
                }
            }
        };
    }
    
}
