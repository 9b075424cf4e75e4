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

    private static final SecureRandom RANDOM = new SecureRandom();

    private Context mContext;
    private IMarketBillingService mService;

    /** Requests that wait for the connection to the market. */
    private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

    /** Requests that were sent, by request id, until their response code arrives. */
    private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

    abstract class BillingRequest {
        /** The request's Bundle, with the keys that every request has. */
        Bundle makeRequestBundle(String method) {
            Bundle request = new Bundle();
            request.putString(Consts.BILLING_REQUEST_METHOD, method);
            request.putInt(Consts.BILLING_REQUEST_API_VERSION, 1);
            request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
            return request;
        }

        abstract Bundle makeRequestBundle();

        /** Sends the request now or once connected; false when it cannot be sent. */
        boolean runRequest() {
            if (mService != null) {
                return runIfConnected();
            }
            if (bindToMarketBilling()) {
                mPendingRequests.add(this);
                return true;
            }
            return false;
        }

        boolean runIfConnected() {
            try {
                Bundle response = mService.sendBillingRequest(makeRequestBundle());
                Consts.ResponseCode code = Consts.ResponseCode.valueOf(
                        response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE));
                Log.i(TAG, getClass().getSimpleName() + " sent: " + code);
                if (response.containsKey(Consts.BILLING_RESPONSE_REQUEST_ID)) {
                    mSentRequests.put(response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID), this);
                }
                responseReceived(response, code);
                return true;
            } catch (RemoteException e) {
                Log.e(TAG, "market connection lost", e);
                mService = null;
                return false;
            }
        }

        /** The market's direct answer; an error is this request's response code. */
        void responseReceived(Bundle response, Consts.ResponseCode code) {
            if (code != Consts.ResponseCode.RESULT_OK) {
                responseCodeReceived(code);
            }
        }

        /** The outcome of the request, from the RESPONSE_CODE broadcast or a direct error. */
        void responseCodeReceived(Consts.ResponseCode code) {
        }
    }

    class CheckBillingSupported extends BillingRequest {
        private final String mProductType;

        CheckBillingSupported(String productType) {
            mProductType = productType;
        }

        @Override
        Bundle makeRequestBundle() {
            Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
            putItemType(request, mProductType);
            return request;
        }

        @Override
        void responseReceived(Bundle response, Consts.ResponseCode code) {
            ResponseHandler.checkBillingSupportedResponse(
                    code == Consts.ResponseCode.RESULT_OK, mProductType);
        }
    }

    public class RequestPurchase extends BillingRequest {
        public final String mProductId;
        public final String mProductType;
        public final String mDeveloperPayload;

        RequestPurchase(String productId, String productType, String developerPayload) {
            mProductId = productId;
            mProductType = productType;
            mDeveloperPayload = developerPayload;
        }

        @Override
        Bundle makeRequestBundle() {
            Bundle request = makeRequestBundle("REQUEST_PURCHASE");
            request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
            putItemType(request, mProductType);
            if (mDeveloperPayload != null) {
                request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
            }
            return request;
        }

        @Override
        void responseReceived(Bundle response, Consts.ResponseCode code) {
            super.responseReceived(response, code);
            PendingIntent pendingIntent =
                    response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
            if (code == Consts.ResponseCode.RESULT_OK && pendingIntent != null) {
                ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
            }
        }

        @Override
        void responseCodeReceived(Consts.ResponseCode code) {
            ResponseHandler.responseCodeReceived(this, code);
        }
    }

    class GetPurchaseInformation extends BillingRequest {
        private final String[] mNotifyIds;

        GetPurchaseInformation(String[] notifyIds) {
            mNotifyIds = notifyIds;
        }

        @Override
        Bundle makeRequestBundle() {
            Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
            request.putLong(Consts.BILLING_REQUEST_NONCE, RANDOM.nextLong());
            request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
            return request;
        }
    }

    class ConfirmNotifications extends BillingRequest {
        private final String[] mNotifyIds;

        ConfirmNotifications(String[] notifyIds) {
            mNotifyIds = notifyIds;
        }

        @Override
        Bundle makeRequestBundle() {
            Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
            request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
            return request;
        }
    }

    public class RestoreTransactions extends BillingRequest {
        @Override
        Bundle makeRequestBundle() {
            Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
            request.putLong(Consts.BILLING_REQUEST_NONCE, RANDOM.nextLong());
            return request;
        }

        @Override
        void responseCodeReceived(Consts.ResponseCode code) {
            ResponseHandler.responseCodeReceived(this, code);
        }
    }

    /** An item type needs version 2 of the protocol. */
    private static void putItemType(Bundle request, String productType) {
        if (productType != null) {
            request.putInt(Consts.BILLING_REQUEST_API_VERSION, 2);
            request.putString(Consts.BILLING_REQUEST_ITEM_TYPE, productType);
        }
    }

    /** Listens to the market's broadcasts on this context. */
    public void setContext(Context context) {
        mContext = context;
        IntentFilter filter = new IntentFilter(Consts.ACTION_RESPONSE_CODE);
        filter.addAction(Consts.ACTION_NOTIFY);
        filter.addAction(Consts.ACTION_PURCHASE_STATE_CHANGED);
        mContext.registerReceiver(this, filter);
    }

    private boolean bindToMarketBilling() {
        try {
            Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
            intent.setPackage(Consts.MARKET_PACKAGE);
            if (mContext.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                return true;
            }
        } catch (SecurityException e) {
            Log.e(TAG, "security exception binding to the market", e);
        }
        Log.e(TAG, "could not bind to the market's billing service");
        return false;
    }

    public boolean checkBillingSupported() {
        return new CheckBillingSupported(null).runRequest();
    }

    public boolean checkBillingSupported(String productType) {
        return new CheckBillingSupported(productType).runRequest();
    }

    public boolean requestPurchase(String productId, String productType, String developerPayload) {
        return new RequestPurchase(productId, productType, developerPayload).runRequest();
    }

    public boolean restoreTransactions() {
        return new RestoreTransactions().runRequest();
    }

    /** Stops listening to the market and drops the connection. */
    public void unbind() {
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
        while (mService != null && (request = mPendingRequests.poll()) != null) {
            request.runIfConnected();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
            BillingRequest request =
                    mSentRequests.remove(intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1));
            if (request != null) {
                request.responseCodeReceived(Consts.ResponseCode.valueOf(
                        intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, -1)));
            }
        } else if (Consts.ACTION_NOTIFY.equals(action)) {
            new GetPurchaseInformation(
                    new String[] { intent.getStringExtra(Consts.NOTIFICATION_ID) }).runRequest();
        } else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA));
        }
    }

    /** Reports each order of the signed data, then confirms their notifications. */
    private void purchaseStateChanged(String signedData) {
        gSignedData = signedData;
        ArrayList<String> notifyIds = new ArrayList<String>();
        try {
            JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
            for (int i = 0; orders != null && i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                ResponseHandler.purchaseResponse(
                        Consts.PurchaseState.valueOf(order.getInt("purchaseState")),
                        order.getString("productId"), order.getLong("purchaseTime"),
                        order.optString("developerPayload", null));
                if (order.has("notificationId")) {
                    notifyIds.add(order.getString("notificationId"));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "bad signed data: " + signedData, e);
        }
        if (!notifyIds.isEmpty()) {
            new ConfirmNotifications(notifyIds.toArray(new String[0])).runRequest();
        }
    }
}
