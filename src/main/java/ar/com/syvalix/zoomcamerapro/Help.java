/*
 * Reuses About's screen and only swaps the text it shows for the help string.
 */
package ar.com.syvalix.zoomcamerapro;

/**
 * Shows how to use the app, on the same screen as About. The back key returns.
 */
public class Help extends About {

	@Override
	String text() {
		return getString(R.string.helpText);
	}
}
