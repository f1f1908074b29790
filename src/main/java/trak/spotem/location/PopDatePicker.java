/*
 * Opens a date picker seeded from the date already in a TextView and, when a date is set, writes
 * it back into that view. Without a Handler the text is MM/dd/yyyy; with one it is yyyy-MM-dd and
 * a Message carrying a status, the date and a zero-based weekday is sent. The constructor shows
 * the dialog at once, and years before 1900 are rejected with an alert.
 */
package trak.spotem.location;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * This class shows an Android Date Picker and writes the chosen date into the
 * given TextView. If a Handler is given, the date is also sent to it in a
 * Message whose obj is that view.
 * 
 */
public class PopDatePicker {

	/**
	 * Output format when no Handler is given, and the format used to read existing text that
	 * contains "/" but no "-".
	 */
	private static SimpleDateFormat frwdslashfrmt = new SimpleDateFormat(
			"MM/dd/yyyy");
	/**
	 * Output format when a Handler is given, and the format used to read any existing text
	 * containing "-".
	 */
	private static SimpleDateFormat hyphenfrmt = new SimpleDateFormat(
			"yyyy-MM-dd");
	public Context myContext = null;
	private Handler _mHandler = null;
	/**
	 * Used only for the dialog title: weekday name, month name, day and year.
	 */
	private static DateFormat longDateFormat = new SimpleDateFormat(
			"EEEE, MMMM d, yyyy");

	private OnDateSetListener mDateSetListener = new OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			if (year < 1900)
				showErrorAlert("select date preceeds year 1900,\n and are not allowed");
			else {
				Calendar cal = Calendar.getInstance();
				// monthOfYear is zero-based as the picker gives it, which matches Calendar.set;
				// the time of day stays the current time.
				cal.set(year, monthOfYear, dayOfMonth);
				if (_mHandler == null)
					((TextView) vwHldr).setText(frwdslashfrmt.format(cal
							.getTime()));
				else {
					((TextView) vwHldr).setText(hyphenfrmt
							.format(cal.getTime()));
					Message myMessage = new Message();
					Bundle resBundle = new Bundle();
					resBundle.putString("status", "OK");
					resBundle.putString("date_hypened", hyphenfrmt.format(cal
							.getTime()));
					// With the offset, Sunday gives 0 and Saturday 6.
					resBundle.putInt("weekofdate",
							(cal.get(Calendar.DAY_OF_WEEK) - 1));//DAY_OF_WEEK is a 1-based index (Sunday is 1 and Saturday is 7). 
					myMessage.setData(resBundle);
					// The view is attached so the receiver can tell which field was set.
					myMessage.obj = vwHldr;
					_mHandler.sendMessage(myMessage);
				}
			}
		}
	};

	/**
	 * Must be a TextView, since both showDTPicker and onDateSet cast it.
	 */
	private View vwHldr;

	public PopDatePicker(Context cntxt, View v, Handler hndlr) {
		this.myContext = cntxt;
		this.vwHldr = v;
		this._mHandler = hndlr;
		showDTPicker();
	}

	protected void showDTPicker() {
		Date date = null;
		Calendar c = Calendar.getInstance();
		String passeddte = "";
		int cyear = c.get(Calendar.YEAR);
		int cmonth = c.get(Calendar.MONTH);
		int cday = c.get(Calendar.DAY_OF_MONTH);
		try {
			passeddte = ((TextView) vwHldr).getText().toString().trim();
			// "-" is tested first, so text with both separators is parsed as yyyy-MM-dd; text with
			// neither leaves c at today.
			if (passeddte.contains("-") || passeddte.contains("/")) {
				if (passeddte.contains("-")) {
					date = hyphenfrmt.parse(passeddte);
					c.setTime(date);
				} else {
					date = frwdslashfrmt.parse(passeddte);
					c.setTime(date);
				}
				cyear = c.get(Calendar.YEAR);
				cmonth = c.get(Calendar.MONTH);
				cday = c.get(Calendar.DAY_OF_MONTH);
			}
		} catch (ParseException pe) {
			cyear = c.get(Calendar.YEAR);
			cmonth = c.get(Calendar.MONTH);
			cday = c.get(Calendar.DAY_OF_MONTH);
		} catch (Exception pe) {
			cyear = c.get(Calendar.YEAR);
			cmonth = c.get(Calendar.MONTH);
			cday = c.get(Calendar.DAY_OF_MONTH);
		} finally {
			// finally runs in every case, so the values always come from c, which holds the parsed
			// date or today because setTime runs only after a successful parse.
			cyear = c.get(Calendar.YEAR);
			cmonth = c.get(Calendar.MONTH);
			cday = c.get(Calendar.DAY_OF_MONTH);
		}

		DatePickerDialog dlg = new DatePickerDialog(myContext,
				mDateSetListener, cyear, cmonth, cday);
		dlg.show();
		// The title is set after show() from c, so it shows the parsed date or today.
		dlg.setTitle(longDateFormat.format(c.getTime()));
		dlg.updateDate(cyear, cmonth, cday);
	}

	public void showErrorAlert(String errorMessage) {
		new AlertDialog.Builder(myContext).setTitle("DMDialog").setMessage(
				errorMessage).setNeutralButton("Close",
				new DialogInterface.OnClickListener() {
					// The button only closes the alert; no other action is taken.
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				}).show();
	}
}
