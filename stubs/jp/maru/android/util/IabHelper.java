// 課金サービス（Google Play のアプリ内課金）の代役（スタンドイン）。サービスは再現しない。
// ストア役として所有中で未消費の購入を持ち、各呼び出しにリスナーで IabResult を返す。
// 購入は既定で未払い（失敗）。所有中の購入と応答を変えられるのはテスト自身の呼び出しだけ。
package jp.maru.android.util;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	private static final List<Purchase> sOwned = new ArrayList<Purchase>();
	private static int sSetupResponse;
	private static int sPurchaseResponse;
	private static int sConsumeResponse;
	static {
		reset();
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	// テスト用: ストアの状態を既定（所有なし、セットアップと消費は成功、購入は未払い）に戻す
	public static void reset() {
		sOwned.clear();
		sSetupResponse = BILLING_RESPONSE_RESULT_OK;
		sPurchaseResponse = BILLING_RESPONSE_RESULT_ERROR;
		sConsumeResponse = BILLING_RESPONSE_RESULT_OK;
	}

	// テスト用: 所有中で未消費の購入を加える
	public static void addOwned(String sku) {
		sOwned.add(new Purchase(sku, ""));
	}

	public static List<Purchase> getOwned() {
		return new ArrayList<Purchase>(sOwned);
	}

	// テスト用: 各処理が返す応答
	public static void setResponses(int setup, int purchase, int consume) {
		sSetupResponse = setup;
		sPurchaseResponse = purchase;
		sConsumeResponse = consume;
	}

	public IabHelper(Context context, String publicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void dispose() {
	}

	/**
	 * Set-up succeeds or fails at once from the set code; the Play helper first binds the billing
	 * service.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(sSetupResponse));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), new Inventory(sOwned));
	}

	/**
	 * Reports at once, adding a successful purchase to the owned list without any store screen;
	 * the Play billing helper starts the purchase activity and reports from handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		IabResult result = new IabResult(sPurchaseResponse);
		Purchase purchase = null;
		if (result.isSuccess()) {
			purchase = new Purchase(sku, "");
			sOwned.add(purchase);
		}
		listener.onIabPurchaseFinished(result, purchase);
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		listener.onConsumeFinished(purchase, consume(purchase));
	}

	public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
		List<IabResult> results = new ArrayList<IabResult>();
		for (Purchase purchase : purchases) {
			results.add(consume(purchase));
		}
		listener.onConsumeMultiFinished(purchases, results);
	}

	private IabResult consume(Purchase purchase) {
		IabResult result = new IabResult(sConsumeResponse);
		if (result.isSuccess()) {
			sOwned.remove(purchase);
		}
		return result;
	}
}
