/*
 * Activity that runs AppPurchase's boot check on creation and keeps mighty strike and bullet stock
 * as integer counts in its own private preferences, which the stock methods increase.
 */
package jp.marge.android.mightybird;

import android.content.SharedPreferences;
import android.os.Bundle;

import jp.maru.android.nativecode.AppPurchase;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MightyBird extends Cocos2dxActivity {
	public static final String KEY_MIGHTY_STRIKE = "mightyStrike";
	public static final String KEY_BULLET = "bullet";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//購入済みで未消費のアイテムを消費する
		AppPurchase.bootPurchaseCheck();
	}

	public void stockMightyStrike(int count) {
		addStock(KEY_MIGHTY_STRIKE, count);
	}

	public void stockBullet(int count) {
		addStock(KEY_BULLET, count);
	}

	private void addStock(String key, int count) {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// A missing key counts as 0, so stocking 5 then 10 stores 15; commit writes synchronously,
		// so an immediate read sees the total.
		prefs.edit().putInt(key, prefs.getInt(key, 0) + count).commit();
	}

	//購入処理が終わったらHelperを解放する
	public void finishedPurchaseProcess() {
		AppPurchase.releaseInstance();
	}
}
