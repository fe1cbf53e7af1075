/*
 * Drives AppPurchase's purchase flow, alerts and loading indicator against IabHelper, whose setup,
 * purchase and consume codes each test sets. Results are read from MightyBird's preferences and
 * Robolectric's dialog lists. assertPurchaseFails bundles what every failing path shares: the
 * expected alert, both stocks at 0, no showing indicator and a released shared instance.
 */
package jp.maru.android.nativecode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

import jp.marge.android.mightybird.MightyBird;
import jp.maru.android.util.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppPurchaseTest {
	private static final String FAILED = "購入処理に失敗しました。アプリを再起動してください。";
	private MightyBird activity;

	@Before
	public void setUp() {
		// Reset comes before building the activity because its onCreate runs the boot check
		// against IabHelper's owned list.
		IabHelper.reset();
		activity = Robolectric.buildActivity(MightyBird.class).setup().get();
	}

	private int stock(String key) {
		return activity.getPreferences(MightyBird.MODE_PRIVATE).getInt(key, 0);
	}

	// 最後に出たアラート（インジケータを除く）のメッセージ
	private String alertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog is an AlertDialog, so a newest indicator counts as no alert; a null
		// expected message then means no alert appeared.
		if (dialog == null || dialog instanceof ProgressDialog) {
			return null;
		}
		return shadowOf(dialog).getMessage().toString();
	}

	private ProgressDialog indicator() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog) {
				return (ProgressDialog) dialog;
			}
		}
		return null;
	}

	// 購入が終わり、ストックは変わらず、インジケータは消えている
	private void assertPurchaseFails(int itemType, int price, String message) {
		// Taken before the purchase so the end check can see sharedInstance hand out a different
		// object, showing the flow released it.
		AppPurchase app = AppPurchase.sharedInstance();
		AppPurchase.purchase(itemType, price);
		assertEquals(message, alertMessage());
		assertEquals(0, stock(MightyBird.KEY_MIGHTY_STRIKE));
		assertEquals(0, stock(MightyBird.KEY_BULLET));
		ProgressDialog spinner = indicator();
		// Passes both when no indicator was shown and when it was shown and then dismissed.
		assertFalse(spinner != null && spinner.isShowing());
		assertNotSame(app, AppPurchase.sharedInstance());
	}

	@Test
	public void paidPacksRaiseTheirStock() {
		// All three codes 0 make setup, purchase and consume succeed, so each bought pack is
		// consumed and stocked.
		IabHelper.setResponses(0, 0, 0);
		AppPurchase app = AppPurchase.sharedInstance();
		AppPurchase.purchase(AppPurchase.AppPurchaseItemTypeMightyStrike, 3);
		assertEquals(50, stock(MightyBird.KEY_MIGHTY_STRIKE));
		assertEquals("お買い上げありがとうございます。\n購入手続きが完了しました。", alertMessage());
		assertFalse(indicator().isShowing());
		assertNotSame(app, AppPurchase.sharedInstance());

		// After the release the flow starts afresh: bullet at price 1 adds 5 and mighty strike
		// keeps its 50.
		AppPurchase.purchase(AppPurchase.AppPurchaseItemTypeBullet, 1);
		assertEquals(5, stock(MightyBird.KEY_BULLET));
		assertEquals(50, stock(MightyBird.KEY_MIGHTY_STRIKE));
		assertTrue(IabHelper.getOwned().isEmpty());
	}

	@Test
	public void unknownItemIsRefused() {
		assertPurchaseFails(3, 1, "アイテムIDが不正です。");
		assertPurchaseFails(AppPurchase.AppPurchaseItemTypeBullet, 5, "アイテムIDが不正です。");
	}

	@Test
	public void failedSetupEndsThePurchase() {
		IabHelper.setResponses(3, 0, 0);
		assertPurchaseFails(1, 1, "アイテム情報の取得に失敗しました。しばらくたってから購入手続きを行ってください。");
	}

	@Test
	public void unconsumedPackOfTheSameItemEndsThePurchase() {
		IabHelper.setResponses(0, 0, 0);
		IabHelper.addOwned(AppPurchase.ITEM_1_PRICE_1);
		assertPurchaseFails(1, 1, "すでに購入しています。アプリを再起動してください。");
	}

	@Test
	public void cancelShowsNoAlert() {
		// -1005 as the purchase code is expected to end the flow quietly, with no alert.
		IabHelper.setResponses(0, -1005, 0);
		assertPurchaseFails(1, 2, null);
	}

	@Test
	public void unpaidPurchaseFails() {
		// Without setResponses the default purchase code 6 applies, so launchPurchaseFlow reports
		// failure with a null purchase.
		assertPurchaseFails(2, 2, FAILED);
	}

	@Test
	public void failedConsumptionFails() {
		// Here the purchase succeeds and joins the owned list, but consume code 6 fails and leaves
		// it owned, so no stock is added.
		IabHelper.setResponses(0, 0, 6);
		assertPurchaseFails(2, 4, FAILED);
	}

	@Test
	public void alertsByTag() {
		AppPurchase.showAppPurchaseAlert(AppPurchase.AppPurchaseAlertTypeLimitPurchase, null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error", shadowOf(dialog).getTitle().toString());
		assertEquals("アプリ内課金が制限されています。", alertMessage());
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

		AppPurchase.showAppPurchaseAlert(AppPurchase.AppPurchaseAlertTypeFeil, null);
		assertEquals("問題が発生しました。", alertMessage());

		int shown = ShadowDialog.getShownDialogs().size();
		AppPurchase.showAppPurchaseAlert(9, "x");
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void indicatorShowsLoadingThenStops() {
		AppPurchase.staticStartIndicator();
		ProgressDialog spinner = indicator();
		assertTrue(spinner.isShowing());
		assertEquals("Loading...", shadowOf(spinner).getMessage().toString());
		AppPurchase.staticStopIndicator();
		assertFalse(spinner.isShowing());
	}

	@Test
	public void releaseDisposesTheHelper() {
		AppPurchase app = AppPurchase.sharedInstance();
		app.createHelper();
		assertSame(app, AppPurchase.sharedInstance());
		AppPurchase.releaseInstance();
		assertNull(app.mHelper);
		assertNotSame(app, AppPurchase.sharedInstance());
	}
}
