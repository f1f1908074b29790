/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.AdView, AdMob), which no
 * registry serves: a banner view inflated from XML. It shows nothing, measures 0 px high (unless
 * the layout fixes a height) and opens no connection: every loadAd ends in onAdFailedToLoad with
 * a network error, posted on the main thread. Written from the app's calls only.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	/** The error code reported for every request: no ad network is reachable. */
	private static final int ERROR_CODE_NETWORK_ERROR = 2;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AdListener mAdListener = null;
	private boolean mDestroyed = false;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(0, heightMeasureSpec));
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	/** Requests a banner; without an ad network the request fails and the listener hears it. */
	public void loadAd(AdRequest request) {
		// Unlike the SDK, whose loadAd throws IllegalStateException while the ad size or ad unit
		// ID is unset, this stub checks neither before posting the failure.
		if (mDestroyed) {
			return;
		}
		mHandler.post(new Runnable() {
			public void run() {
				if (!mDestroyed && mAdListener != null) {
					mAdListener.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR);
				}
			}
		});
	}

	/** Nothing refreshes in the background, so there is nothing to pause. */
	public void pause() {
	}

	/**
	 * Empty here, unlike the SDK, where resume restarts ad refreshing after pause.
	 */
	public void resume() {
	}

	public void destroy() {
		mDestroyed = true;
		mHandler.removeCallbacksAndMessages(null);
	}
}
