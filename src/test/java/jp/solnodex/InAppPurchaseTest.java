/*
 * Robolectric tests of billing through ExtendedUnityPlayerActivity and InAppPurchase against
 * MarketBillingService. A purchase is cancelled unless grantNextPurchase was called first. Tests
 * idle the main looper before reading outcomes, because they arrive by broadcast and posted
 * callbacks.
 */
package jp.solnodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import jp.solnodex.InAppPurchase.BillingService;
import jp.solnodex.InAppPurchase.InAppPurchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
	private final Example host = new Example();

	@Test
	public void startFindsBillingSupportedAndRestores() {
		ExtendedUnityPlayerActivity activity = host.launch();
		assertTrue(activity.isAvaliable());
		assertTrue(activity.GetRestoreRequest());
		// 0 is the ordinal of RESULT_OK.
		assertEquals(0, activity.GetRestoreResponseCode());
	}

	@Test
	public void unpaidPurchaseIsCanceled() {
		ExtendedUnityPlayerActivity activity = host.launch();
		assertTrue(activity.Buy("sword"));
		// The checkout page starts at once, but Request stays false until the outcome broadcast is
		// processed.
		assertFalse(activity.Request());
		assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
		Example.idle();
		assertTrue(activity.Request());
		// 1 is the ordinal of RESULT_USER_CANCELED; the purchase state stays -1 because no order
		// is reported.
		assertEquals(1, activity.GetResponseCode());
		assertEquals(-1, activity.GetPurchaseState());
		assertTrue(activity.Buy(null));
		Example.idle();
		// With no item id, the request gets RESULT_DEVELOPER_ERROR (5), yet Buy still returns true
		// because it only reports that the request was sent.
		assertEquals(5, activity.GetResponseCode());
	}

	@Test
	public void grantedPurchaseIsOwnedAndRestored() {
		ExtendedUnityPlayerActivity activity = host.launch();
		host.market.grantNextPurchase();
		activity.Buy("sword");
		Example.idle();
		assertEquals(0, activity.GetResponseCode());
		// 0 is the ordinal of PURCHASED.
		assertEquals(0, activity.GetPurchaseState());
		assertTrue(activity.SignedData().contains("\"productId\":\"sword\""));
		// Cleared so the next check shows that the restore itself brought the data back.
		BillingService.gSignedData = null;
		assertTrue(activity.Restore());
		assertFalse(activity.GetRestoreRequest());
		Example.idle();
		assertTrue(activity.GetRestoreRequest());
		assertTrue(activity.SignedData().contains("\"productId\":\"sword\""));
	}

	@Test
	public void libraryBuysSubscriptionsOnlyWhileStarted() {
		ExtendedUnityPlayerActivity activity = host.launch();
		InAppPurchase purchase = new InAppPurchase();
		purchase.Create(activity);
		Example.idle();
		// After Stop, Buy still returns true, but Request stays false after idling.
		purchase.Stop();
		assertTrue(purchase.Buy("monthly", "subs", "player-7"));
		Example.idle();
		assertFalse(purchase.Request());
		purchase.Start();
		host.market.grantNextPurchase();
		assertTrue(purchase.Buy("monthly", "subs", "player-7"));
		Example.idle();
		assertTrue(purchase.Request());
		assertEquals(0, purchase.GetPurchaseState());
		// The payload given to Buy comes back in the signed data.
		assertTrue(purchase.SignedData().contains("\"developerPayload\":\"player-7\""));
		purchase.Destory();
	}

	@Test
	public void unreachableMarketShowsDialogs() {
		// Makes binding fail, so every request returns false.
		shadowOf(RuntimeEnvironment.getApplication())
				.declareActionUnbindable("com.android.vending.billing.MarketBillingService.BIND");
		ExtendedUnityPlayerActivity activity = host.launch();
		assertFalse(activity.isAvaliable());
		assertFalse(activity.Buy("sword"));
		// Every dialog id from DIALOG_CANNOT_CONNECT_ID through
		// DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID is showing.
		for (int id = InAppPurchase.DIALOG_CANNOT_CONNECT_ID; id <= InAppPurchase.DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID; id++)
			assertTrue(shadowOf(activity).getDialogById(id).isShowing());
	}
}
