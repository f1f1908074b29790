/*
 * Shows a dialog where the user types, or picks from the phone's contacts, a phone number or email
 * address, then reports the result through ReadyListener and can also write it into a destination
 * EditText. A radio group switches ContactType between "P" and "E", which changes the field's
 * input type and hint, clears it and empties the contact list. The pick button starts
 * ListContactsTask, which loads contacts in the background, builds one row view per contact and
 * publishes each row to the UI thread. Tapping a row fills the field and stores the contact name
 * in the field's tag. The accept button validates the entry and reports status 1, and the close
 * icon reports -1.
 */
package trak.spotem.location;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

import trak.spotem.location.utils.EmailContacts;
import trak.spotem.location.utils.MobileContacts;

public class PopContacts extends Dialog {

	public static final String TAG = "PopContacts"; 
	public Context myContext = null;
	private EditText mobilePhone = null;
	private Object[] contactVals = null;
	private RadioGroup contactstype_radio_group = null;
	/**
	 * Holds "P" for phone or "E" for email; onCreate checks the matching radio button from it, and
	 * it is sent with every ready callback.
	 */
	private String ContactType = "P";
	private View destinationView = null; // view holder is nothing more than
											// the view through which this
											// PopContacts class is invoked.
	private int isfine;
	/**
	 * Read only in onCreate, where "EmergencySetting" relabels the accept button, so setCallerTag
	 * must be called before the dialog is shown.
	 */
	private String CallerTag = "";
	private ReadyListener readyListener;

	public PopContacts(Context cntxt,ReadyListener readyListener) {
		super(cntxt);
		this.myContext = cntxt;
		this.isfine = 0;
		this.readyListener = readyListener;
	}
	
	/**
	 * This constructor leaves readyListener null, so results reach only the destination view.
	 */
	public PopContacts(Context cntxt, Object[] cntctVls) {
		super(cntxt);
		this.myContext = cntxt;
		if (cntctVls != null) {
			contactVals = new Object[cntctVls.length];
			System.arraycopy(cntctVls, 0, contactVals, 0, cntctVls.length);
		}
	}

	public void setDestinationView(View v) {
		this.destinationView = v;
	}

	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popupcontacts);
		this.getWindow().setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		this.getWindow().setGravity(Gravity.CENTER_VERTICAL);

		mobilePhone = (EditText) findViewById(R.id.edttxt_mobileno);

		contactstype_radio_group = (RadioGroup) findViewById(R.id.contactstype_radio_group);
		contactstype_radio_group
				.setOnCheckedChangeListener(onRadioClickListener);
		
		// This runs after the listener is attached, but ContactType starts as "P", so checking the
		// phone button is no change and the listener resets nothing.
		if (ContactType.equals("P"))
			((RadioButton) contactstype_radio_group
					.findViewById(R.id.phone_radbtn)).setChecked(true);
		else
			((RadioButton) contactstype_radio_group
					.findViewById(R.id.email_radbtn)).setChecked(true);

		if (CallerTag.equals("EmergencySetting"))
			((Button) findViewById(R.id.btnRequestJoin))
					.setText(myContext.getString(R.string.btnAccept));

		((Button) findViewById(R.id.btnPickfromContact))
				.setOnClickListener(new cntrlListener());
		((Button) findViewById(R.id.btnRequestJoin))
				.setOnClickListener(new cntrlListener());
		((ImageView) findViewById(R.id.btnclosepopupwindow))
				.setOnClickListener(new cntrlListener());
		this.setTitle("");
	}

	/**
	 * Every space is stripped, e.g. "555 123 4567" becomes "5551234567"; an empty result shows a
	 * toast and leaves the dialog open.
	 */
	protected void checkAndSMS() {
		final String mobileno = mobilePhone.getText().toString().replaceAll(
				" ", "");
		if (!mobileno.equals("")) {
			// the tag is only set when a contact was picked from the list
			Object mobileTag = mobilePhone.getTag();
			// Typed text with no pick gives an empty user name; a tag from an earlier pick stays
			// if the text is edited afterwards.
			String mobileusrname = mobileTag != null ? mobileTag.toString() : "";
			// Only a view whose exact class is EditText is written, as e.g. "5551234567(P)"; a
			// subclass has a different simple name and is skipped.
			if(destinationView != null && destinationView.getClass().getSimpleName().equals("EditText"))
				((EditText) destinationView).setText(mobileno + "("
					+ ContactType + ")");
			if(readyListener != null)				
				readyListener.ready(1, mobileusrname, mobileno, ContactType);
			PopContacts.this.dismiss();			
		} else
			Toast
					.makeText(
							myContext,
							"Please enter a contact number/email or search & pick one from the contacts list on phone.",
							Toast.LENGTH_LONG).show();
	}

	/**
	 * Reports -1 with empty name and number but the current ContactType.
	 */
	private void closeDialog() {
		if(readyListener != null)		
			readyListener.ready(-1, "", "", ContactType);
		PopContacts.this.dismiss();
	}

	/**
	 * One handler serves all three controls, dispatching on the clicked view's id.
	 */
	private class cntrlListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnPickfromContact:
				// A new task is made on each click because an AsyncTask instance can execute only
				// once; it takes ContactType as it is at click time.
				new ListContactsTask(myContext, ContactType).execute();
				break;
			case R.id.btnRequestJoin: 
				checkAndSMS();
				break;
			case R.id.btnclosepopupwindow:
				closeDialog();
				break;
			}
		}
	}

	private OnCheckedChangeListener onRadioClickListener = new OnCheckedChangeListener() {

		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (group.getId()) {
			case R.id.contactstype_radio_group:
				// The previous type is kept so the field and list are reset only on a real switch,
				// not when the same button is checked again.
				String oldContactType = ContactType;
				if (checkedId == R.id.phone_radbtn)
					ContactType = "P";
				else if (checkedId == R.id.email_radbtn)
					ContactType = "E";
				if (!oldContactType.equals(ContactType)) {
					if (mobilePhone != null) {
						if (ContactType.equals("P")) {
							mobilePhone
									.setInputType(InputType.TYPE_CLASS_PHONE);
							mobilePhone
									.setHint(R.string.label_enterphone);
						} else if (ContactType
								.equals("E")) {
							mobilePhone
									.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
							mobilePhone
									.setHint(R.string.label_enteremail);
						}
						// Clears the entry, since text typed for one type does not fit the other.
						mobilePhone.setText("");
					}
					// Removes rows listed for the previous type.
					LinearLayout lnrlyt = (LinearLayout) findViewById(R.id.lnr_lyt_contacts);
					if (lnrlyt.getChildCount() > 0) {
						lnrlyt.removeAllViews();
					}
				}
				break;
			}
		}
	};

	/**
	 * Progress values are Views: each row built in doInBackground is passed to onProgressUpdate,
	 * which runs on the UI thread and adds it to the list.
	 */
	class ListContactsTask extends AsyncTask<Void, View, Void> {

		private Context mycontext = null;
		private String contactType = "";

		private ProgressDialog prgdialog = null;

		public ListContactsTask(Context mycntxt, String contacttype) {
			this.mycontext = mycntxt;
			this.contactType = contacttype;
			prgdialog = new ProgressDialog(this.mycontext);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				int count;
				Vector vecList = new Vector(0);
				// "P" loads MobileContacts and any other type EmailContacts; the loop below casts
				// each vector element to that same class.
				if (this.contactType.equals("P")) {
					MobileContacts mob = new MobileContacts(this.mycontext);
					vecList = mob.getList();
				} else {
					EmailContacts eml = new EmailContacts(this.mycontext);
					vecList = eml.getList();
				}
				count = vecList.size();

				String contactname = "";
				String contactdatainfo = "";
				for (int i = 0; i < count; i++) {
					// fetch the contact name and phone number or email
					if (this.contactType.equals("P")) {
						MobileContacts mob = (MobileContacts) vecList
								.elementAt(i);
						contactname = mob.getContactsName();
						contactdatainfo = mob.getContactMPhone();
					} else {
						EmailContacts eml = (EmailContacts) vecList
								.elementAt(i);
						contactname = eml.getContactsName();
						contactdatainfo = eml.getContactsEmails();
					}

					String[] passingArray = { contactname, contactdatainfo };
					View vi = View.inflate(mycontext,
							R.layout.mob_contact_list_row, null);
					((TextView) vi.findViewById(R.id.sett_contact_data))
							.setText(contactname);
					((TextView) vi.findViewById(R.id.sett_contact_otherdata))
							.setText(contactdatainfo);
					// The row marker is shown on every row but the last; with 3 contacts, rows 0
					// and 1 get it.
					if (i < count - 1) // if it isn't the last row
						((TextView) vi
								.findViewById(R.id.settcontactlst_rowmarker))
								.setVisibility(View.VISIBLE);
					RelativeLayout rellytclk = (RelativeLayout) vi
							.findViewById(R.id.sett_contact_rows_reltlyt);
					// The tag holds {name, data}. A click copies the data into the text and the
					// name into the tag, which checkAndSMS reads as the user name.
					rellytclk.setTag(passingArray);
					rellytclk
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									String[] passedobj = (String[]) v.getTag();
									mobilePhone.setText(passedobj[1]);
									mobilePhone.setTag(passedobj[0]);
								}
							});
					// publishProgress takes varargs, so a one-element array is passed and
					// onProgressUpdate reads element 0.
					publishProgress(new View[] { vi });
				}
				return null;
			} catch (Exception e) {
				Log.e(TAG,"ListContactsTask@doInBackground- Exception= "+ e.toString());
			}
			return null;

		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground and clears rows from an earlier search.
			LinearLayout lnrlyt = (LinearLayout) findViewById(R.id.lnr_lyt_contacts);
			if (lnrlyt.getChildCount() > 0) {
				lnrlyt.removeAllViews();
			}
			if (prgdialog != null) {
				prgdialog.setMessage("searching contacts...");
				prgdialog.setIndeterminate(true);
				// Not cancelable, so the user waits until onPostExecute dismisses it.
				prgdialog.setCancelable(false);
				prgdialog.show();
			}
		}

		public void onProgressUpdate(View... result) {
			super.onProgressUpdate(result);
			if (result[0] != null)
				addView(result[0]);
			if (prgdialog != null) {
				prgdialog.setMessage("adding contacts...");
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			if (prgdialog != null)
				prgdialog.dismiss();
		}
	}

	private void addView(View v) {
		((LinearLayout) findViewById(R.id.lnr_lyt_contacts)).addView(v);
	}

	public void setCallerTag(String tag2) {
		this.CallerTag = tag2;
	}

	/**
	 * Status is 1 on accept, with the picked name or empty, the stripped entry and the type; it is
	 * -1 on close, with empty strings.
	 */
	public interface ReadyListener {
		public void ready(int status, String userName, String mobileNo, String contactType) ;
	}
}
