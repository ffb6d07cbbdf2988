// Stand-in for the Play Billing Library (not served by any registry here): what a purchase flow sells.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
	final List<ProductDetailsParams> items;

	private BillingFlowParams(List<ProductDetailsParams> items) {
		this.items = items;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private List<ProductDetailsParams> items;

		public Builder setProductDetailsParamsList(List<ProductDetailsParams> items) {
			this.items = items;
			return this;
		}

		/**
		 * The list is kept without any check, whereas the library's builder rejects a missing or
		 * empty product list.
		 */
		public BillingFlowParams build() {
			return new BillingFlowParams(items);
		}
	}

	public static final class ProductDetailsParams {
		final ProductDetails productDetails;

		private ProductDetailsParams(ProductDetails productDetails) {
			this.productDetails = productDetails;
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public static final class Builder {
			private ProductDetails productDetails;

			public Builder setProductDetails(ProductDetails productDetails) {
				this.productDetails = productDetails;
				return this;
			}

			public ProductDetailsParams build() {
				return new ProductDetailsParams(productDetails);
			}
		}
	}
}
