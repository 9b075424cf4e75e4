/*
 * Stand-in for the market's in-app billing service (protocol version 2), which can't be had
 * here: a Binder that answers each request from what it is sent and what it holds, and sends the
 * market's broadcasts to the app. It answers unpaid: a purchase ends in RESULT_USER_CANCELED and
 * nothing is owned, unless a test's own call to grantNextPurchase() lets one purchase through.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MarketBillingService extends IMarketBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_DEVELOPER_ERROR = 5;

	private final Context mContext;
	private final List<Map<String, Object>> mOwned = new ArrayList<>();
	private final Map<String, Map<String, Object>> mUnconfirmed = new HashMap<>();
	private boolean mGrantNext;
	private long mNextId = 1;

	public MarketBillingService(Context context) {
		mContext = context;
	}

	/** For a test's own call only: the next purchase request is paid for. */
	public void grantNextPurchase() {
		mGrantNext = true;
	}

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		String itemType = request.getString("ITEM_TYPE", "inapp");
		String app = request.getString("PACKAGE_NAME");
		Bundle response = new Bundle();
		int code = RESULT_OK;
		if (app == null || (request.containsKey("ITEM_TYPE") && request.getInt("API_VERSION") < 2)) {
			code = RESULT_DEVELOPER_ERROR;
		} else if ("CHECK_BILLING_SUPPORTED".equals(method)) {
			if (!itemType.equals("inapp") && !itemType.equals("subs"))
				code = RESULT_BILLING_UNAVAILABLE;
		} else if ("REQUEST_PURCHASE".equals(method) && request.getString("ITEM_ID") != null) {
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(mContext, 0,
					new Intent("com.android.vending.billing.CHECKOUT"), PendingIntent.FLAG_IMMUTABLE));
			long id = respond(response, app, mGrantNext ? RESULT_OK : RESULT_USER_CANCELED);
			if (mGrantNext) {
				mGrantNext = false;
				Map<String, Object> order = new LinkedHashMap<>();
				order.put("notificationId", "notification-" + id);
				order.put("orderId", "order-" + id);
				order.put("packageName", app);
				order.put("productId", request.getString("ITEM_ID"));
				order.put("purchaseTime", System.currentTimeMillis());
				order.put("purchaseState", 0);
				order.put("developerPayload", request.getString("DEVELOPER_PAYLOAD", ""));
				mOwned.add(order);
				mUnconfirmed.put("notification-" + id, order);
				send(app, new Intent("com.android.vending.billing.IN_APP_NOTIFY")
						.putExtra("notification_id", "notification-" + id));
			}
		} else if ("GET_PURCHASE_INFORMATION".equals(method) && request.containsKey("NONCE")) {
			List<Map<String, Object>> orders = new ArrayList<>();
			for (String notifyId : request.getStringArray("NOTIFY_IDS")) {
				if (mUnconfirmed.containsKey(notifyId))
					orders.add(mUnconfirmed.get(notifyId));
			}
			respond(response, app, RESULT_OK);
			sendPurchaseState(app, request.getLong("NONCE"), orders);
		} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
			for (String notifyId : request.getStringArray("NOTIFY_IDS"))
				mUnconfirmed.remove(notifyId);
			respond(response, app, RESULT_OK);
		} else if ("RESTORE_TRANSACTIONS".equals(method) && request.containsKey("NONCE")) {
			respond(response, app, RESULT_OK);
			if (!mOwned.isEmpty())
				sendPurchaseState(app, request.getLong("NONCE"), mOwned);
		} else {
			code = RESULT_DEVELOPER_ERROR;
		}
		response.putInt("RESPONSE_CODE", code);
		return response;
	}

	/** Gives the request its id and broadcasts the request's outcome. */
	private long respond(Bundle response, String app, int outcome) {
		long id = mNextId++;
		response.putLong("REQUEST_ID", id);
		send(app, new Intent("com.android.vending.billing.RESPONSE_CODE")
				.putExtra("request_id", id).putExtra("response_code", outcome));
		return id;
	}

	private void sendPurchaseState(String app, long nonce, List<Map<String, Object>> orders) {
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("nonce", nonce);
		data.put("orders", new JSONArray(orders));
		// Signed with no key: the stand-in has none of the market's.
		send(app, new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
				.putExtra("inapp_signed_data", new JSONObject(data).toString())
				.putExtra("inapp_signature", ""));
	}

	private void send(String app, Intent intent) {
		mContext.sendBroadcast(intent.setPackage(app));
	}
}
