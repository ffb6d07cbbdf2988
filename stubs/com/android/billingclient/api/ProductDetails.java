// Stand-in for the Play Billing Library (not served by any registry here): a product that can be bought.
package com.android.billingclient.api;

public final class ProductDetails {
	final String productId;

	ProductDetails(String productId) {
		this.productId = productId;
	}
}
