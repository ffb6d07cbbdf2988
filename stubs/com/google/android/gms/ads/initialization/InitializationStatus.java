// Stand-in for the Google Mobile Ads SDK (not served by any registry here): the status passed to an initialization listener.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
