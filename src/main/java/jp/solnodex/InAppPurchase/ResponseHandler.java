/*
 * Keeps one static PurchaseObserver and forwards BillingService's callbacks to it. register
 * replaces any earlier observer. unregister clears the slot only when passed the observer that
 * holds it, so an old observer cannot remove a newer one. Each callback reads the observer once
 * under the class lock and posts the call to that observer's Handler. buyPageIntentResponse is the
 * exception: it starts the checkout page on the calling thread.
 */
package jp.solnodex.InAppPurchase;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

/**
 * Hands each answer of the market on to the one registered {@link PurchaseObserver}; while none
 * is registered, answers are dropped.
 */
public class ResponseHandler
{
    private static final String TAG = "ResponseHandler";

    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    public static synchronized void unregister(PurchaseObserver observer) {
        if (sPurchaseObserver == observer) {
            sPurchaseObserver = null;
        }
    }

    /**
     * The lock covers only the read. An observer unregistered just after it still receives the
     * callback already taken.
     */
    private static synchronized PurchaseObserver observer() {
        if (sPurchaseObserver == null) {
            // A warning is logged for every answer that finds no observer.
            Log.w(TAG, "no observer registered");
        }
        return sPurchaseObserver;
    }

    static void checkBillingSupportedResponse(final boolean supported, final String type) {
        final PurchaseObserver observer = observer();
        if (observer != null) {
            observer.mHandler.post(() -> observer.onBillingSupported(supported, type));
        }
    }

    static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
        PurchaseObserver observer = observer();
        if (observer != null) {
            observer.startBuyPageActivity(pendingIntent, intent);
        }
    }

    static void purchaseResponse(final Consts.PurchaseState purchaseState, final String productId,
            final long purchaseTime, final String developerPayload) {
        final PurchaseObserver observer = observer();
        if (observer != null) {
            // Quantity is always reported as 1, since the parsed orders carry no quantity.
            observer.mHandler.post(() -> observer.onPurchaseStateChange(
                    purchaseState, productId, 1, purchaseTime, developerPayload));
        }
    }

    static void responseCodeReceived(final BillingService.RequestPurchase request,
            final Consts.ResponseCode responseCode) {
        final PurchaseObserver observer = observer();
        if (observer != null) {
            observer.mHandler.post(() -> observer.onRequestPurchaseResponse(request, responseCode));
        }
    }

    static void responseCodeReceived(final BillingService.RestoreTransactions request,
            final Consts.ResponseCode responseCode) {
        final PurchaseObserver observer = observer();
        if (observer != null) {
            observer.mHandler.post(() -> observer.onRestoreTransactionsResponse(request, responseCode));
        }
    }
}
