// Stand-in for the Play Billing Library (not served by any registry here): connection callbacks.
package com.android.billingclient.api;

public interface BillingClientStateListener {
	void onBillingSetupFinished(BillingResult billingResult);

	void onBillingServiceDisconnected();
}
