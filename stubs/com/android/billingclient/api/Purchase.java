// Stand-in for the Play Billing Library (not served by any registry here): a purchase of one product.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
	public static final class PurchaseState {
		public static final int PURCHASED = 1;
	}

	private final String productId;

	Purchase(String productId) {
		this.productId = productId;
	}

	public List<String> getProducts() {
		return Collections.singletonList(productId);
	}

	/**
	 * Never PENDING, unlike Play Billing.
	 */
	public int getPurchaseState() {
		return PurchaseState.PURCHASED;
	}
}
