// 課金サービスの代役（スタンドイン）: 購入済みのアイテム1件。
package jp.maru.android.util;

/**
 * Takes SKU and payload, parsing no JSON.
 */
public class Purchase {
	private final String mSku;
	private final String mDeveloperPayload;

	public Purchase(String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
