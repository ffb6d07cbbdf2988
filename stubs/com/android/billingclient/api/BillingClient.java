// Stand-in for the Play Billing Library (not served by any registry here): the client. It answers unpaid: a purchase flow ends cancelled unless a test has called setApprovePurchases(true).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
	public static final class ProductType {
		public static final String INAPP = "inapp";
	}

	public static final class BillingResponseCode {
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
	}

	private static boolean approvePurchases = false;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final PurchasesUpdatedListener listener;

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	/** For tests only: lets the next purchase flows approve instead of cancelling. */
	public static void setApprovePurchases(boolean approve) {
		approvePurchases = approve;
	}

	/**
	 * The context is ignored here. The library's builder keeps it to bind to the Play Store
	 * service.
	 */
	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public void startConnection(final BillingClientStateListener stateListener) {
		// Setup always reports OK on the main looper without binding any service, and no
		// disconnect is ever reported, unlike the library.
		handler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
	}

	public void endConnection() {
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
		final List<ProductDetails> details = new ArrayList<>();
		for (QueryProductDetailsParams.Product product : params.products)
			details.add(new ProductDetails(product.productId));
		handler.post(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		final boolean approve = approvePurchases;
		final List<Purchase> purchases = new ArrayList<>();
		for (BillingFlowParams.ProductDetailsParams item : params.items)
			purchases.add(new Purchase(item.productDetails.productId));
		// No purchase screen is shown. The listener gets OK or USER_CANCELED according to the flag
		// read at launch.
		handler.post(() -> {
			if (approve)
				listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases);
			else
				listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
		});
		return new BillingResult(BillingResponseCode.OK);
	}

	public static final class Builder {
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}
}
