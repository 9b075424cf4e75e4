package jp.solnodex;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import net.nend.android.NendAdView;

/**
 * State is static, so one ad view at a time; init must run before setVisibility.
 */
public class NendController
{
	static Activity activity_;
	static int spotID_;
	static String apiKey_;
	static NendAdView nendAdView_;
	static int gravity_;
		
	public static void init(final Activity activity,final int spotID,final String apiKey,final int gravity)
	{
		activity_ = activity;
		spotID_ = spotID;
		apiKey_ = apiKey;
		gravity_ = gravity;
	}
	
	public static void setVisibility(final boolean visibility)
	{
		if(activity_ == null)
		{
			Log.e("setVisibility", "Please call ahead setInfo().");
		}else
		{
			//NendAdViewをaddViewするのでUIThreadで実行しなければならない。
			activity_.runOnUiThread(
					new Runnable()
					{
						@Override
						public void run()
						{
							if(visibility)
							{
								// The ad view is created and added on the first show in each activity,
								// then reused; hiding before any show does nothing.
								if(nendAdView_ == null || nendAdView_.getContext() != activity_)
								{
									 //NendAdViewのインスタンス作成
									nendAdView_ = new NendAdView(activity_, spotID_, apiKey_);
									// Activity に NendAdView を追加
									activity_.addContentView(nendAdView_, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
									nendAdView_.setGravity(gravity_);
								}
								nendAdView_.setVisibility(View.VISIBLE);
							}else
							{
								if(nendAdView_ != null)
								{
									nendAdView_.setVisibility(View.GONE);
								}
							}
						}
					});
		}
	}
}
