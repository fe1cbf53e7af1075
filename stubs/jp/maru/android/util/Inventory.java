// 課金サービスの代役（スタンドイン）: 所有していて未消費の購入の一覧。
package jp.maru.android.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Built from a list, with no SkuDetails.
 */
public class Inventory {
	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	Inventory(List<Purchase> owned) {
		for (Purchase p : owned) {
			mPurchases.put(p.getSku(), p);
		}
	}

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}
}
