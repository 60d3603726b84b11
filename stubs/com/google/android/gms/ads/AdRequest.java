/*
 * Stand-in for the ad service's request, which is not rebuilt here: only the builder that the app
 * calls.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
