/*
 * A two-button toggle bar that inflates a layout holding two buttons into this LinearLayout and
 * marks the selected button by setting its view tag to "on" and the other's to "off". Both buttons
 * share one touch listener. It flips the tags and backgrounds and, only on a real change, posts a
 * Message with the newly selected label to the Handler given to setEventHandler. setOnButton
 * changes the selection from code without notifying, and getOnValue reads it back from the tags.
 * When built from XML, the labels come from android:tag written as "left:right", and each button
 * takes half of the parsed layout width.
 */
package trak.spotem.location.customviews;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import trak.spotem.location.R;

public class WbnToggleBar extends LinearLayout {
	private static final String TAG = "WbnToggleBar";
	/**
	 * Receives a Message on each switch made by touch; while it is null, switches still happen but
	 * nobody is notified.
	 */
	private Handler _eventhandler = null;
	/**
	 * Width in dp used when layout_width cannot be parsed, and the base that setAdjustWidth scales
	 * from.
	 */
	private int viewWidth = 240;
	/**
	 * Inflating with attachToRoot true returns this bar itself; setAdjustWidth does nothing while
	 * this is null.
	 */
	private View parentView = null;

	public WbnToggleBar(Context context) {
		super(context);
		super.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		super.setBackgroundResource(0);
		super.setPadding(0, 0, 0, 0);

		// Built in code there is no android:tag, so the labels stay "x" and "y".
		parentView = LayoutInflater.from(context).inflate(R.layout.chrt_togglebar, this, true);
		Button btnOption1 = (Button) findViewById(R.id.toggbar_button1);
		btnOption1.setText("x");
		btnOption1.setOnTouchListener(btnClickListener);
		Button btnOption2 = (Button) findViewById(R.id.toggbar_button2);
		btnOption2.setText("y");
		btnOption2.setOnTouchListener(btnClickListener);
		// Marks the first button on and sets both backgrounds; this constructor gives the buttons
		// no explicit width.
		setOnButton(0);
	}

	public WbnToggleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		setGravity(Gravity.CENTER);
		setBackgroundResource(0);
		setPadding(0, 0, 0, 0);
		setWeightSum(1);

		String namespace = "http://schemas.android.com/apk/res/android";
		String tag = attrs.getAttributeValue(namespace, "tag");
		String layout_width = attrs.getAttributeValue(namespace, "layout_width");
		String layout_height = attrs.getAttributeValue(namespace, "layout_height");
		
		Log.i("WbnToggleBar-attrs.getAttributeValue", "layout_width="+layout_width+", layout_height="+layout_height);
		int ilayout_width=viewWidth;
		
		// Only a width containing a decimal point is parsed: "240.0dip" is cut to "240", unit
		// suffixes are stripped, and the result is 240. A value such as "300dp" or "match_parent"
		// keeps the default, and a parse error is swallowed the same way.
		if (!(layout_width.equals(""))) {
			if (layout_width.contains(".")) {
				try {
					ilayout_width = Integer.parseInt(layout_width.substring(0,
							layout_width.indexOf(".")).replace("dip", "")
							.replace("sp", "").replace("px", ""));
				} catch (Exception e) {
				}
			}
		}
		// With density 2.0 and a width of 240 dp, dpToPx gives 480 px, so each button gets 240 px.
		int itemwidth = dpToPx(context, ilayout_width) / 2;
		String text1 = "x";
		String text2 = "y";
		// A tag such as "On:Off" supplies both labels; a tag without a colon keeps "x" and "y".
		if (tag != null) {
			if (tag.contains(":")) {
				String tmp[] = tag.split(":");
				text1 = tmp[0];
				text2 = tmp[1];
			}
		}

		parentView = LayoutInflater.from(context).inflate(R.layout.chrt_togglebar, this, true);
		Button btnOption1 = (Button) findViewById(R.id.toggbar_button1);
		// The tags are set here, so the first button starts on, but the backgrounds stay as the
		// layout defines them until setOnButton or a touch changes them.
		btnOption1.setTag("on");
		btnOption1.setText(text1);
		btnOption1.setOnTouchListener(btnClickListener);
		btnOption1.setLayoutParams(new LayoutParams(itemwidth,LayoutParams.WRAP_CONTENT));

		Button btnOption2 = (Button) findViewById(R.id.toggbar_button2);
		btnOption2.setTag("off");
		btnOption2.setText(text2);
		btnOption2.setOnTouchListener(btnClickListener);
		btnOption2.setLayoutParams(new LayoutParams(itemwidth,LayoutParams.WRAP_CONTENT));
	}
	public void setAdjustWidth(int dpwidth){
		if(parentView!=null){
			// Integer arithmetic against a 320 base: dpwidth 480 gives 240*480/320/2 = 180, which
			// is used directly as each button's pixel width.
			int itemwidth = viewWidth * dpwidth / 320 / 2;
			Button btnOption1 = (Button) parentView.findViewById(R.id.toggbar_button1);
			btnOption1.setLayoutParams(new LayoutParams(itemwidth,LayoutParams.WRAP_CONTENT));
			Button btnOption2 = (Button) parentView.findViewById(R.id.toggbar_button2);
			btnOption2.setLayoutParams(new LayoutParams(itemwidth,LayoutParams.WRAP_CONTENT));
		}
	}
	public void setEventHandler(Handler s) {
		_eventhandler = s;

	}

	/**
	 * The Bundle carries status "OK" and tagval set to the trimmed label, and is delivered on the
	 * Handler's thread.
	 */
	private void notifyPeer(String tagval) {
		if (_eventhandler != null) {
			// Create a message and send to handler
			Message myMessage = new Message();
			Bundle resBundle = new Bundle();
			resBundle.putString("status", "OK");
			resBundle.putString("tagval", tagval);
			myMessage.setData(resBundle);
			myMessage.obj = null;
			_eventhandler.sendMessage(myMessage);
		}
	}

	/**
	 * Runs for every touch event on either button but acts only while the touched button's tag is
	 * "off". The first event switches it and notifies, and touching the button that is already on
	 * does nothing. Returning false lets the button's own touch handling run as well.
	 */
	private android.view.View.OnTouchListener btnClickListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			Button btnOption1 = (Button) findViewById(R.id.toggbar_button1);
			Button btnOption2 = (Button) findViewById(R.id.toggbar_button2);

			switch (v.getId()) {
				case R.id.toggbar_button1:
					if (v.getTag().toString().equals("off")) {
						btnOption1.setTag("on");
						btnOption1.setBackgroundResource(R.drawable.transtgbtn_left_on);
						btnOption2.setTag("off");
						btnOption2.setBackgroundResource(R.drawable.transtgbtn_right_off);
						notifyPeer(btnOption1.getText().toString().trim());
					}
					break;
				case R.id.toggbar_button2:
					if (v.getTag().toString().equals("off")) {
						btnOption2.setTag("on");
						btnOption2.setBackgroundResource(R.drawable.transtgbtn_right_on);
						btnOption1.setTag("off");
						btnOption1.setBackgroundResource(R.drawable.transtgbtn_left_off);
						notifyPeer(btnOption2.getText().toString().trim());
					}
					break;
			}
			return false;
		}
	};
	public void setOnButton(int b) {

		Button btnOption1 = (Button) findViewById(R.id.toggbar_button1);
		Button btnOption2 = (Button) findViewById(R.id.toggbar_button2);

		// Zero selects the first button and any other value selects the second; no message is
		// sent.
		if (b == 0) {
			
			btnOption1.setTag("on");
			btnOption1.setBackgroundResource(R.drawable.transtgbtn_left_on);
			btnOption2.setTag("off");
			btnOption2.setBackgroundResource(R.drawable.transtgbtn_right_off);
			
		} else {
			btnOption1.setTag("off");
			btnOption1.setBackgroundResource(R.drawable.transtgbtn_left_off);
			btnOption2.setTag("on");
			btnOption2.setBackgroundResource(R.drawable.transtgbtn_right_on);

		}
	}
	public String getOnValue(){
		Button btnOption1 = (Button) findViewById(R.id.toggbar_button1);
		Button btnOption2 = (Button) findViewById(R.id.toggbar_button2);
		// Returns the first button's text when its tag is "on", otherwise the second button's
		// text.
		return btnOption1.getTag().equals("on")? btnOption1.getText().toString(): btnOption2.getText().toString();
	}
	private int dpToPx(Context mContext,int dp) {
		DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
		return Math.round(dp * (displayMetrics.density));
	}

	private int pxToDp(Context mContext,int px) {
		DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
		// densityDpi / 160 is the same scale as density, so 480 px at 320 dpi gives 240 dp.
		return Math.round(px / (displayMetrics.densityDpi / 160f));
	}

	public int getTextWidth(String text, Paint paint) {
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		// Adding bounds.left counts the offset before the glyphs begin, so the value reaches the
		// right edge of the text.
		return bounds.left + bounds.width();
	}

	public int getTextHeight(String text, Paint paint) {
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		return bounds.height();
	}

}
