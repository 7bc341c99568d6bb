package ar.com.syvalix.zoomcamerapro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

public class ZoomCamera extends Activity {
    // Camera features
	public int screenWidth = 768;
	List<String> sceneModes;
	List<String> flashModes;
	List<String> focusModes;
	ImageView focusMark;
	List<String> colorModes;
	List<String> whiteBalanceModes;
	String currentSceneMode;
	String currentFlashMode;
	String currentFocusMode;
	String currentColorMode;
	String currentWhiteBalanceMode;
	ScrollView filtersScreen;
	ScrollView bordersScreen;
	boolean filtersUpdated = false;
	/**
	 * -1 means no filter, otherwise an index below FilterEngine.Filters.count().
	 */
	int currentFilterMode = -1;
	/**
	 * -1 means no border, otherwise an index below FilterEngine.Borders.count().
	 */
	int currentBorderMode = -1;
	boolean fixFocus = false;
	
	boolean sceneModesSupported = true;
	boolean focusOrMeteringAreasSupported = false;
	public boolean showProblemDialog = false; // to show a dialog if something went wrong
	Camera.Area focusArea;
	List<Camera.Area> areas = new ArrayList<Camera.Area>();
	
	TextView timerButton; // need this for updating the text on the button
	int timer = 0;        // timer in seconds (0 == no timer)
    long timerShootMillis = 0;
    
    public static float density; // phone density
	private Camera mCamera;
	public Camera.Parameters newParameters;
	/**
	 * Probes whether scene modes really take effect. It switches to a mode other than the current
	 * one and reads it back. If the value did not change, sceneModesSupported becomes false. If it
	 * did, the camera is left on the first listed mode, not the one it had before. An exception
	 * leaves the flag as it was.
	 */
	public void testSceneModeChange() {
    	try {
            if (mCamera != null) {
                Parameters cameraParameters = mCamera.getParameters();
                sceneModes = cameraParameters.getSupportedSceneModes();
                // At least two modes are needed so that a different one always exists to switch
                // to.
                if (sceneModes != null && sceneModes.size() > 1) {
                	String previousMode = cameraParameters.getSceneMode();
                	//////////////////////////////////////////////////////////////////////////
                	// We change the current scene mode to the first in the list if
                	// it is not the same. If it's the same, we change to the second.
                	// If the mode does not change, scene modes are not supported.
                	//////////////////////////////////////////////////////////////////////////
                	if (!sceneModes.get(0).equals(previousMode))
                		cameraParameters.setSceneMode(sceneModes.get(0));
                	else
                		cameraParameters.setSceneMode(sceneModes.get(1));
                	// newParameters follows the last parameters passed to setParameters.
                	newParameters = cameraParameters;
                	mCamera.setParameters(cameraParameters);
                	cameraParameters = mCamera.getParameters();
                	String newMode = cameraParameters.getSceneMode();
                	if (previousMode.equals(newMode)) {
                		sceneModesSupported = false;
                	} else {
                		sceneModesSupported = true;
                		cameraParameters.setSceneMode(sceneModes.get(0));
                		newParameters = cameraParameters;
                		mCamera.setParameters(cameraParameters);
                	}
                } else {
                	sceneModesSupported = false;
                }
            }
        } catch (Exception e) {
        }
    }
	public void changeSceneMode() {
		try {
			if (mCamera != null) {
				Parameters cameraParameters = mCamera.getParameters();
				sceneModes = cameraParameters.getSupportedSceneModes();
				if (sceneModes.size() > 1) {
					List<String> availableModes = new ArrayList<String>();
					availableModes.add(Parameters.SCENE_MODE_ACTION);
					availableModes.add(Parameters.SCENE_MODE_AUTO);
					availableModes.add(Parameters.SCENE_MODE_BEACH);
					availableModes.add(Parameters.SCENE_MODE_CANDLELIGHT);
					availableModes.add(Parameters.SCENE_MODE_FIREWORKS);
					availableModes.add(Parameters.SCENE_MODE_LANDSCAPE);
					availableModes.add(Parameters.SCENE_MODE_NIGHT_PORTRAIT);
					availableModes.add(Parameters.SCENE_MODE_NIGHT);
					availableModes.add(Parameters.SCENE_MODE_PORTRAIT);
					availableModes.add(Parameters.SCENE_MODE_SNOW);
					availableModes.add(Parameters.SCENE_MODE_SPORTS);
					availableModes.add(Parameters.SCENE_MODE_STEADYPHOTO);
					availableModes.add(Parameters.SCENE_MODE_SUNSET);
					availableModes.add(Parameters.SCENE_MODE_THEATRE);
					availableModes.add(Parameters.SCENE_MODE_HDR);
					
					currentSceneMode = cameraParameters.getSceneMode();
	
					int index = sceneModes.indexOf(currentSceneMode);
					boolean stop = false;
					while (!stop) {
						index++;
						try {
							if (index >= sceneModes.size()) index = 0;
							// Only modes in this list are tried. Any other supported scene mode is
							// stepped over.
							if (availableModes.contains(sceneModes.get(index))) {
								cameraParameters.setSceneMode(sceneModes.get(index));
								newParameters = cameraParameters;
								mCamera.setParameters(cameraParameters);
								String newMode = cameraParameters.getSceneMode();
								if (!newMode.equals(currentSceneMode)) {
		                            stop = true;
		                        }
							}
						} catch(Exception ex) { }
						// Returning to the starting mode ends the loop even if nothing else could
						// be set, so the toast then names the unchanged mode.
						if (sceneModes.get(index).equals(currentSceneMode)) stop = true;
					}
					showModeToast(getResources().getString(R.string.scene), sceneModes.get(index));
					setModes();
				}
			}
		} catch (Exception e) {
			sendData(getStackTraceString(e));
			showProblemDialog();
		}
	}
	public void changeSceneModeToAuto() {
        try {
            if (mCamera != null) {
                Parameters cameraParameters = mCamera.getParameters();
                sceneModes = cameraParameters.getSupportedSceneModes();
                // Scene mode is touched only when the camera lists auto, otherwise nothing
                // changes.
                if (sceneModes != null && sceneModes.contains(Parameters.SCENE_MODE_AUTO)) {
                	cameraParameters.setSceneMode(Parameters.SCENE_MODE_AUTO);
                    newParameters = cameraParameters;
                    mCamera.setParameters(cameraParameters);
                    setModes();
                } 
            }
        } catch (Exception e) { 
        	e.printStackTrace();
        	sendData(getStackTraceString(e));
			showProblemDialog();
        }
    }
    public void changeFocusMode() {
    	try {
            if (mCamera != null) {
                Parameters cameraParameters = mCamera.getParameters();
                focusModes = cameraParameters.getSupportedFocusModes();
                
                if (focusModes.size() > 1) {
                	List<String> ignoredModes = new ArrayList<String>();
                	ignoredModes.add("normal");
                	List<String> manualFocusModes = new ArrayList<String>();
                	manualFocusModes.add("auto");
                	manualFocusModes.add("continuous-picture");
                	manualFocusModes.add("continuous-video");
                	manualFocusModes.add("macro");
                	manualFocusModes.add("fixed");
                	
                    currentFocusMode = cameraParameters.getFocusMode();
                    
                    int index = focusModes.indexOf(currentFocusMode);
                    boolean stop = false;
                    
                    // Each candidate is applied and read back. The loop ends when the camera
                    // reports a mode other than the starting one, or when the index wraps back to
                    // the starting mode. If the current mode is missing from the list, indexOf
                    // gives -1 and the search begins at entry 0.
                    while (!stop) {
                        index++;
                        try {
                        	if (index >= focusModes.size()) index = 0;
                        	// "normal" is stepped over and never selected.
                        	if (!ignoredModes.contains(focusModes.get(index))) { 
                        		// Focus areas are cleared before the switch so the new mode is set
                        		// without the old area. For manual modes they are put back below.
                        		if (focusOrMeteringAreasSupported) cameraParameters.setFocusAreas(null);
                        		cameraParameters.setFocusMode(focusModes.get(index));
	                        	newParameters = cameraParameters;
	                            mCamera.setParameters(cameraParameters);
	                            cameraParameters = mCamera.getParameters();
	                            String newMode = cameraParameters.getFocusMode();
	                            if (!newMode.equals(currentFocusMode)) {
	                                stop = true;
	                            }
	                            // Auto, continuous, macro and fixed show the mark and get the
	                            // single focusArea plus an autoFocus run. Any other mode hides the
	                            // mark.
	                            if (manualFocusModes.contains(focusModes.get(index))) {
	                        		if (focusOrMeteringAreasSupported) {
	                        			println("showing focus mark");
		                        		focusMark.setVisibility(View.VISIBLE);
		                        		areas.clear();
		                        		areas.add(focusArea);
		                                cameraParameters.setFocusAreas(areas);
		                                newParameters = cameraParameters;
		                                mCamera.setParameters(cameraParameters);
		                                mCamera.autoFocus(null);
	                        		}
	                        	}
	                            else {
	                        	    println("hiding focus mark");
	                            	focusMark.setVisibility(View.INVISIBLE);
                                }
                        	}
                        } catch(Exception ex) { ex.printStackTrace(); }
                        if (focusModes.get(index).equals(currentFocusMode)) stop = true;
                    }
                    // With fixFocus set, the toast says "fixed" whatever mode ended up active.
                    if (fixFocus)
                    	showModeToast(getResources().getString(R.string.focus), "fixed");
                	else
                		showModeToast(getResources().getString(R.string.focus), focusModes.get(index));
                    setModes();
                }
            }
        } 
    	catch (Exception e) { 
    		e.printStackTrace();
    		sendData(getStackTraceString(e));
			showProblemDialog();
    	}
    }
    public void changeFlashMode() {
    	try {
			if (mCamera != null) {
				Parameters cameraParameters = mCamera.getParameters();
				flashModes = cameraParameters.getSupportedFlashModes();
				if (flashModes.size() > 1) {
					// Empty, so every supported flash mode is a candidate.
					List<String> ignoredModes = new ArrayList<String>();
					currentFlashMode = cameraParameters.getFlashMode();
					int index = flashModes.indexOf(currentFlashMode);
					boolean stop = false;
					while (!stop) {
						index++;
						try {
							if (index >= flashModes.size()) index = 0;
							if (!ignoredModes.contains(flashModes.get(index))) {
								String newMode = flashModes.get(index);
								try {
									// Leaving torch goes through off first, unless off is the
									// target. A failure in that step is ignored so the target mode
									// is still attempted.
									if (currentFlashMode.equals("torch") && !newMode.equals("off")) {
										cameraParameters.setFlashMode("off");
										newParameters = cameraParameters;
										mCamera.setParameters(cameraParameters);
									}
								}
								catch (Exception ex) { }
								cameraParameters.setFlashMode(newMode);
								newParameters = cameraParameters;
								mCamera.setParameters(cameraParameters);
								cameraParameters = mCamera.getParameters();
								newMode = cameraParameters.getFlashMode();
								if (!newMode.equals(currentFlashMode)) {
									stop = true;
								}
							}
						} catch(Exception ex) { }
						if (flashModes.get(index).equals(currentFlashMode)) stop = true;
					}
					showModeToast(getResources().getString(R.string.flash), flashModes.get(index));
					setModes();
				}
			}
		} catch (Exception e) { 
			sendData(getStackTraceString(e));
			showProblemDialog();
		}
    }
    public void changeColorMode() { // color
    	try {
            if (mCamera != null) {
                Parameters cameraParameters = mCamera.getParameters();
                colorModes = cameraParameters.getSupportedColorEffects();
                if (colorModes != null && colorModes.size() > 1) {
                    List<String> availableModes = new ArrayList<String>();
                    availableModes.add(Parameters.EFFECT_AQUA);
                    availableModes.add(Parameters.EFFECT_BLACKBOARD);
                    availableModes.add(Parameters.EFFECT_NEGATIVE);
                    availableModes.add(Parameters.EFFECT_POSTERIZE);
                    availableModes.add(Parameters.EFFECT_SEPIA);
                    availableModes.add(Parameters.EFFECT_SOLARIZE);
                    availableModes.add(Parameters.EFFECT_NONE);
                    availableModes.add(Parameters.EFFECT_MONO);
                    availableModes.add(Parameters.EFFECT_WHITEBOARD);
                    
                    currentColorMode = cameraParameters.getColorEffect();
  
                    int index = colorModes.indexOf(currentColorMode);
                    boolean stop = false;
                    while (!stop) {
                        index++;
                        try {
                        	if (index >= colorModes.size()) index = 0;
                        	// Only the listed effects are tried. Other supported effects are
                        	// stepped over.
                        	if (availableModes.contains(colorModes.get(index))) {
                        		cameraParameters.setColorEffect(colorModes.get(index));
	                        	newParameters = cameraParameters;
	                            mCamera.setParameters(cameraParameters);
	                            cameraParameters = mCamera.getParameters();
	                            String newMode = cameraParameters.getColorEffect();
	                            if (!newMode.equals(currentColorMode)) {
	                                stop = true;
	                            }
                        	}
                        } catch(Exception ex) { }
                        // Wrapping back to the starting effect ends the search, as in the other
                        // mode cycles.
                        if (colorModes.get(index).equals(currentColorMode)) stop = true;
                    }
                    
                    showModeToast(getResources().getString(R.string.color), colorModes.get(index));
                    setModes();
                }
            }
        } catch (Exception e) { 
        	sendData(getStackTraceString(e));
			showProblemDialog(); 
        }
    }
    public void changeWhiteBalanceMode() { // for example: auto, cloudy-daylight, shade
    	// white balance modes: 
		// WHITE_BALANCE_AUTO, WHITE_BALANCE_CLOUDY_DAYLIGHT, WHITE_BALANCE_DAYLIGHT
		// WHITE_BALANCE_FLUORESCENT, WHITE_BALANCE_INCANDESCENT, WHITE_BALANCE_SHADE
    	try {
			if (mCamera != null) {
				Parameters cameraParameters = mCamera.getParameters();
				whiteBalanceModes = cameraParameters.getSupportedWhiteBalance();
				if (whiteBalanceModes.size() > 1) {
					// Empty, so every supported white balance is a candidate.
					List<String> ignoredModes = new ArrayList<String>();
					currentWhiteBalanceMode = cameraParameters.getWhiteBalance();
					int index = whiteBalanceModes.indexOf(currentWhiteBalanceMode);
					boolean stop = false;
					while (!stop) {
						index++;
						try {
							if (index >= whiteBalanceModes.size())
								index = 0;
							if (!ignoredModes.contains(whiteBalanceModes.get(index))) {
								cameraParameters.setWhiteBalance(whiteBalanceModes.get(index));
								newParameters = cameraParameters;
								mCamera.setParameters(cameraParameters);
								cameraParameters = mCamera.getParameters();
								String newMode = cameraParameters.getWhiteBalance();
								if (!newMode.equals(currentWhiteBalanceMode)) {
									stop = true;
								}
							}
						} catch (Exception ex) { }
						if (whiteBalanceModes.get(index).equals(currentWhiteBalanceMode))
							stop = true;
					}
					showModeToast(getResources().getString(R.string.whiteBalance), whiteBalanceModes.get(index));
					setModes();
				}
			}
		} catch (Exception e) {
			sendData(getStackTraceString(e));
			showProblemDialog();
		}
    }
    public void changeTimerMode() {
    	try {
		    // Cycles 0, 2, 5, 10 and back to 0. Any other value is left as it is but still shown
		    // and saved.
		    if (timer == 0) timer = 2;
		    else if (timer == 2) timer = 5;
		    else if (timer == 5) timer = 10;
		    else if (timer == 10) timer = 0;
		    // timerShootMillis is cleared whenever the timer setting changes.
		    timerShootMillis = 0;
		    timerButton.setText(String.valueOf(timer));
			SharedPreferences.Editor editor = getPreferencesEditor();
			// Stored under the "timer" key.
			editor.putInt("timer", timer);
	        editor.commit();
	    } catch (Exception e) { 
	    	sendData(getStackTraceString(e));
			showProblemDialog();
	    }
    }
    public void changeBorderMode() {
    	// -1 means no border, and stepping past the last index wraps back to -1. With 3 borders
    	// the sequence is -1, 0, 1, 2, -1.
    	currentBorderMode++;
		if (currentBorderMode == FilterEngine.Borders.count())
			currentBorderMode = -1;
		changeBorderMode(currentBorderMode);
    }
    public void changeBorderMode(int mode) {
    	currentBorderMode = mode;
    	// filtersUpdated is reset on every border change, including one chosen from the grid.
    	filtersUpdated = false;
		String text = getResources().getString(R.string.border) + ": ";
		text = text + getResources().getString(FilterEngine.Borders.nameId(currentBorderMode));
		showModeToast(text);
		setModes();
    }
    public void changeFilterMode() {
    	// -1 means no filter, and stepping past the last index wraps back to -1.
    	currentFilterMode++;
		if (currentFilterMode == FilterEngine.Filters.count())
			currentFilterMode = -1;
		changeFilterMode(currentFilterMode);
    }
    public void changeFilterMode(int mode) {
    	currentFilterMode = mode;
    	// filtersUpdated is reset on every filter change, including one chosen from the grid.
    	filtersUpdated = false;
		String text = getResources().getString(R.string.filter) + ": ";
		text = text + getResources().getString(FilterEngine.Filters.nameId(currentFilterMode));
		showModeToast(text);
		setModes();
    }
    public void updateBorderButton() {
    	final TextView borderButton = (TextView)findViewById(R.id.borderButton);
    	// Labels are 1-based, so mode 0 shows "1" and -1 shows "OFF".
    	borderButton.setText((currentBorderMode == -1) ? "OFF" : String.valueOf(currentBorderMode + 1));
    }
    public void updateFilterButton() {
    	final TextView filterButton = (TextView)findViewById(R.id.filterButton);
    	// Same numbering as the border button, under an "FX" line.
    	filterButton.setText("FX\n" + ((currentFilterMode == -1) ? "OFF" : String.valueOf(currentFilterMode + 1)));
    }
    private View.OnClickListener borderModeListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The tag is the Integer mode index set when the grid was built, -1 for the OFF cell.
			changeBorderMode((Integer)v.getTag());
			setSelectionScreenVisibility(bordersScreen, false);
		}
	};
	private View.OnClickListener filterModeListener = new View.OnClickListener() {
		public void onClick(View v) {
			changeFilterMode((Integer)v.getTag());
			setSelectionScreenVisibility(filtersScreen, false);
		}
	};
	public View.OnClickListener removeAdsListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			final String myAppsLink = "market://details?id=ar.com.syvalix.zoomcamerapro";
			Intent intent = new Intent (Intent.ACTION_VIEW);
			intent.setData(Uri.parse(myAppsLink));
			context.startActivity(intent);
		}
	};
    public void generateFiltersScreen() {
    	// Any exception or out-of-memory error ends the build silently, leaving only the cells
    	// added so far.
    	try {
	    	filtersScreen = new ScrollView(getApplicationContext());
	    	filtersScreen.setBackgroundColor(0xcc000000);
	    	filtersScreen.setPadding(buttonMargin(density), buttonMargin(density), buttonMargin(density), buttonMargin(density));
	    	RelativeLayout rl = new RelativeLayout(getApplicationContext());
	    	filtersScreen.setVisibility(View.INVISIBLE);
	    	filtersScreen.addView(rl);
	    	int x = 0;
	    	int y = 0;
	    	Bitmap sampleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sample_image);
	    	String packageName = getApplicationContext().getPackageName();
	    	for (int i = -1; i < FilterEngine.Filters.count(); i++) {
	    		ImageView image = new ImageView(getApplicationContext());
	    		image.setTag(Integer.valueOf(i));
	    		image.setOnClickListener(filterModeListener);
	    		// A Canvas needs a mutable bitmap, so each cell draws on its own ARGB_8888 copy
	    		// and the sample stays untouched for the next cell.
	    		Bitmap b = sampleBitmap.copy(Bitmap.Config.ARGB_8888, true);
	    		Canvas c = new Canvas(b);
	    		// Filter i is drawn with border -1, so each cell previews only its filter.
	    		FilterEngine.apply(c, getApplicationContext(), b.getWidth(), b.getHeight(), i, -1, 0.6f);
	            Paint p = new Paint();
	        	p.setTextSize(20);
	        	p.setColor(Color.WHITE);
	        	p.setTypeface(Typeface.DEFAULT_BOLD);
	        	p.setAntiAlias(true);
	        	p.setShadowLayer(0.4f, 0.5f, 0.5f, Color.BLACK);
	        	p.setTextAlign(Align.CENTER);
	        	// drawText takes y as the baseline, so the +7 moves the 20 px label down toward
	        	// the middle of the image.
	        	if (i == -1) 
	        		c.drawText("OFF", b.getWidth() / 2, (b.getHeight() / 2) + 7, p);
	        	else { 
	        		// In the package without the pro suffix, filters from index 10 (labelled 11)
	        		// onward get a PRO label and open the store page instead of selecting the
	        		// filter.
	        		if (i > 9 && packageName.equals("ar.com.syvalix.zoomcamera")) {
		        		c.drawText("PRO", b.getWidth() / 2, (b.getHeight() / 2) + 7, p);
		        		image.setOnClickListener(removeAdsListener);
	        		} else {
	        			c.drawText(String.valueOf(i + 1), b.getWidth() / 2, (b.getHeight() / 2) + 7, p);
	        		}
	        	}
	    		image.setImageBitmap(b);
	    		// Each cell is twice buttonSize wide and 1.25 times buttonSize tall. With
	    		// buttonSize 100 and margin 10, a cell is 200 by 125, x steps by 210 and each row
	    		// by 135.
	    		placeView(image, x, y, buttonSize(screenWidth) * 2, (int)(1.25 * buttonSize(screenWidth)));
	    		rl.addView(image);
	    		x += buttonSize(screenWidth) * 2 + buttonMargin(density);
	    		// Wraps after i = 1, 4, 7 and so on, where (i + 1) % 3 == 2. Each row therefore
	    		// holds three cells: the OFF cell (i = -1) with filters 0 and 1, then filters 2 to
	    		// 4, and so on.
	    		if ((i + 1) % 3 == 2) {
	    			x = 0;
	    			y += 1.25 * buttonSize(screenWidth) + buttonMargin(density);
	    		}
	    	}
    	}
    	catch(Exception e) { } catch (OutOfMemoryError e) { }
    }
    public void generateBordersScreen() {
    	try {
	    	bordersScreen = new ScrollView(getApplicationContext());
	    	bordersScreen.setBackgroundColor(0xcc000000);
	    	bordersScreen.setPadding(buttonMargin(density), buttonMargin(density), buttonMargin(density), buttonMargin(density));
	    	RelativeLayout rl = new RelativeLayout(getApplicationContext());
	    	bordersScreen.setVisibility(View.INVISIBLE);
	    	bordersScreen.addView(rl);
	    	int x = 0;
	    	int y = 0;
	    	Bitmap sampleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sample_image);
	    	String packageName = getApplicationContext().getPackageName();
	    	for (int i = -1; i < FilterEngine.Borders.count(); i++) {
	    		ImageView image = new ImageView(getApplicationContext());
	    		image.setTag(Integer.valueOf(i));
	    		image.setOnClickListener(borderModeListener);
	    		Bitmap b = sampleBitmap.copy(Bitmap.Config.ARGB_8888, true);
	    		Canvas c = new Canvas(b);
	    		// Border i is drawn with filter -1, so each cell previews only its border.
	    		FilterEngine.apply(c, getApplicationContext(), b.getWidth(), b.getHeight(), -1, i, 0.6f);
	            Paint p = new Paint();
	        	p.setTextSize(20);
	        	p.setColor(Color.WHITE);
	        	p.setTypeface(Typeface.DEFAULT_BOLD);
	        	p.setAntiAlias(true);
	        	p.setShadowLayer(0.4f, 0.5f, 0.5f, Color.BLACK);
	        	p.setTextAlign(Align.CENTER);
	        	if (i == -1) 
	        		c.drawText("OFF", b.getWidth() / 2, (b.getHeight() / 2) + 7, p);
	        	else { 
	        		// Same gating as the filters screen, but from border index 14 onward.
	        		if (i > 13 && packageName.equals("ar.com.syvalix.zoomcamera")) {
		        		c.drawText("PRO", b.getWidth() / 2, (b.getHeight() / 2) + 7, p);
		        		image.setOnClickListener(removeAdsListener);
	        		} else {
	        			c.drawText(String.valueOf(i + 1), b.getWidth() / 2, (b.getHeight() / 2) + 7, p);
	        		}
	        	}
	    		image.setImageBitmap(b);
	    		placeView(image, x, y, buttonSize(screenWidth) * 2, (int)(1.25f * buttonSize(screenWidth)));
	    		rl.addView(image);
	    		x += buttonSize(screenWidth) * 2 + buttonMargin(density);
	    		if ((i + 1) % 3 == 2) {
	    			x = 0;
	    			y += (int)(1.25f * buttonSize(screenWidth) + buttonMargin(density));
	    		}
	    	}
    	}
    	catch(Exception e) { } catch (OutOfMemoryError e) { }
    }
}
