// Stand-in for Google Play services ads, which no registry serves: only the members the app calls.
package com.google.android.gms.ads;

public class AdRequest {

	public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";
	public static final int ERROR_CODE_NO_FILL = 3;

	public static class Builder {

		/**
		 * Ignores the id, which the SDK's builder records so that device gets test ads.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
