/*
 * Sends in-app billing requests to the market's billing service and routes its later broadcasts
 * back to the requests that caused them. Each request builds a Bundle. runRequest sends it at once
 * while mService is set; otherwise it binds and queues the request in mPendingRequests, which
 * onServiceConnected drains. Sent requests that got a REQUEST_ID wait in mSentRequests until
 * onReceive matches their RESPONSE_CODE broadcast. An IN_APP_NOTIFY leads to
 * GET_PURCHASE_INFORMATION, and the PURCHASE_STATE_CHANGED that follows is parsed, reported and
 * confirmed with CONFIRM_NOTIFICATIONS. setContext must come before any request, since requests
 * and binding read mContext.
 */
package jp.solnodex.InAppPurchase;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Talks to the market's billing service: binds to it, sends the requests once connected, and
 * receives the market's broadcasts, handing each answer on through {@link ResponseHandler}.
 */
public class BillingService extends BroadcastReceiver implements ServiceConnection
{
    private static final String TAG = "BillingService";

    /** The signed data of the last purchase state change that the market sent. */
    public static String gSignedData;

    /**
     * Static, so every instance draws the nonces for RESTORE_TRANSACTIONS and
     * GET_PURCHASE_INFORMATION from one generator.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    // The market's broadcasts.
    private static final String RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
    private static final String IN_APP_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
    /**
     * These three actions are the ones setContext registers for and the only ones onReceive acts
     * on; this one carries the JSON that purchaseStateChanged parses.
     */
    private static final String PURCHASE_STATE_CHANGED =
            "com.android.vending.billing.PURCHASE_STATE_CHANGED";

    /**
     * Null until setContext, so a request made earlier throws NullPointerException in the
     * BillingRequest constructor.
     */
    private Context mContext;
    /**
     * Null while unbound; cleared on RemoteException, disconnect and unbind. Its nullness decides
     * in runRequest whether to send now or bind and queue.
     */
    private IMarketBillingService mService;

    /** Requests that wait for the connection to the market. */
    private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

    /** Requests that were sent, by request id, until their response code arrives. */
    private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

    /**
     * Inner class, so each request reads the outer mContext and mService. Subclasses override
     * responseReceived for the synchronous answer and responseCodeReceived for the later outcome;
     * the base class ignores the outcome.
     */
    class BillingRequest {
        final Bundle mRequest = new Bundle();

        /** An item type needs version 2 of the protocol. */
        BillingRequest(String method, String productType) {
            mRequest.putString("BILLING_REQUEST", method);
            // For example, productType "subs" gives API_VERSION 2 plus ITEM_TYPE "subs"; null
            // gives version 1 and no ITEM_TYPE.
            mRequest.putInt("API_VERSION", productType == null ? 1 : 2);
            mRequest.putString("PACKAGE_NAME", mContext.getPackageName());
            if (productType != null) {
                mRequest.putString("ITEM_TYPE", productType);
            }
        }

        /** Sends the request now or once connected; false when it cannot be sent. */
        boolean runRequest() {
            if (mService != null) {
                return runIfConnected();
            }
            // Binding completes asynchronously, so true here means queued, not sent;
            // onServiceConnected sends it later. If binding fails, the request is dropped and
            // false is returned.
            if (bindToMarketBilling()) {
                mPendingRequests.add(this);
                return true;
            }
            return false;
        }

        boolean runIfConnected() {
            try {
                Bundle response = mService.sendBillingRequest(mRequest);
                // valueOf(int) maps any out-of-range code to RESULT_ERROR.
                Consts.ResponseCode code =
                        Consts.ResponseCode.valueOf(response.getInt("RESPONSE_CODE"));
                Log.i(TAG, mRequest.getString("BILLING_REQUEST") + " sent: " + code);
                // Only requests that got an id can be matched to a later RESPONSE_CODE broadcast;
                // others never get a broadcast outcome.
                if (response.containsKey("REQUEST_ID")) {
                    mSentRequests.put(response.getLong("REQUEST_ID"), this);
                }
                responseReceived(response, code);
                return true;
            } catch (RemoteException e) {
                Log.e(TAG, "market connection lost", e);
                // Clearing the dead binder makes the next runRequest rebind. It also ends the
                // drain loop in onServiceConnected, leaving the rest of the queue for the next
                // connection.
                mService = null;
                return false;
            }
        }

        /** The market's direct answer; an error is this request's response code. */
        void responseReceived(Bundle response, Consts.ResponseCode code) {
            // An OK code is not reported here; it waits for the broadcast matched through
            // mSentRequests.
            if (code != Consts.ResponseCode.RESULT_OK) {
                responseCodeReceived(code);
            }
        }

        /** The outcome of the request, from the RESPONSE_CODE broadcast or a direct error. */
        void responseCodeReceived(Consts.ResponseCode code) {
        }
    }

    /**
     * mProductId is public so an observer can tell which item an outcome belongs to.
     */
    public class RequestPurchase extends BillingRequest {
        public final String mProductId;

        RequestPurchase(String productId, String productType, String developerPayload) {
            super("REQUEST_PURCHASE", productType);
            mProductId = productId;
            mRequest.putString("ITEM_ID", productId);
            if (developerPayload != null) {
                mRequest.putString("DEVELOPER_PAYLOAD", developerPayload);
            }
        }

        @Override
        void responseReceived(Bundle response, Consts.ResponseCode code) {
            // Called first so that an error code still reaches
            // ResponseHandler.responseCodeReceived.
            super.responseReceived(response, code);
            PendingIntent pendingIntent = response.getParcelable("PURCHASE_INTENT");
            // The checkout page starts only when the answer is OK and carries a PURCHASE_INTENT;
            // the empty Intent adds no extras.
            if (code == Consts.ResponseCode.RESULT_OK && pendingIntent != null) {
                ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
            }
        }

        @Override
        void responseCodeReceived(Consts.ResponseCode code) {
            // The overload is chosen by this static type, so the outcome reaches
            // onRequestPurchaseResponse.
            ResponseHandler.responseCodeReceived(this, code);
        }
    }

    public class RestoreTransactions extends BillingRequest {
        RestoreTransactions() {
            super("RESTORE_TRANSACTIONS", null);
            // Each restore request draws a new nonce.
            mRequest.putLong("NONCE", RANDOM.nextLong());
        }

        @Override
        void responseCodeReceived(Consts.ResponseCode code) {
            ResponseHandler.responseCodeReceived(this, code);
        }
    }

    /** Listens to the market's broadcasts on this context. */
    public void setContext(Context context) {
        mContext = context;
        // unbind unregisters this receiver from the same mContext, so the context should not be
        // swapped in between.
        IntentFilter filter = new IntentFilter(RESPONSE_CODE);
        filter.addAction(IN_APP_NOTIFY);
        filter.addAction(PURCHASE_STATE_CHANGED);
        mContext.registerReceiver(this, filter);
    }

    private boolean bindToMarketBilling() {
        try {
            Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
            // Restricting the intent to the market's package keeps any other app's service from
            // matching the BIND action.
            intent.setPackage("com.android.vending");
            if (mContext.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                return true;
            }
        } catch (SecurityException e) {
            Log.e(TAG, "security exception binding to the market", e);
        }
        Log.e(TAG, "could not bind to the market's billing service");
        return false;
    }

    /**
     * Asks without an item type, which is a version-1 request.
     */
    public boolean checkBillingSupported() {
        return checkBillingSupported(null);
    }

    /** The answer is reported with the type asked, null for none. */
    public boolean checkBillingSupported(final String productType) {
        // Overrides responseReceived, so only the direct code counts. For example,
        // checkBillingSupported("subs") sends a version-2 request and reports (code == RESULT_OK,
        // "subs"). A later broadcast reaches the empty base responseCodeReceived and is not
        // reported.
        return new BillingRequest("CHECK_BILLING_SUPPORTED", productType) {
            @Override
            void responseReceived(Bundle response, Consts.ResponseCode code) {
                ResponseHandler.checkBillingSupportedResponse(
                        code == Consts.ResponseCode.RESULT_OK, productType);
            }
        }.runRequest();
    }

    /**
     * Returns only whether the request was sent or queued; the outcome arrives later through
     * ResponseHandler.
     */
    public boolean requestPurchase(String productId, String productType, String developerPayload) {
        return new RequestPurchase(productId, productType, developerPayload).runRequest();
    }

    public boolean restoreTransactions() {
        return new RestoreTransactions().runRequest();
    }

    /** GET_PURCHASE_INFORMATION and CONFIRM_NOTIFICATIONS; only the former has a nonce. */
    private boolean sendNotifyIds(String method, String[] notifyIds) {
        // A plain BillingRequest, so the broadcast outcomes of these requests go to the empty
        // responseCodeReceived and are not reported.
        BillingRequest request = new BillingRequest(method, null);
        if (method.equals("GET_PURCHASE_INFORMATION")) {
            request.mRequest.putLong("NONCE", RANDOM.nextLong());
        }
        request.mRequest.putStringArray("NOTIFY_IDS", notifyIds);
        return request.runRequest();
    }

    /** Stops listening to the market and drops the connection. */
    public void unbind() {
        // After this, a later request binds again, but its broadcasts are not received until
        // setContext registers again.
        mContext.unregisterReceiver(this);
        try {
            mContext.unbindService(this);
        } catch (IllegalArgumentException e) {
            // Never bound.
        }
        mService = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = IMarketBillingService.Stub.asInterface(service);
        BillingRequest request;
        // Drains in FIFO order, since add appends and poll takes the head.
        while (mService != null && (request = mPendingRequests.poll()) != null) {
            request.runIfConnected();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Queued requests stay queued; the next runRequest rebinds.
        mService = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (RESPONSE_CODE.equals(action)) {
            // remove gives each request at most one broadcast outcome. An unknown id, or the
            // default -1, yields null and is ignored.
            BillingRequest request = mSentRequests.remove(intent.getLongExtra("request_id", -1));
            if (request != null) {
                request.responseCodeReceived(
                        Consts.ResponseCode.valueOf(intent.getIntExtra("response_code", -1)));
            }
        } else if (IN_APP_NOTIFY.equals(action)) {
            sendNotifyIds("GET_PURCHASE_INFORMATION",
                    new String[] { intent.getStringExtra("notification_id") });
        } else if (PURCHASE_STATE_CHANGED.equals(action)) {
            purchaseStateChanged(intent.getStringExtra("inapp_signed_data"));
        }
    }

    /** Reports each order of the signed data, then confirms their notifications. */
    private void purchaseStateChanged(String signedData) {
        // Stored before parsing, so gSignedData holds the data even when it cannot be parsed.
        gSignedData = signedData;
        ArrayList<String> notifyIds = new ArrayList<String>();
        try {
            // Without an "orders" array, optJSONArray gives null, the loop is skipped and nothing
            // is confirmed.
            JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
            for (int i = 0; orders != null && i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                // An unknown purchaseState is reported as CANCELED, and a missing payload as null.
                // A missing required field throws JSONException and stops the loop, but ids
                // collected before it are still confirmed below.
                ResponseHandler.purchaseResponse(
                        Consts.PurchaseState.valueOf(order.getInt("purchaseState")),
                        order.getString("productId"), order.getLong("purchaseTime"),
                        order.optString("developerPayload", null));
                // An order without a notificationId is reported but not confirmed.
                if (order.has("notificationId")) {
                    notifyIds.add(order.getString("notificationId"));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "bad signed data: " + signedData, e);
        }
        // For example, orders with ids n1 and n2 give one CONFIRM_NOTIFICATIONS request carrying
        // both.
        if (!notifyIds.isEmpty()) {
            sendNotifyIds("CONFIRM_NOTIFICATIONS", notifyIds.toArray(new String[0]));
        }
    }
}
