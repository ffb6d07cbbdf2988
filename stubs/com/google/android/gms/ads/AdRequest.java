// Stand-in for the Google Mobile Ads SDK (not served by any registry here): an ad request, made by its Builder.
package com.google.android.gms.ads;

public class AdRequest {
	protected AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
