/*
 * Connects the activity to the billing service and turns its asynchronous answers into flags and
 * integer codes that callers can poll. Create must run first; it builds the handler, observer,
 * BillingService and PurchaseDatabase, registers the observer and checks billing support. Buy and
 * Restore send requests, and the observer's callbacks later store response codes and purchase
 * state and update the flags that Request and GetRestoreRequest report. The Get methods map stored
 * enums to small integers, giving -1 when nothing matches. Failures appear as dialogs through the
 * activity's showDialog using the three DIALOG ids.
 */
package jp.solnodex.InAppPurchase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

/**
 * アプリ内課金
 */
public class InAppPurchase
{
    private static final String TAG = "InAppPurchase";

    private Activity mActivity;

    /**
     * mRequest is true from a successful Buy until the purchase response arrives. mRestoreRequest
     * is false after a successful Restore and becomes true once its response arrives.
     */
    private boolean mRequest = false;
    private boolean mRestoreRequest = false;

    private BillingService mBillingService;
    private PurchaseDatabase mPurchaseDatabase;

    private Handler mHandler;

    /**
     * These hold the last values delivered by the callbacks and stay null until one arrives, which
     * the Get methods report as -1.
     */
    private Consts.ResponseCode mResponseCode;
    private Consts.PurchaseState mPurchaseState;
    private Consts.ResponseCode mRestoreResponseCode;

    // 販売状態
    private enum Managed {
        MANAGED,
        UNMANAGED,
        SUBSCRIPTION
    }

    private static final String DB_INITIALIZED = "db_initialized";

    /**
     * A {@link PurchaseObserver} is used to get callbacks when Android Market sends
     * messages to this application.
     */
    private class InAppPurchaseObserver extends PurchaseObserver {
      public InAppPurchaseObserver(Activity activity, Handler handler) {
        super(activity, handler);
      }

      @Override
      public void onBillingSupported(boolean supported, String type) {
        // Set from whichever type this callback is for, so the last callback received decides what
        // isAvaliable returns.
        mAvailable = supported;

        Log.i(TAG, "InAppPurchase" + "supported: " + supported);

          // A null type counts as inapp. Supported inapp billing triggers restoreDatabase and
          // unsupported inapp billing shows the billing dialog; subs needs nothing, and any other
          // type shows the subscriptions dialog.
          if (type == null || type.equals("inapp")) {
              Log.i(TAG, "InAppPurchase:" +  "supported: " );
              if (supported) {
                  restoreDatabase();
            } else {
                  mActivity.showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
            }
        } else if (type.equals("subs")) {
              // 定期購読: 処理なし
        } else {
            mActivity.showDialog(DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID);
        }
      }

      @Override
      public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
              int quantity, long purchaseTime, String developerPayload) {
          Log.i(TAG, "InAppPurchase" + "onPurchaseStateChange() itemId: " + itemId + " "
                  + purchaseState);

          // Stored first so GetPurchaseState sees the latest state. Any state other than purchased
          // or canceled is logged as refunded.
          mPurchaseState = purchaseState;

          if (purchaseState == Consts.PurchaseState.PURCHASED) {
              Log.i(TAG, "InAppPurchase" + "Purchased");
          } else if (purchaseState == Consts.PurchaseState.CANCELED) {
              Log.i(TAG, "InAppPurchase" + "Canceled");
          } else {
              Log.i(TAG, "InAppPurchase" + "Refunded");
          }
      }

      @Override
      public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
              Consts.ResponseCode responseCode) {

          mResponseCode = responseCode;

          Log.d(TAG, "InAppPurchase" + "onRequestPurchaseResponse" + request.mProductId + ": " + responseCode);
          if (responseCode == Consts.ResponseCode.RESULT_OK) {
              Log.i(TAG, "purchase was successfully sent to server");
          } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
              Log.i(TAG, "user canceled purchase");
          } else {
              Log.i(TAG, "purchase failed");
          }

          // Clearing the flag here is what makes Request return true again after a Buy.
          mRequest = false;
      }

      @Override
      public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
              Consts.ResponseCode responseCode) {

          mRestoreResponseCode = responseCode;

        if (responseCode == Consts.ResponseCode.RESULT_OK) {
            Log.d(TAG, "completed RestoreTransactions request");
        } else {
          Log.d(TAG, "RestoreTransactions error: " + responseCode);
        }

          // Set whatever the response code is, so GetRestoreRequest only reports that an answer
          // arrived; GetRestoreResponeseCode tells whether it succeeded.
          mRestoreRequest = true;
      }
    }

    /**
     * Asks for all past transactions only while the db_initialized preference is false or absent,
     * so with no stored value a supported inapp check restores.
     */
    private void restoreDatabase() {
    	SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
        boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
        if (!initialized) {
            mBillingService.restoreTransactions();
        }
    }

  private boolean mAvailable;
    public boolean isAvaliable()
    {
    	return mAvailable;
    }

    // 処理中か否か
    public boolean isProcessing()
    {
    	// Returns true on every call, whatever the request flags hold.
    	return true;
    }

    public void Create(Activity activity)
    {
    	mActivity = activity;

        Log.d("OverrideActivity","onCreate called!");

        mHandler = new Handler();
        mInAppPurchaseObserver = new InAppPurchaseObserver(mActivity, mHandler);
        // メインのクラス
        mBillingService = new BillingService();
        mBillingService.setContext(mActivity);
        // データベース
        mPurchaseDatabase = new PurchaseDatabase(mActivity);
        // The observer is registered here, so Start is only needed after a Stop.
        ResponseHandler.register(mInAppPurchaseObserver);

        // サポートされているか調べる
        if (!mBillingService.checkBillingSupported()) {
            mActivity.showDialog(DIALOG_CANNOT_CONNECT_ID);
        }
        if (!mBillingService.checkBillingSupported("subs")) {
            mActivity.showDialog(DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID);
        }
    }

    public void Start()
    {
        ResponseHandler.register(mInAppPurchaseObserver);
    }

    public void Stop()
    {
        ResponseHandler.unregister(mInAppPurchaseObserver);
    }

    /**
     * Must follow Create, since both fields it closes are made there. The database is closed
     * before the service is unbound.
     */
    public void Destory()
    {
        // DBを閉じる
        mPurchaseDatabase.close();
        // サービスを閉じる
        mBillingService.unbind();
    }

    final static public int DIALOG_CANNOT_CONNECT_ID = 1;
    final static public int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    final static public int DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID = 3;
    private InAppPurchaseObserver mInAppPurchaseObserver;

    private int ConvertResponseCode(Consts.ResponseCode responseCode)
    {
		// Maps each response enum to an index from 0 to 6 in the order tested. For example,
		// RESULT_ITEM_UNAVAILABLE becomes 4, while null or any other value stays -1.
		int code_index = -1;
		if(responseCode == Consts.ResponseCode.RESULT_OK)
		{
			code_index = 0;
		}else if(responseCode == Consts.ResponseCode.RESULT_USER_CANCELED)
		{
			code_index = 1;
		}else if(responseCode == Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE)
		{
			code_index = 2;
		}else if(responseCode == Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE)
		{
			code_index = 3;
		}else if(responseCode == Consts.ResponseCode.RESULT_ITEM_UNAVAILABLE)
		{
			code_index = 4;
		}else if(responseCode == Consts.ResponseCode.RESULT_DEVELOPER_ERROR)
		{
			code_index = 5;
		}else if(responseCode == Consts.ResponseCode.RESULT_ERROR)
		{
			code_index = 6;
		}

		return code_index;
    }

	public boolean Buy(String productId)
	{
		Log.i(TAG, "productId = " + productId);
		// This form passes a null type and payload. A false return shows the billing dialog and
		// leaves mRequest false.
		boolean result = mBillingService.requestPurchase(productId, null, null);
		if(!result) mActivity.showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
		mRequest = result;

		return result;
	}

    public boolean Buy(String productId,String type,String payloadContents)
    {
        Log.i(TAG, "productId = " + productId);
        boolean result = mBillingService.requestPurchase(productId,type, payloadContents);
        if(!result)
        {
            // Only inapp and subs get a dialog on failure; any other type fails without one.
            if("inapp".equals(type))
                mActivity.showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
            else if("subs".equals(type))
                mActivity.showDialog(DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID);
        }
        mRequest = result;

        return result;
    }
    public boolean Request()
	{
    	// Inverted: returns false while a purchase request is outstanding and true when none is,
    	// including before any Buy.
    	boolean result = true;
		if(mRequest)
		{
			Log.i(TAG, "InAppPurchase:Request");
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

    public int GetPurchaseState()
    {
        // Returns 0 for purchased, 1 for canceled, 2 for refunded, and -1 before any state change
        // has arrived.
        int code_index = -1;
        if(mPurchaseState == Consts.PurchaseState.PURCHASED)
        {
            code_index = 0;
        }else if(mPurchaseState == Consts.PurchaseState.CANCELED)
        {
            code_index = 1;
        }else if(mPurchaseState == Consts.PurchaseState.REFUNDED)
        {
            code_index = 2;
        }
        return code_index;
    }
    public int GetResponseCode()
	{
		Log.i(TAG, "InAppPurchase:GetResponseCode");
		return ConvertResponseCode(mResponseCode);
	}
    public boolean Restore()
    {
        boolean result = false;
        // The flag is reset only when the request was sent, so after a failed Restore the previous
        // answer stays readable.
        if(mBillingService.restoreTransactions())
        {
            result = true;
            mRestoreRequest = false;
        }
        return result;
    }
    public boolean GetRestoreRequest()
	{
		return mRestoreRequest;
	}
    public int GetRestoreResponeseCode()
	{
		Log.i(TAG, "InAppPurchase:GetRestoreResponeseCode");
		int code_index = ConvertResponseCode(mRestoreResponseCode);
		Log.i(TAG, "InAppPurchase" + code_index);
		return code_index;
	}
    public String SignedData()
    {
    	// Reads a static field on BillingService, so the value is the same for every instance of
    	// this class.
    	return BillingService.gSignedData;
    }
}
