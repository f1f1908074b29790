/*
 * Shows a confirmation screen that lists alert recipients as pre-checked checkboxes, grouped under
 * phone, email and member headers, and returns the user's selection, title and message to the
 * activity that started it. onCreate reads a list of strings, each a comma-separated group ending
 * in "(P)", "(E)" or "(M)", and starts ListAlertersTask. That task handles one entry per run,
 * chains the next run from onPostExecute, and adds its views through onProgressUpdate on the UI
 * thread. Submit runs PrepareAlerts, which reads the checked boxes back into strings of the same
 * suffixed form and ends through closeDialog; Cancel ends at once with RESULT_CANCELED.
 */
package trak.spotem.location;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import trak.spotem.location.dbclasses.Users;
import trak.spotem.location.dbclasses.WatchedUserData;

public class PopAlerters extends Activity {
	public static final String TAG = "PopAlerters"; 
	/**
	 * Points at the most recently created instance; each task compares it with its own outer
	 * instance before showing or dismissing the progress dialog, so a task left over from a
	 * replaced instance leaves the dialog alone.
	 */
	private static WeakReference<PopAlerters> mainActivityWeakRef = null;
	private String CallerTag = "";
	/**
	 * Entries such as "555,666(P)", each listed under its own header; if no extra is given this
	 * stays empty and the listing chain stops after its first run.
	 */
	private ArrayList<String> contactList = new ArrayList<String>(0);
	public Context myContext = null;
	/**
	 * Shared by both tasks: each task shows it in onPreExecute and dismisses it in onPostExecute,
	 * so during listing it is shown and dismissed once per entry.
	 */
	private ProgressDialog progdialog = null;
	 
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);     
        
        setContentView(R.layout.confirmalert_withoptions); 
        myContext = this;
        
        Bundle b = getIntent().getExtras();

    	if (b != null) {
    		if (b.containsKey("contactList")) {
    			contactList = b.getStringArrayList("contactList");
    		}
    		
    		if (b.containsKey("CallerTag")) {
    			CallerTag = b.getString("CallerTag");
    		}
    	}
    	
    	progdialog = new ProgressDialog(myContext);
    	progdialog.setIndeterminate(true);
    	// Cancelable, so the user can dismiss the spinner; the running task is not stopped by
    	// that.
    	progdialog.setCancelable(true);
    	        
        // listeners
        ((Button) findViewById(R.id.btnSubmit)).setOnClickListener(new cntrlListener());        
        ((Button) findViewById(R.id.btnCancel)).setOnClickListener(new cntrlListener());
        
        // listing contacts
        mainActivityWeakRef = new WeakReference<PopAlerters>((PopAlerters)myContext);
        // Index 0 starts the chain, and the run at index 0 also clears the three layouts before
        // anything is added.
        new ListAlertersTask(myContext).execute(0, contactList);
	}
	
	/**
	 * On success the result carries title, message and the list under "Contactlistarray" in the
	 * same suffixed form the screen was started with; on cancel it is an empty intent. finish()
	 * runs in both cases so the result is delivered.
	 */
	private void closeDialog(boolean isfine, String title, String msg, ArrayList<String> clist) {
		
	 	Intent resultIntent = new Intent();
	 	
	    if(isfine) {
	    	resultIntent.putExtra("AlertTitle", title);
	    	resultIntent.putExtra("AlertMsg", msg);
	    	resultIntent.putStringArrayListExtra("Contactlistarray", clist);
	    	
	        setResult(Activity.RESULT_OK, resultIntent);
	    }
	    else {
	        setResult(Activity.RESULT_CANCELED, resultIntent);
	    }		
	    finish();
	}
	
	/**
	 * Handles only the entry at listindex of mainList per execution, with params (Integer index,
	 * ArrayList<String> list). Views are built here and passed to onProgressUpdate as (view,
	 * suffix letter, kind), where kind is "clean", "header" or "data"; only the UI thread adds
	 * them to layouts.
	 */
	class ListAlertersTask extends AsyncTask<Object, Object, Void> {
		private Context myContext = null;
		private String scontacts = "";
		private ArrayList<String> mainList = null; 
		/**
		 * Read on the UI thread in onProgressUpdate and onPostExecute; onPostExecute increments it
		 * to hand the next index to a new task.
		 */
		private int listindex = 0;
		private String EndTag = "";
		
		public ListAlertersTask(Context cntxt) {
			myContext = cntxt;
			mainList = new ArrayList<String>(0);
		}
		
		@Override
		protected Void doInBackground(Object... params) {			
			try {
				// A failed cast or lookup lands in the catch below and is only logged;
				// onPostExecute still advances the chain.
				listindex = (Integer)params[0];
				mainList = (ArrayList<String>)params[1];	
				
				if(listindex < mainList.size()) {
					scontacts = mainList.get(listindex);
					
					if ((!scontacts.equals(""))) {	
						String tempstr = "";
						// replace removes every "(P)" in the string, not only the trailing one. An
						// entry ending in none of the three suffixes leaves tempstr empty and
						// returns below without views.
						if(scontacts.endsWith("(P)")) {
							tempstr = scontacts.replace("(P)", "");
							EndTag = "P";
						}
						else if(scontacts.endsWith("(E)")) {
							tempstr = scontacts.replace("(E)", "");
							EndTag = "E";
						}
						else if(scontacts.endsWith("(M)")) {
							tempstr = scontacts.replace("(M)", "");
							EndTag = "M";
						}
						
						// Published before the empty check, so the first entry clears the layouts
						// even when it yields no views.
						if(listindex==0) {
							publishProgress(null, null, "clean");
						}
						
						int cnt = 0;
						if (tempstr.equals("")) {
							return null;
						}
						if (tempstr.contains(",")) {
							// split drops trailing empty pieces and the check below skips inner
							// ones; e.g. "111,,222" splits into "111", "", "222" and yields two
							// checkboxes.
							String[] contactaddr1_array = tempstr.split(",");

							for (int k = 0; k < contactaddr1_array.length; k++) {
								if (contactaddr1_array[k].equals("")) ;
								else {						
									// cnt counts added boxes, so the header is published only
									// before the first non-empty piece of this entry.
									if(cnt==0) {
										// branch name
										View vi = View.inflate(myContext, R.layout.blank_textview, null);
										
										if (EndTag.equals("P")) {
											((TextView)vi).setText("Phone Entries");
										}
										else if (EndTag.equals("E")) {
											((TextView)vi).setText("Email Entries");
										}
										else if (EndTag.equals("M")) {
											((TextView)vi).setText("Member Entries");
										}
																	
										publishProgress(vi, EndTag, "header");												
									}
																
									View vi = View.inflate(myContext, R.layout.blank_checkbox, null);
									// The tag holds the raw piece rather than the label;
									// PrepareAlerts returns tags, so a member box returns its raw
									// value while showing a name.
									vi.setTag(contactaddr1_array[k]);
									
									if (EndTag.equals("P")) {
										((CheckBox)vi).setText(contactaddr1_array[k]);
										((CheckBox)vi).setChecked(true);
									}
									else if (EndTag.equals("E")) {
										((CheckBox)vi).setText(contactaddr1_array[k]);
										((CheckBox)vi).setChecked(true);
									}
									else if (EndTag.equals("M")) {
										// In the comma branch member labels come from
										// WatchedUserData; the single-value branch below uses
										// Users and shows first and last name.
										WatchedUserData usr = new WatchedUserData(contactaddr1_array[k]);
										((CheckBox)vi).setText(usr.getTrackUserName());
										((CheckBox)vi).setChecked(true);
									}
									
									publishProgress(vi, EndTag, "data");				
									cnt++;
								}
							}			
						} 
						else {	
							// cnt is always 0 here, so a single-value entry always publishes its
							// header.
							if(cnt==0) {
								// branch name
								View vi = View.inflate(myContext, R.layout.blank_textview, null);
								
								if (EndTag.equals("P")) {
									((TextView)vi).setText("Phone Entries");
								}
								else if (EndTag.equals("E")) {
									((TextView)vi).setText("Email Entries");
								}
								else if (EndTag.equals("M")) {
									((TextView)vi).setText("Member Entries");
								}
											
								publishProgress(vi, EndTag, "header");				
							}
							
							// adding contacts
							View vi = View.inflate(myContext, R.layout.blank_checkbox, null);
							vi.setTag(tempstr);
							
							if (EndTag.equals("P")) {
								((CheckBox)vi).setText(tempstr);
								((CheckBox)vi).setChecked(true);	
							}
							else if (EndTag.equals("E")) {
								((CheckBox)vi).setText(tempstr);
								((CheckBox)vi).setChecked(true);
							}
							else if (EndTag.equals("M")) {
								Users usr = new Users(tempstr);
								((CheckBox)vi).setText(usr.getFirstName() + " " + usr.getLastName());
								((CheckBox)vi).setChecked(true);
							}
							
							publishProgress(vi, EndTag, "data");
							cnt++;
						}					
					}
				}
				
			} catch(Exception e) {
				Log.e(TAG, "Error@ListAlertersTask- Exception: "+e.toString());
			} 
			
			return null;
		}
		
		@Override
        protected void onPreExecute() {
			super.onPreExecute();
			
			// The dialog is shown only while this task's activity is the current one and not
			// finishing; a task of a screen since recreated (rotated) leaves its dialog alone.
			if (PopAlerters.mainActivityWeakRef.get() == PopAlerters.this && !PopAlerters.this.isFinishing()) {
				if (progdialog != null) {
					progdialog.setMessage(android.text.Html.fromHtml("<font color=white>Listing alert recipients...</font>"));

					if (!progdialog.isShowing()) progdialog.show();
				}
			}
		}
	      
	    /**
	     * Runs on the UI thread. A null view means a "clean" request; otherwise the view goes to
	     * the layout for its suffix. Headers are added only while that layout is empty, so a
	     * second entry with the same suffix adds its boxes under the first header. Example:
	     * ["1,2(P)","a(E)"] gives clean, P header, 1, 2, then E header, a.
	     */
	    @Override
	    public void onProgressUpdate(Object...result  ) {
	      super.onProgressUpdate(result);
	      
	      if(result[0]==null) {
	      	if(((String)result[2]).equals("clean")) {
	      		// listindex is this run's own field, so only the first run clears the layouts.
	      		if(listindex==0) {
		      		if(findViewById(R.id.rellytalertmemberidlist)!=null) {
		      			if(((LinearLayout)findViewById(R.id.rellytalertmemberidlist)).getChildCount()>0) {
		      				((LinearLayout)findViewById(R.id.rellytalertmemberidlist)).removeAllViews();
		      			}
		      		}
		      		
		      		if(findViewById(R.id.rellytalertphoneidlist)!=null) {
		      			if(((LinearLayout)findViewById(R.id.rellytalertphoneidlist)).getChildCount()>0) {
		      				((LinearLayout)findViewById(R.id.rellytalertphoneidlist)).removeAllViews();
		      			}
		      		}
		      		
		      		if(findViewById(R.id.rellytalertemailidlist)!=null) {
		      			if(((LinearLayout)findViewById(R.id.rellytalertemailidlist)).getChildCount()>0) {
		      				((LinearLayout)findViewById(R.id.rellytalertemailidlist)).removeAllViews();
		      			}
		      		}
	      		}
	      	}

	      	if (progdialog != null) {
	      		progdialog.setMessage("preparing alerter's listings...");
	      	}     	
	      }
	      else {
	    	View vi = (View)result[0];
	      	String endtag = (String)result[1];
	      	
	      	if(((String)result[2]).equals("header")) {
	      		if(endtag.equals("P")) {
	      			if(findViewById(R.id.rellytalertphoneidlist)!=null) {
	      				int childcnt = ((LinearLayout)findViewById(R.id.rellytalertphoneidlist)).getChildCount();

	      				if(childcnt==0) {
	      					addView(vi, endtag);
	      				}
	      			}
	      		}
	      		else if(endtag.equals("E")) {
	      			if(findViewById(R.id.rellytalertemailidlist)!=null) {
	      				int childcnt = ((LinearLayout)findViewById(R.id.rellytalertemailidlist)).getChildCount();

	      				if(childcnt==0) {
	      					addView(vi, endtag);
	      				}		                      
	      			}
	      		}
	      		else if(endtag.equals("M")) {
	      			if(findViewById(R.id.rellytalertmemberidlist)!=null) {
	      				int childcnt = ((LinearLayout)findViewById(R.id.rellytalertmemberidlist)).getChildCount();

	      				if(childcnt==0) {
	      					addView(vi, endtag);
	      				}	                      
	      			}
	      		}
	      	}
	      	else {
				addView(vi, endtag);
			} 
	      }
	    }
	    
	    @Override
	    protected void onPostExecute(Void result) {	      
	        	// Dismisses only while this task's instance is still the current one.
	        	if (progdialog != null && PopAlerters.mainActivityWeakRef.get() == PopAlerters.this) {
	    	        progdialog.dismiss();
	    		}
	        
	        // Starts the next entry after this run's progress updates have been handled, so
	        // entries are listed in list order, one task at a time.
	        listindex++;
			if(listindex<mainList.size()) {
				new ListAlertersTask(myContext).execute(listindex, mainList);
			}	      
	    }
		
		/**
		 * Appends to the layout matching the suffix and stores the view's id as that layout's tag;
		 * an unknown suffix or missing layout drops the view.
		 */
		public void addView(View vi, String endtag) {
			
			if(endtag.equals("P")) {
      			if(findViewById(R.id.rellytalertphoneidlist)!=null) {
      				((LinearLayout)findViewById(R.id.rellytalertphoneidlist)).addView(vi);
      				((LinearLayout) findViewById(R.id.rellytalertphoneidlist)).setTag(vi.getId());	                      
      			}
      		}
      		else if(endtag.equals("E")) {
      			if(findViewById(R.id.rellytalertemailidlist)!=null) {
      				((LinearLayout)findViewById(R.id.rellytalertemailidlist)).addView(vi);
      				((LinearLayout) findViewById(R.id.rellytalertemailidlist)).setTag(vi.getId());	                      
      			}
      		}
      		else if(endtag.equals("M")) {
      			if(findViewById(R.id.rellytalertmemberidlist)!=null) {
      				((LinearLayout)findViewById(R.id.rellytalertmemberidlist)).addView(vi);
      				((LinearLayout) findViewById(R.id.rellytalertmemberidlist)).setTag(vi.getId());	                      
      			}
      		}
		}
	}
	
	/**
	 * Reads the user's choices on the UI thread: doInBackground only publishes four steps, and
	 * each onProgressUpdate reads one part of the screen into a field. onPostExecute runs after
	 * these updates on the same thread, so all fields are filled before the result is built.
	 */
	class PrepareAlerts extends AsyncTask<Void, Object, Void> {
		private String phoneids = "";
		private String emailids = "";
		private String memberids = "";
		private String title = "";
		private String msg = "";
		private ArrayList<String> contactList = null;
		
		public PrepareAlerts() {
			contactList = new ArrayList<String>(0);
		}
		
		@Override
		protected Void doInBackground(Void... params) {			
			// Each step writes a separate field, so the order only decides which part is read
			// first.
			publishProgress("userentry");
			publishProgress("phoneids");
			publishProgress("emailids");
			publishProgress("memberids");			
			return null;
		}
		
		@Override
        protected void onPreExecute() {
			super.onPreExecute();
			
			if (PopAlerters.mainActivityWeakRef.get() == PopAlerters.this && !PopAlerters.this.isFinishing()) {
				if (progdialog != null) {
					progdialog.setMessage(android.text.Html.fromHtml("<font color=white>Checking alert recipients...</font>"));

					if (!progdialog.isShowing()) progdialog.show();
				}
			}
		}
	      
	    @Override
	    public void onProgressUpdate(Object...result  ) {
	      super.onProgressUpdate(result);
	      
	      String extracttyp = (String)result[0];
	      
	      if(extracttyp.equals("userentry")) {
	    	  EditText edttxttitle = (EditText) findViewById(R.id.edttxtalertsubject);
	    	  EditText edttxtmsg = (EditText) findViewById(R.id.edttxtalertmessage);
	    	  
	    	  if(edttxttitle!=null) {
	    		  title = edttxttitle.getText().toString();
	    	  }
	    	  
	    	  if(edttxtmsg!=null) {
	    		  msg = edttxtmsg.getText().toString();
	    	  }
	      }
	      else if(extracttyp.equals("phoneids")) {
	    	  if(findViewById(R.id.rellytalertphoneidlist)!=null) {
		      	LinearLayout lnrlyt = (LinearLayout) findViewById(R.id.rellytalertphoneidlist);
		      	int childcnt = lnrlyt.getChildCount();
		      		      	
		      	if(childcnt>0) {
		      		for(int j=0; j<childcnt; j++) {
		      			// The exact class-name match keeps only CheckBox children and skips the
		      			// TextView headers.
		      			if(lnrlyt.getChildAt(j).getClass().getSimpleName().equals("CheckBox")) {
		      				if(((CheckBox)lnrlyt.getChildAt(j)).isChecked()) {
		      					// Each checked tag is followed by a comma, e.g. "555,666,";
		      					// onPostExecute strips the last one.
		      					phoneids += ((CheckBox)lnrlyt.getChildAt(j)).getTag().toString()+",";
		      				}
		      			}
		      		}
		      	}		                      
		      }
	      }
	      else if(extracttyp.equals("emailids")) {
	    	  if(findViewById(R.id.rellytalertemailidlist)!=null) {
		      	LinearLayout lnrlyt = (LinearLayout) findViewById(R.id.rellytalertemailidlist);
		      	int childcnt = lnrlyt.getChildCount();
		      		      	
		      	if(childcnt>0) {
		      		for(int j=0; j<childcnt; j++) {
		      			if(lnrlyt.getChildAt(j).getClass().getSimpleName().equals("CheckBox")) {
		      				if(((CheckBox)lnrlyt.getChildAt(j)).isChecked()) {
		      					emailids += ((CheckBox)lnrlyt.getChildAt(j)).getTag().toString()+",";
		      				}
		      			}
		      		}
		      	}
		      }
	      }
	      else if(extracttyp.equals("memberids")) {
	    	  if(findViewById(R.id.rellytalertmemberidlist)!=null) {
		      	LinearLayout lnrlyt = (LinearLayout) findViewById(R.id.rellytalertmemberidlist);
		      	int childcnt = lnrlyt.getChildCount();
		      		      	
		      	if(childcnt>0) {
		      		for(int j=0; j<childcnt; j++) {
		      			if(lnrlyt.getChildAt(j).getClass().getSimpleName().equals("CheckBox")) {
		      				if(((CheckBox)lnrlyt.getChildAt(j)).isChecked()) {
		      					memberids += ((CheckBox)lnrlyt.getChildAt(j)).getTag().toString()+",";
		      				}
		      			}
		      		}
		      	}
		      }
	      }

	      if (progdialog != null) {
      		progdialog.setMessage("preparing to send alert's...");
          }   
	    }
	    
	    @Override
	    protected void onPostExecute(Void result) {	
	    	if (progdialog != null && PopAlerters.mainActivityWeakRef.get() == PopAlerters.this) {
	    	    progdialog.dismiss();
	    	}        
	        
	        // With nothing checked the screen stays open and shows a toast, so the user can choose
	        // again or cancel.
	        if(phoneids.equals("") && emailids.equals("") && memberids.equals("")) {
	        	Toast.makeText(myContext, "No recipient's selected for sending alert", Toast.LENGTH_LONG).show();
	        }
	        else {
	        	ArrayList<String> contactList = new ArrayList<String>(0);
	        	
	        	if(!phoneids.equals("")) {
	        		// Strips only a trailing comma past index 0: "555,666," has its last comma at
	        		// 7 with length 8, giving "555,666" and then "555,666(P)", the form
	        		// ListAlertersTask parses.
	        		int pos = phoneids.lastIndexOf(',');
	        		if(pos>0) {
	        			if(((phoneids.length()-1)==pos)) {
	        				phoneids = phoneids.substring(0, pos);	//removing last comma
		        		}
	        		}
	        		contactList.add(phoneids+"(P)");
	        	}
	        	
	        	if(!emailids.equals("")) {
	        		int pos = emailids.lastIndexOf(',');
	        		if(pos>0) {
	        			if(((emailids.length()-1)==pos)) {
	        				emailids = emailids.substring(0, pos);	//removing last comma
		        		}
	        		}
	        		contactList.add(emailids+"(E)");
	        	}
	        	
	        	if(!memberids.equals("")) {
	        		int pos = memberids.lastIndexOf(',');
	        		if(pos>0) {
	        			if(((memberids.length()-1)==pos)) {
	        				memberids = memberids.substring(0, pos);	//removing last comma
		        		}
	        		}
	        		contactList.add(memberids+"(M)");
	        	}
	        	
	        	closeDialog(true, title, msg, contactList);
	        }   
	    }
	}
	
	/**
	 * Both buttons share this listener type and are told apart by view id.
	 */
	private class cntrlListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.btnCancel:
				closeDialog(false, "", "", null);
				break;
			// Submit does not finish directly; PrepareAlerts calls closeDialog only when at least
			// one box is checked.
			case R.id.btnSubmit:
				new PrepareAlerts().execute();	
				break;
			}		
		}
	}
}
