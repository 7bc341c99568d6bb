/*
 * Builds a feedback dialog in code that first asks yes or no, then swaps in either a rate prompt
 * or a short complaint form. The Yes, No, Send and Rate buttons each replace the children of the
 * shared contentLayout, so only one step is shown at a time. Screen width, height and density are
 * read in onCreate before createInterface, because every size and margin is derived from them. The
 * complaint form creates messageField, emailField and messageError, and sendDislikeMessage reads
 * them. It posts the text on a background thread and shows thanks without waiting for the reply.
 */
package ar.com.syvalix.zoomcamerapro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class RateApp extends Activity {


    /**
     * The three sound and navigation flags are public so other code can set them. This class only
     * reads soundEnabled and only writes openingActivity.
     */
    public boolean musicEnabled=true;
    public boolean soundEnabled=true;
    public boolean openingActivity=false;



    private Ads ads;
    private MediaPlayer clickSound;
    public boolean viewing=false;


    /**
     * Screen size in pixels and the display scale factor, filled by getScreenProperties. Layout
     * code multiplies dp-style constants by density, so 7*density is 7 px at density 1 and 14 px
     * at density 2.
     */
    public int screenWidth;
    public int screenHeight;
    public float density;
    /**
     * Used as a raw pixel offset, not scaled by density.
     */
    private float titleHeight=20;

    /**
     * Found by id in onCreate. Only interfaceHolder receives the dialog.
     */
    ViewGroup menuContainer;
    ViewGroup interfaceHolder;

    Handler mHandler;

    /**
     * The swappable middle area of the dialog: addYesNoButtons, showRateMesage, showTellUsWhyForm
     * and showDislikeThanks each clear it before filling it.
     */
    LinearLayout contentLayout;

    /**
     * Null until showTellUsWhyForm runs. The Send button that reads them exists only inside that
     * form.
     */
    EditText messageField;
    EditText emailField;

    TextView messageError;

    /**
     * Every listener tries the click sound first and swallows any exception, so a failing player
     * never stops the screen change that follows.
     */
    private View.OnClickListener yesListener=new View.OnClickListener(){
        public void onClick(View v) {

            try{
                if(clickSound!=null&&soundEnabled)clickSound.start();
            }catch (Exception e){

            }

            showRateMesage();

        }
    };

    private View.OnClickListener noListener=new View.OnClickListener(){
        public void onClick(View v) {

            try{
                if(clickSound!=null&&soundEnabled)clickSound.start();
            }catch (Exception e){

            }

            showTellUsWhyForm();

        }
    };

    private View.OnClickListener sendMessageListener=new View.OnClickListener(){
        public void onClick(View v) {

            try{
                if(clickSound!=null&&soundEnabled)clickSound.start();
            }catch (Exception e){

            }

            sendDislikeMessage();

        }
    };

    private View.OnClickListener rateListener=new View.OnClickListener(){
        public void onClick(View v) {

            try{
                if(clickSound!=null&&soundEnabled)clickSound.start();
            }catch (Exception e){

            }


            // The market: scheme addresses the app store entry for this installed package,
            // whatever its name.
            String url = "market://details?id="+getPackageName();
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                // no app store on this device: the screen stays as it is
            }

        }
    };



    private View.OnClickListener backListener=new View.OnClickListener(){
        public void onClick(View v) {

            try{
                if(clickSound!=null&&soundEnabled)clickSound.start();
            }catch (Exception e){

            }


            // Set before finish so the flag reads true while the activity closes; onResume clears
            // it again.
            openingActivity=true;
            finish();


        }
    };


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rate_app);


        // Lets the dialog show over the lock screen and keeps the display awake; if the window
        // refuses the flags, the dialog still builds.
        try {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        catch(Exception e){

        }

        // Must run before createInterface, since widths, paddings and text sizes all divide or
        // multiply by these values.
        getScreenProperties();


        menuContainer=(ViewGroup) findViewById(R.id.container);
        interfaceHolder=(ViewGroup) findViewById(R.id.front);


        createInterface();

    }



    @Override
    public void onStart() {
        super.onStart();
        // Analytics start and stop run only when the package name matches this exact string, and
        // the same test in onStop keeps the two calls paired.
        if(getPackageName().equals("ar.com.syvalix.zoomcamera")){
            EasyTracker.getInstance().activityStart(this);
        }

    }

    @Override
    public void onStop() {
        super.onStop();


        if(getPackageName().equals("ar.com.syvalix.zoomcamera")){
            EasyTracker.getInstance().activityStop(this);
        }

    }


    @Override
    public void onPause() {
        // Flags the ad object to stop, then drops it so onResume can build a fresh one; the catch
        // covers the case where ads is already null.
        viewing=false;
        try{
            ads.stop=true;
            ads=null;
        }catch (Exception e){

        }

        super.onPause();
    }

    @Override
    public void onResume() {
        viewing=true;
        openingActivity=false;

        // A new Ads instance on every resume, sized from the metrics read in onCreate.
        ads=new Ads(this,null,density,screenWidth,screenHeight,null,true);

        super.onResume();
    }





    @Override
    public void onDestroy() {
        super.onDestroy();


    }


    /**
     * Lays out a vertical box inset 2.5% of the width on each side: for a 480 px screen,
     * dialogWidth is 456 and padding is 12, leaving 12 px on both sides.
     */
    public void createInterface(){




        // The dialog's top margin, a fixed 20 px.
        int dialogTop=(int)(titleHeight);
        int dialogWidth=(int)(screenWidth*.95);
        int padding=(int)(screenWidth*.025);


        final LinearLayout app=new LinearLayout(getApplicationContext());
        app.setPadding(5, 5, 5, 5);
        app.setOrientation(LinearLayout.VERTICAL);

        interfaceHolder.addView(app);
        placeView(app,padding,dialogTop,dialogWidth,RelativeLayout.LayoutParams.WRAP_CONTENT);



        // Created once here and reused by every step method, which only clears and refills it.
        contentLayout=new LinearLayout(getApplicationContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER);


        contentLayout.setPadding(0,(int)(density*7),0,(int)(density*9));
        app.addView(contentLayout);

        // The first step shown is always the yes/no question.
        addYesNoButtons();



        // A 1 px, 60%-opaque white divider between the changing content and the Back button.
        View line2 = new View(getApplicationContext());
        line2.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        line2.setBackgroundColor(0x99FFFFFF);
        app.addView(line2);


        Button b=new Button(getApplicationContext());
        b.setText(getResources().getString(R.string.backText));
        b.setOnClickListener(backListener);
        b.setTextColor(0xFF000000);
        b.setIncludeFontPadding(false);
        b.setTextAppearance(getApplicationContext(),R.style.boldText);
        b.setBackgroundResource(android.R.drawable.btn_default);

        app.addView(b);

        // Width is the smaller of 190 dp and 120/320 of the screen. At 480 px and density 1.5 that
        // is min(285, 180) = 180. The left margin of 228 - 90 = 138 then centres it, since the
        // subtracted term is half the width.
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams((int)Math.min(190*density, screenWidth*120/320),LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dialogWidth/2-(int)Math.min(95*density, screenWidth*60/320), (int)(20*density), 0, (int)(7*density));
        b.setLayoutParams(lp);
        // getDimension returns pixels, and setTextSize(float) expects scaled units. Dividing by
        // density converts back, so the resource's size is not scaled twice.
        b.setTextSize(getResources().getDimension(R.dimen.textSizeMedium)/density);


        // Keeps 65 dp clear at the bottom of the holder.
        interfaceHolder.setPadding(0, 0, 0, (int)(65*density));

    }


    /**
     * Also clears contentLayout first, so calling it again replaces whatever step was showing
     * rather than stacking views.
     */
    public void addYesNoButtons(){

        contentLayout.removeAllViews();

        LinearLayout ll=new LinearLayout(getApplicationContext());
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.CENTER);
        ll.setPadding(0, (int)(12*density), 0, (int)(12*density));
        resizeView(ll,RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);

        contentLayout.addView(ll);

        Button bYes=new Button(getApplicationContext());
        bYes.setText(getResources().getString(R.string.yes));
        bYes.setTextSize(getResources().getDimension(R.dimen.textSizeBig)/density);
        bYes.setOnClickListener(yesListener);
        bYes.setTextColor(0xFF000000);
        bYes.setIncludeFontPadding(false);
        bYes.setTextAppearance(getApplicationContext(),R.style.boldText);

        bYes.setBackgroundResource(android.R.drawable.btn_default);




        // Each button is a quarter of the smaller screen side, so on 480x800 both are 120 px wide
        // and still fit side by side in portrait or landscape.
        resizeView(bYes,(int)Math.min(screenWidth/4f, screenHeight/4f),RelativeLayout.LayoutParams.WRAP_CONTENT);

        ll.addView(bYes);

        // An empty TextView whose 12 dp side paddings give a 24 dp gap between Yes and No.
        TextView spacing = new TextView(getApplicationContext());
        spacing.setPadding((int)(12*density), 0, (int)(12*density), 0);



        ll.addView(spacing);

        Button bNo=new Button(getApplicationContext());
        bNo.setText(getResources().getString(R.string.no));
        bNo.setTextSize(getResources().getDimension(R.dimen.textSizeBig)/density);
        bNo.setOnClickListener(noListener);
        bNo.setTextColor(0xFF000000);
        bNo.setIncludeFontPadding(false);
        bNo.setTextAppearance(getApplicationContext(),R.style.boldText);
        bNo.setBackgroundResource(android.R.drawable.btn_default);

        resizeView(bNo,(int)(Math.min(screenWidth/4f, screenHeight/4f)),RelativeLayout.LayoutParams.WRAP_CONTENT);

        ll.addView(bNo);

    }


    /**
     * Reached only from Yes. Shows the thank-you text and a button that opens the store page
     * through rateListener.
     */
    public void showRateMesage(){


        contentLayout.removeAllViews();


        TextView t=new TextView(getApplicationContext());
        t.setText(R.string.greatPleaseRate);
        t.setTextSize(getResources().getDimension(R.dimen.textSizeBig)/density);
        t.setGravity(Gravity.CENTER);
        t.setTextColor(0xFFFFFFDD);
        t.setTextAppearance(getApplicationContext(),R.style.boldText);
        t.setPadding(0, 0, 0, (int)(15*density));
        contentLayout.addView(t);

        Button b=new Button(getApplicationContext());
        b.setText(getResources().getString(R.string.rateIt));
        b.setTextSize(getResources().getDimension(R.dimen.textSizeBig)/density);
        b.setOnClickListener(rateListener);
        b.setTextColor(0xFF000000);
        b.setIncludeFontPadding(false);
        b.setTextAppearance(getApplicationContext(),R.style.boldText);

        b.setBackgroundResource(android.R.drawable.btn_default);

        // Two-fifths of the smaller screen side, e.g. 192 px on a 480x800 screen.
        resizeView(b,(int)Math.min(screenWidth/2.5f, screenHeight/2.5f),RelativeLayout.LayoutParams.WRAP_CONTENT);

        contentLayout.addView(b);




    }



    /**
     * Reached from No. Builds the complaint form in order: prompt, two-line message box, optional
     * email box, Send button, then an empty error line that showNoOpinionError fills.
     */
    public void showTellUsWhyForm(){

        contentLayout.removeAllViews();

        // One small text size shared by every view in the form, using the same pixel-to-scaled
        // conversion as the other steps.
        float textSize=getResources().getDimension(R.dimen.textSizeSmall)/density;
        TextView t=new TextView(getApplicationContext());
        t.setText(R.string.tellUsWhy);
        t.setTextSize(textSize);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, (int)(5*density), 0, (int)(5*density));
        t.setTextColor(0xFFFFFFFF);
        t.setTextAppearance(getApplicationContext(),R.style.boldText);
        contentLayout.addView(t);


        messageField=new EditText(getApplicationContext());
        messageField.setGravity(Gravity.TOP);
        messageField.setTextSize(textSize);
        messageField.setLines(2);
        contentLayout.addView(messageField);


        TextView emailT=new TextView(getApplicationContext());
        emailT.setText(R.string.yourEmailOptional);
        emailT.setTextSize(textSize);
        emailT.setGravity(Gravity.CENTER);
        emailT.setTextColor(0xFFFFFFFF);
        emailT.setTextAppearance(getApplicationContext(),R.style.boldText);
        emailT.setPadding(0, (int)(10*density), 0, (int)(5*density));
        contentLayout.addView(emailT);



        emailField=new EditText(getApplicationContext());
        emailField.setTextSize(textSize);
        contentLayout.addView(emailField);

        TextView space = new TextView(getApplicationContext());
        space.setPadding(0, (int)(1*density), 0, 0);
        contentLayout.addView(space);

        Button b=new Button(getApplicationContext());
        b.setText(getResources().getString(R.string.send));
        b.setTextSize(textSize);
        b.setOnClickListener(sendMessageListener);
        b.setTextColor(0xFF000000);
        b.setIncludeFontPadding(false);
        b.setTextAppearance(getApplicationContext(),R.style.boldText);

        b.setBackgroundResource(android.R.drawable.btn_default);

        resizeView(b,(int)Math.min(screenWidth/2.5f, screenHeight/2.5f),RelativeLayout.LayoutParams.WRAP_CONTENT);

        contentLayout.addView(b);


        messageError=new TextView(getApplicationContext());
        messageError.setTextSize(textSize);
        messageError.setGravity(Gravity.CENTER);
        messageError.setPadding(0, (int)(5*density), 0, 0);
        messageError.setTextColor(0xFFFFFFFF);
        contentLayout.addView(messageError);

    }


    /**
     * Only valid after showTellUsWhyForm, because messageError is created there.
     */
    public void showNoOpinionError(){
        messageError.setText(R.string.noOpinion);
    }


    /**
     * Replaces the whole form, so the message cannot be sent a second time from the same screen.
     */
    public void showDislikeThanks(){

        contentLayout.removeAllViews();


        TextView t=new TextView(getApplicationContext());
        t.setText(R.string.dislikeThanks);
        t.setTextSize(getResources().getDimension(R.dimen.textSizeSmall)/density);
        t.setGravity(Gravity.CENTER);
        t.setTextColor(0xFFFFFFFF);
        t.setTextAppearance(getApplicationContext(),R.style.boldText);
        t.setPadding(0, (int)(10*density), 0, (int)(10*density));
        contentLayout.addView(t);

    }


    /**
     * An empty message only shows the error line and sends nothing. Any non-empty text is sent,
     * even a single space, and an empty email is sent as an empty field.
     */
    public void sendDislikeMessage(){



        try {

            final String message=messageField.getText().toString();
            final String email=emailField.getText().toString();

            if(message.length()>0){

                // post the feedback in the background; failures are ignored
                Thread thr = new Thread() {
                    // The post runs off the UI thread, since Android rejects network calls on the
                    // main thread.
                    public void run() {
                        try {
                            HttpPost httppost = new HttpPost("https://www.feedback-server.example/apps_api/dislike_email.php");

                            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                            nameValuePairs.add(new BasicNameValuePair("email", email));
                            // The app name from resources labels which app the feedback is for.
                            nameValuePairs.add(new BasicNameValuePair("game", getString(R.string.app_name)));
                            nameValuePairs.add(new BasicNameValuePair("message", message));

                            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                            HttpClient httpclient = new DefaultHttpClient();
                            httpclient.execute(httppost);

                        } catch (Exception e) {



                        }
                    }
                };
                thr.start();



                // Runs right after the thread starts, so the user sees thanks whether or not the
                // post later succeeds.
                showDislikeThanks();
            }
            else{
                showNoOpinionError();
            }



        } catch (Exception e) {
            // Catches failures such as the fields being null if this is called before the form
            // exists.
            e.printStackTrace();
        }

    }


    /**
     * Builds RelativeLayout parameters even when the view is placed in a LinearLayout, so callers
     * supply only the width, height and margins they need.
     */
    public void resizeView(View v,int width,int height,int marginLeft,int marginTop,int marginRight,int marginBottom){

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width,height);

        layoutParams.setMargins(marginLeft,marginTop,marginRight,marginBottom);

        v.setLayoutParams(layoutParams);

    }

    public void resizeView(View v,int width,int height){

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width,height);

        v.setLayoutParams(layoutParams);

    }



    /**
     * With no alignment rules, the left and top margins alone position the view from the holder's
     * top-left corner.
     */
    public void placeView(View v,int left,int top,int width,int height){

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width,height);

        layoutParams.setMargins(left,top,0,0);

        v.setLayoutParams(layoutParams);

    }


    /**
     * Width and height are in pixels. Density is the scale factor relative to a 160 dpi screen,
     * e.g. 1.5 on a 240 dpi display.
     */
    public void getScreenProperties(){
        Display display = getWindowManager().getDefaultDisplay();

        screenWidth=display.getWidth();  // deprecated
        screenHeight=display.getHeight();  // deprecated

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        density=metrics.density;

    }
}
