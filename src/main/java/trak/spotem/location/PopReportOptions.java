/*
 * Runs a dialog-style screen that collects a report date range, recipient emails and a download
 * choice, then sends a report link by email and can also save the report PDF. onCreate reads the
 * logged-in and tracked user IDs from the launching intent and fills in default values. Submit
 * checks the fields and the stored internet flag, then starts GenerateReportTask. In the
 * background, the task mails an HTML link, may download the PDF into the temporary folder, and
 * encodes the outcome as a JSON string. onPostExecute reads that string, returns its findings in
 * the result intent and closes the activity.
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
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import trak.spotem.location.dbclasses.Users;
import trak.spotem.location.dbclasses.WatchedUserData;
import trak.spotem.location.utils.API;
import trak.spotem.location.utils.Configuration;
import trak.spotem.location.utils.Mail;
import trak.spotem.location.utils.SPOTShPreferences;

/**
 * Hosts the form and returns the report outcome to the caller through setResult.
 */
public class PopReportOptions extends Activity {

	public static final String TAG="PopReportOptions";
	public Context myContext=null;
	private SPOTShPreferences etsshrdprf=null;
	
	private String CURR_LOGGED_USER="";
	private String TRACKED_USERID="";
	/**
	 * Shared with GenerateReportTask, which shows it before the work starts, updates its message
	 * with download progress and dismisses it at the end.
	 */
	private ProgressDialog progdialog=null;
	
	/**
	 * Sets the text format of both date fields, for example "03/07/2024", and this same text is
	 * what gets sent to the report API.
	 */
	private SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd/yyyy");
	
	/**
	 * Static, and reset on every onCreate from MyApplication; the task later joins it directly
	 * onto the PDF file name without adding a path separator.
	 */
	private static String TEMP_FOLDER="";
	
	/**
	 * Lets onPreExecute check whether this activity is still alive and not finishing before it
	 * shows the progress dialog.
	 */
	private static WeakReference<PopReportOptions> mainActivityWeakRef=null;
	
	@Override   
	public void onCreate(Bundle savedInstanceState){   
    	super.onCreate(savedInstanceState);   
     
    	this.setContentView(R.layout.popupreportoptions); 
    	
    	myContext=this;
    	
    	etsshrdprf=new SPOTShPreferences(myContext);
    	
    	// Both IDs stay "" when their extras are absent, and GenerateReportTask then skips the
    	// email and the download, returning "{}".
    	Bundle b = getIntent().getExtras();
    	
		if (b != null) 
		{
			if(b.containsKey("CURR_LOGGED_USER"))
			{
				CURR_LOGGED_USER=b.getString("CURR_LOGGED_USER");
			}
				
			if(b.containsKey("TRACKED_USERID"))
			{
				TRACKED_USERID=b.getString("TRACKED_USERID");
			}
		}
		
		progdialog = new ProgressDialog(myContext);
		progdialog.setIndeterminate(true);
		progdialog.setCancelable(true);
		
		// Stores a fresh weak reference on each create, replacing the previous one, so the task
		// checks the newest instance.
		mainActivityWeakRef=new WeakReference<PopReportOptions>((PopReportOptions) myContext);
		
		TEMP_FOLDER= MyApplication.getTemporaryStorageE();
		
		((Button) findViewById(R.id.btnCancel)).setOnClickListener(new cntrlListener());
		((Button) findViewById(R.id.btnSubmit)).setOnClickListener(new cntrlListener());	
		
		((TextView) findViewById(R.id.txtvwStartdate)).setOnClickListener(new cntrlListener());
		((TextView) findViewById(R.id.txtvwEnddate)).setOnClickListener(new cntrlListener());
		
		((TextView) findViewById(R.id.txtvwStartdate)).setText(sdf2.format(Calendar.getInstance().getTime()));
		((TextView) findViewById(R.id.txtvwEnddate)).setText(sdf2.format(Calendar.getInstance().getTime()));
		
		// Prefills the recipient box with the logged-in user's email, but only when a user ID was
		// supplied.
		if(!CURR_LOGGED_USER.equals(""))
		{
			Users usr=new Users(CURR_LOGGED_USER);
			((EditText) findViewById(R.id.edttxtEmailids)).setText(usr.getEmail());
		}
		
		((CheckBox) findViewById(R.id.chkbxdownloadreportoption)).setChecked(false);
	}
	
	/**
	 * Shared by all four clickable views and dispatched on the view ID.
	 */
	private class cntrlListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch (v.getId()) 
			{  
	            case R.id.btnCancel:   
	            	// Finishes without calling setResult, so the caller receives Android's default
	            	// canceled result with no extras.
	            	finish();
	         		break;
	            case R.id.btnSubmit:
	            	SubmitForReport();
	            	break;
	            case R.id.txtvwStartdate:
	            	showdatepicker(v);
	            	break;
	            case R.id.txtvwEnddate:
	            	showdatepicker(v);
	            	break;
			}
		}
		
	}
	
	/**
	 * Hands the tapped date TextView to PopDatePicker, which shows the picker for that field.
	 */
	private void showdatepicker(View v)
	{
		new PopDatePicker(myContext,v,null);
	}
	
	/**
	 * Checks the fields in this order: start date, end date, emails, then the format of each
	 * email. Only the first problem found is shown as a toast.
	 */
	private void SubmitForReport()
	{
		String sdate=((TextView) findViewById(R.id.txtvwStartdate)).getText().toString();
		String endate=((TextView) findViewById(R.id.txtvwEnddate)).getText().toString();
		String emailIDs=((EditText) findViewById(R.id.edttxtEmailids)).getText().toString();
		boolean isdownloadreportoption=((CheckBox) findViewById(R.id.chkbxdownloadreportoption)).isChecked();
		String shoulddownload="";
		
		if(isdownloadreportoption)
			shoulddownload="Y";
		else
			shoulddownload="N";
		
		String isOK="";
		
		if(sdate.equals(""))
		{
			isOK="Start date cannot be blank!";
		}
		else if(endate.equals(""))
		{
			isOK="End date cannot be blank!";
		}
		else if(emailIDs.equals(""))
		{
			isOK="Email(s) cannot be blank!";
		}
		
		if(isOK.equals(""))
		{
			if(emailIDs.contains(","))
			{
				String[] contactaddr1_array=emailIDs.split(",");

				for(int k=0; k<contactaddr1_array.length;k++)
				{						
					if(!contactaddr1_array[k].equals(""))
					{
						if(Configuration.eMailValidation(contactaddr1_array[k].trim())!=true)
						{
							isOK="Contact ["+ contactaddr1_array[k].trim()+"] data seems an invalid email entry.";
							break;
						}
					}
				}						
			}
			else
			{ 
				if(Configuration.eMailValidation(emailIDs.trim())!=true)
				{
					isOK="Contact ["+ emailIDs.trim()+"] data seems an invalid email entry.";
				}
				else
					isOK="";
			}
			
			if(isOK.equals(""))
			{	
				// The task starts only when the stored SPOTEM_INTERNET_ON preference is true; if
				// the preference was never set, it counts as offline.
				if(etsshrdprf.readPreferences("SPOTEM_INTERNET_ON", false))
				{
					new GenerateReportTask(CURR_LOGGED_USER, sdate, endate, emailIDs,shoulddownload,TRACKED_USERID).execute();
				}
				else
				{
					Toast.makeText(myContext,"Please connect to internet.",Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(myContext,isOK,Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(myContext,isOK,Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Takes String progress messages and returns a JSON text such as
	 * {"emlsnd_status":"OK","downloadtodevice":"Y","isdownloadfine":true,"reportfile":"/path/Report_42.pdf"}.
	 */
	class GenerateReportTask extends AsyncTask<Void, String, String>  {
		
		private String lastloggedUSR_ID = "";
		private String startDate="";
		private String endDate="";
		private String emailIDs="";
		private String downLoadtodevice="N";
		
		private String PDF_URL="";
		private String TrackedUserID="";
		
		private String PDF_NAME="";
		private File PdfFile=null;
		
		public GenerateReportTask(String loggedid,String sdate,String endate,String emails,String shoulddownload,String trakdusrid) {
			
			this.lastloggedUSR_ID = loggedid;
			this.startDate=sdate;
			this.endDate=endate;
			this.emailIDs=emails;
			this.downLoadtodevice=shoulddownload;
			this.TrackedUserID=trakdusrid;
		}

		 
		@Override
		protected String doInBackground(Void... params) {
			
			// The JSON is built by string concatenation. Keys are added only as each step runs,
			// and the closing brace is always appended at the end.
			String result="{";
			WatchedUserData watchuserinfo=null;
			
			try{
				
				if(!this.lastloggedUSR_ID.equals("") && !this.TrackedUserID.equals(""))
				{	
					String trakdusrname="";
					
					watchuserinfo=new WatchedUserData(this.TrackedUserID);
					
					// Without a stored record for the tracked user, the name stays "" in both the
					// email text and the subject.
					if(watchuserinfo.recordExists())
					{
						trakdusrname=watchuserinfo.getTrackUserName();
					}
					
					API spotapi=new API(myContext,false);
					PDF_URL=spotapi.getTrackReportUrl("gettrackreport",this.lastloggedUSR_ID,this.startDate,this.endDate,this.TrackedUserID);
						
					Log.i(TAG, "PDF_URL="+PDF_URL);
					
					String message="<html><head><title>Track Report</title></head><body><p>Click on the given link to generate the tracking report of "+
							 trakdusrname+" from "+this.startDate+" to "+this.endDate+
							 ".<br><a href='"+PDF_URL+"'>Generate Report</a></p></body></html>";
	
					Mail m=new Mail();
					// The whole comma-separated recipient string goes in as one array element.
					m.setTo(new String[]{this.emailIDs});// load array to setTo function
					m.setFrom("admin@reports.example"); // who is sending the email
					m.setSubject("Track Report For "+trakdusrname+"- ("+this.startDate+" to "+this.endDate+")");
					m.setBody(message);
					
					boolean emlsnd_status=false;
					
					// A failed send is logged and reported as "ER", but the download step still
					// runs afterwards.
					try {
					    if(m.htmlsend()) 
					    {
					    	emlsnd_status=true;
					    } 
					 } 
					 catch(Exception e) 
					 {
						emlsnd_status=false;
						Log.e(TAG, "Could not send email", e);
					 }
				
					if(emlsnd_status)
					{
						result+="\"emlsnd_status\":\"OK\"";
					}
					else
					{
						result+="\"emlsnd_status\":\"ER\"";
					}
					
					result+=",\"downloadtodevice\":\""+this.downLoadtodevice+"\"";
					
					if(this.downLoadtodevice.equals("Y"))
					{
						// The file name depends only on the tracked user ID, so a later report for
						// the same user overwrites the earlier file.
						PDF_NAME="Report_"+TrackedUserID+".pdf";
						
						long downloaded = 0;
						InputStream input = null;
						OutputStream output = null;
						
						long lenghtOfFile=0;
						long startTime = 0;
						String Filepath="";
						float bandwidth=0;
						boolean isdownloadfine=false;
						
						if (!isCancelled()) 
						{
							try {
								
								startTime = System.currentTimeMillis();
								
								Filepath=TEMP_FOLDER+PDF_NAME;
								PdfFile=new File(Filepath);
								
								HttpGet httpRequest = new HttpGet (PDF_URL);
								HttpClient httpclient=new DefaultHttpClient();
								
								 // Offers bzip2, gzip and deflate, and the Content-Encoding check
								 // further down picks the matching decoder.
								 if (!httpRequest.containsHeader("Accept-Encoding"))
								 {
									 httpRequest.addHeader("Accept-Encoding", "bzip2,gzip,deflate");
								 }
								
								 HttpResponse response=httpclient.execute(httpRequest);
								
								 HttpEntity entity = response.getEntity();
								
								 // This is -1 when the server gives no length, and the bandwidth
								 // and progress text below handle that case.
								 lenghtOfFile = entity.getContentLength();
								
								 long endTime = System.currentTimeMillis();
							
								if ((downloaded == lenghtOfFile) && (downloaded > 0)) 
								{
									isdownloadfine=true;
								}
								else
								{
									if(response.containsHeader("Last-Modified"))
									{	
										response.getFirstHeader("Last-Modified").getValue();
									}
									
									// read buffer size follows the measured transfer rate
									bandwidth = (float)(lenghtOfFile<0? 1024: (lenghtOfFile / ((endTime - startTime) / 1000.0)));
									
									if(Float.isNaN(bandwidth) || bandwidth < 1)
									{
										bandwidth = 1024;
									}
									else if(bandwidth > 8192)
									{
										bandwidth = 8192;
									}

									// Bytes are written only for an application/pdf response. Any
									// other content type leaves isdownloadfine false, so the
									// caller is told no file is available.
									if(entity.getContentType().getValue().equals("application/pdf"))
									{
										String contentEncoding=entity.getContentEncoding() == null ? "" : entity.getContentEncoding().getValue();
										// BufferedHttpEntity may hold the whole body in memory,
										// which is one reason OutOfMemoryError is caught below.
										BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
										
										if(contentEncoding.equals("gzip"))
										{
											input = new BufferedInputStream(new GZIPInputStream(bufHttpEntity.getContent()));
										}
										else if(contentEncoding.equals("bzip2"))
										{
											input = new BufferedInputStream(new BZip2CompressorInputStream(bufHttpEntity.getContent()));
										}
										else if (contentEncoding.equals("deflate"))
										{
											// HTTP's deflate is zlib-wrapped data, which the
											// default Inflater reads.
											input = new BufferedInputStream(new InflaterInputStream(bufHttpEntity.getContent(), new Inflater()));
										}
										else
										{
											input = new BufferedInputStream(bufHttpEntity.getContent(), 8192);
										}
										
										// An unknown length shows as "-1 B" in this text because
										// humanReadableByteCount returns sizes below one unit
										// unchanged.
										publishProgress(humanReadableByteCount(0,true)+"/"+humanReadableByteCount(lenghtOfFile,true));
										
										// At this point nothing has been counted as downloaded
										// yet, so the file is opened in truncate mode and written
										// from the start.
										if(downloaded != 0 && (downloaded <= lenghtOfFile))
										{
											output = new FileOutputStream(PdfFile,true);
										}
										else
										{
											output = new FileOutputStream(PdfFile);
										}
										
										// The buffer size comes from the clamped bandwidth, so it
										// is always between 1 and 8192 bytes.
										byte[] data = new byte[(int)bandwidth];
										int count;
										
										while ((count = input.read(data)) != -1) {
									
											downloaded += count;
											publishProgress(humanReadableByteCount(downloaded,true)+"/"+humanReadableByteCount(lenghtOfFile,true));
											
											output.write(data, 0, count);
										}
										
										isdownloadfine=true;
									}
								}
							} 
							catch (IOException e) 
							{
								isdownloadfine=false;
								Log.e(TAG, "Error@GenerateReportTask-doInBackground- IOException= "+e.toString());
							}
							catch (Exception e)
							{
								isdownloadfine=false;
								Log.e(TAG, "Error@GenerateReportTask-doInBackground- Exception= "+e.toString());
							}
							catch (OutOfMemoryError e) 
							{
								isdownloadfine=false;
								Log.e(TAG, "Error@GenerateReportTask-doInBackground-OutOfMemoryError - "+e.toString());
							} 
							finally
							{					
								// Closes the output before the input so that the written bytes are
								// flushed even if closing the network stream fails.
								try
								{
									if(output!=null)
									{
										output.flush();
										output.close();
									}
									
									if(input!=null)
									{
										input.close();
									}
								}
								catch(IOException e)
								{
									Log.e(TAG, "Error@GenerateReportTask-doInBackground-Output Stream closing Exception = "+e.toString());
								}
							}
						}
						
						result+=",\"isdownloadfine\":"+isdownloadfine;
						
						// The path is included whenever a File object was created, even after a
						// failed download, so the caller must also check isdownloadfine.
						if(PdfFile!=null)
							result+=",\"reportfile\":\""+PdfFile.getAbsolutePath()+"\"";
						else
							result+=",\"reportfile\":\"\"";
					}
				}
			}
			catch(Exception ex)
			{
				Log.e(TAG, "Error@GenerateReportTask-doInBackground- Exception= "+ex.toString());
			}
			
			result+="}";
			
			return result;
		}

		@Override
		protected void onPreExecute() {
			
			// Uses the weak reference so that no dialog is shown on an activity that is already
			// finishing.
			if (mainActivityWeakRef.get() != null && !mainActivityWeakRef.get().isFinishing()) 
			{
				if (progdialog != null) 
				{
					progdialog.setMessage(Html.fromHtml("<font color=white>" +"Preparing for report generation..." + "</font>"));
				
					if (!progdialog.isShowing()) 
						progdialog.show();
				}
			}
		}
		
		@Override
		protected void onProgressUpdate(String... progress) {
			
			if(progdialog!=null)
			{
				progdialog.setMessage(Html.fromHtml("<font color=white>" +progress[0]+ "</font>") );
			}
		}


		@Override
		protected void onPostExecute(String result) {
			
			if(progdialog!=null)
			{
				progdialog.dismiss();
			}
			
			String emlsnd_status="";
			boolean isdownloadfine=false;
			String downloadtodevice="N";
			String filepath="";
			
			// If the IDs were blank, the result is "{}". getString then throws, the exception is
			// logged, and the defaults below report a failed email and no file.
			if(!result.equals(""))
			{
				try {
					
					JSONObject jArray = new JSONObject(result);
					
					if(jArray != null)
					{
						// Read with getString because both keys are present whenever the IDs were
						// set.
						downloadtodevice=jArray.getString("downloadtodevice");
						
						// the download keys are only present when downloading to the device
						isdownloadfine=jArray.optBoolean("isdownloadfine", false);
						
						emlsnd_status=jArray.getString("emlsnd_status");
						
						filepath=jArray.optString("reportfile", "");
					}
				} catch (JSONException e) {
			
					Log.e(TAG, "Error@GenerateReportTask - parsing data- "+e.toString());
				}
			}
			
			Intent resultIntent = new Intent();
			
			if(emlsnd_status.equals("OK"))
			{
				resultIntent.putExtra("EmailStatus", "Successfully sent report generation to specified emails.");
			}
			else
			{
				resultIntent.putExtra("EmailStatus", "Failed to deliver the report generation to specified emails.");
			}
			
			if(downloadtodevice.equals("Y") && isdownloadfine)
			{
				resultIntent.putExtra("ReportFileAvailable",true);
				resultIntent.putExtra("ReportFilePath",filepath);
			}
			else
			{
				resultIntent.putExtra("ReportFileAvailable",false);
			}
			
			
			// Always reports RESULT_OK. The caller tells success from failure through the
			// EmailStatus text and the ReportFileAvailable flag.
			setResult(RESULT_OK, resultIntent);
					
			finish();
		}

    }
    
	 /**
	  * Formats a byte count using powers of 1000 when si is true, or 1024 otherwise. For example,
	  * 1500 with si gives exponent 1, prefix K and "1.5 KB", while 1536 without si gives "1.5
	  * KiB".
	  */
	 public static String humanReadableByteCount(long bytes, boolean si) {
		 
	        int unit = si ? 1000 : 1024;
	        
	        // Returns values below one unit, including negative ones such as -1, unchanged with a
	        // plain "B".
	        if (bytes < unit) 
	        	return bytes + " B";
	        
	        // Takes the base-unit logarithm, truncated, to choose the prefix index, where 1 means
	        // K and 6 means E.
	        int exp = (int) (Math.log(bytes) / Math.log(unit));
	        
	        String pre = ("KMGTPE").charAt(exp-1) + (si ? "" : "i");
	        
	        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	    }
	 
}
