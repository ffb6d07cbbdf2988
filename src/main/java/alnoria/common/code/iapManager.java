/*
 * Connects a BillingClient in Init and registers this object as its purchase listener. Start asks
 * Play Billing for the details of the "remove_ad" in-app product and launches the purchase flow
 * for the first result. Play then reports back through onPurchasesUpdated. For each completed
 * purchase of that product, it tells MainActivity and, when set, the DetailFragment passed to the
 * latest Start, on the UI thread. Init must run before Start, which uses billingClient directly,
 * and Destroy ends the connection.
 */
package alnoria.common.code;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.Collections;
import java.util.List;

/**
 * Sells the one in-app product that removes the ads, through Play Billing.
 */
public class iapManager implements PurchasesUpdatedListener {
	static final String PRODUCT_REMOVE_AD = "remove_ad";

	private MainActivity mMainActivity;
	private DetailFragment mDetailFragment;
	private BillingClient billingClient;

	public iapManager(MainActivity activity) {
		mMainActivity = activity;
	}

	public void Init() {
		// The listener passed to setListener is what routes every purchase result to
		// onPurchasesUpdated below.
		billingClient = BillingClient.newBuilder(mMainActivity).setListener(this).enablePendingPurchases().build();
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				Log.d("billingClient", "setup finished: " + billingResult.getResponseCode());
			}

			@Override
			public void onBillingServiceDisconnected() {
				Log.d("billingClient", "disconnected");
			}
		});
	}

	/**
	 * Looks the product up and launches its purchase; the result arrives in onPurchasesUpdated.
	 */
	public void Start(DetailFragment dtFrag) {
		// Kept so the result, which arrives later and elsewhere, can refresh the fragment that
		// asked. A later Start replaces it.
		mDetailFragment = dtFrag;
		QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
				.setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
						.setProductId(PRODUCT_REMOVE_AD).setProductType(BillingClient.ProductType.INAPP).build()))
				.build();
		billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
			@Override
			public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
				// A failed query or an empty list ends here quietly: no flow is launched and
				// nothing reaches the fragment.
				if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || productDetailsList.isEmpty())
					return;
				BillingFlowParams flowParams = BillingFlowParams.newBuilder()
						.setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
								.setProductDetails(productDetailsList.get(0)).build()))
						.build();
				billingClient.launchBillingFlow(mMainActivity, flowParams);
			}
		});
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// A cancelled or failed purchase arrives with a non-OK code and is only logged. The ad
		// state stays as it was.
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
			Log.d("billingClient", "purchase not made: " + billingResult.getResponseCode());
			return;
		}
		for (Purchase purchase : purchases) {
			// Only the PURCHASED state counts, so a purchase still pending does not remove the
			// ads.
			if (purchase.getProducts().contains(PRODUCT_REMOVE_AD)
					&& purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
				// runOnUiThread makes sure the activity and fragment update their views on the UI
				// thread.
				mMainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mMainActivity.iapCloseAdComplete();
						if (mDetailFragment != null)
							mDetailFragment.UpdateAfterCloseAd();
					}
				});
			}
		}
	}

	public void Destroy() {
		// billingClient stays null if Init never ran.
		if (billingClient != null)
			billingClient.endConnection();
	}
}
