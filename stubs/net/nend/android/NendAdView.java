/*
 * Stand-in for the nend ad SDK's banner view, which Maven Central does not serve: a plain view
 * that loads and shows no ad and logs what it is given. setGravity is the layout's own.
 */
package net.nend.android;

import android.content.Context;
import android.util.Log;
import android.widget.RelativeLayout;

public class NendAdView extends RelativeLayout {
	public NendAdView(Context context, int spotId, String apiKey) {
		super(context);
		Log.i("NendAdView", "ad view for spot " + spotId + ", api key " + apiKey);
	}
}
