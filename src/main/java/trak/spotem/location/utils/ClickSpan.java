/*
 * Wraps a no-argument callback in a ClickableSpan, drops the tapped View, and ignores taps when no
 * listener was given.
 */
package trak.spotem.location.utils;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clickable span that hands the tap to a listener with no arguments. ShowEmergencyAlerts uses it
 * to make phone numbers in a TextView tappable.
 */
public class ClickSpan extends ClickableSpan {
	private OnClickListener mListener;

	public ClickSpan(OnClickListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View widget) {
		if (mListener != null) mListener.onClick();
	}

	public interface OnClickListener {
		void onClick();
	}
}
