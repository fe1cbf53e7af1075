/*
 * Launches MightyBird with two packs already owned but unconsumed in IabHelper's static store,
 * then checks that start-up turned them into stock and left nothing owned.
 */
package jp.marge.android.mightybird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import jp.maru.android.nativecode.AppPurchase;
import jp.maru.android.util.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MightyBirdTest {
	// 起動時に購入済みで未消費のパックを消費してストックに加える
	@Test
	public void launchConsumesBoughtPacks() {
		// The owned list and responses are static, so they are reset before seeding to drop
		// anything earlier tests left.
		IabHelper.reset();
		IabHelper.addOwned(AppPurchase.ITEM_1_PRICE_2);
		IabHelper.addOwned(AppPurchase.ITEM_2_PRICE_3);
		MightyBird activity = Robolectric.buildActivity(MightyBird.class).setup().get();
		SharedPreferences prefs = activity.getPreferences(MightyBird.MODE_PRIVATE);
		assertEquals(10, prefs.getInt(MightyBird.KEY_MIGHTY_STRIKE, 0));
		assertEquals(50, prefs.getInt(MightyBird.KEY_BULLET, 0));
		assertTrue(IabHelper.getOwned().isEmpty());
	}
}
