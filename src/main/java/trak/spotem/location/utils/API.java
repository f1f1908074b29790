/*
 * Wraps the app's HTTP traffic with its server. Most public methods take a base URL from
 * Configuration and, when HTTPS is off, rewrite it to plain http. They then either build a URL
 * string, send a form POST through executePost, or send a GET through executeGet. Both senders use
 * a DefaultHttpClient from HttpClientFactory and return the response body as one string. On
 * failure they return a small JSON error object instead, so callers always get text shaped like
 * the server's {"status":...} replies. Uploads go through CompressedHttpLine, and the buildSMS
 * methods only format query-style text and never touch the network.
 */
package trak.spotem.location.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class API {	
	/**
	 * Chooses scheme and port (https/443 or http/80) in executeGet and executePost; when false,
	 * each URL builder also rewrites "https" to "http" in its base URL.
	 */
	private boolean Use_Https=true;	
	/**
	 * Starts false, and no method here reassigns it, so the proxy branches in executeGet and
	 * executePost run only if this initial value is changed.
	 */
	private boolean Use_Proxy=false;
	/**
	 * Starts true and is never reassigned here; it is the flag passed to every Configuration URI
	 * getter.
	 */
	private boolean Use_Remotely=true;
	/**
	 * Full endpoint URL that most requests are sent to; filled once in the constructor.
	 */
	private String APP_HTTPURL="";	
	/**
	 * Host name only, used as the HttpHost target together with the port chosen from Use_Https.
	 */
	private String APP_BASEURL="";	
	/**
	 * Needed only to open SPOTShPreferences for the methods that read cached values.
	 */
	private Context myContext;
	private static final String TAG="API";
	
	/**
	 * Resolves both server addresses once, so a later change to Use_Https affects only the scheme
	 * rewrite and ports, not which host Configuration returned.
	 */
	public API(Context mycontext, boolean usehttps)
	{ 		
		this.Use_Https=usehttps;
		this.myContext=mycontext;
		this.APP_HTTPURL=Configuration.getServerUri(this.Use_Remotely);
		this.APP_BASEURL=Configuration.getBaseUri(this.Use_Remotely);
	}
	
	/**
	 * Returns a GET URL without sending it; the values are appended as given, with no URL
	 * encoding, so callers must pass query-safe text.
	 */
	public String getBinaryFeedUrl(String qact, String imgid, String newsimgsize)
	{
		String tmpstr="";
		tmpstr=this.APP_HTTPURL;
		if (!this.Use_Https)
			tmpstr=tmpstr.replace("https", "http");
		
		String imagepathUrl=tmpstr+"?qaction="+qact+"&sDataID="+imgid+"&sDataScaleSize="+newsimgsize;
		return imagepathUrl;
	}
	
	/**
	 * Same URL-building pattern as getBinaryFeedUrl but based on Configuration.getReportUri; the
	 * login id is sent as trakdbyid.
	 */
	public String getTrackReportUrl(String qact, String loginid, String startdate, String enddate,  String trakdid)
	{
		String tmpstr="";
		tmpstr=Configuration.getReportUri(this.Use_Remotely);
		if (!this.Use_Https)
			tmpstr=tmpstr.replace("https", "http");
		
		String imagepathUrl=tmpstr+"?qaction="+qact+"&startdate="+startdate+"&enddate="+enddate+"&trakdid="+trakdid+"&trakdbyid="+loginid;
		
		return imagepathUrl;
	}
	
	/**
	 * Posts the profile fields, then, if an image path is given and the server answers status
	 * "ok", uploads the photo under the returned userid. It adds "imgupload":"success" or "fail"
	 * to the JSON it returns. Otherwise it returns the raw server text unchanged.
	 */
	public String executeUpdateProfile(String qaction, String userid, String logname, String fname, String lname, String email, String passwd, String autologin, String profileimgpath, String sPhoneNumber, String sPhoneImeiNo,String sSimSerielNo,String sNetworkCountryCode,String sPhoneType,String sGender,String sDob, String sRegPhone)
	{
		String tmpstr="";
		tmpstr=this.APP_HTTPURL;
		if (!this.Use_Https)
		tmpstr=tmpstr.replace("https", "http");
		List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("qaction", qaction));
		nameValuePairs.add(new BasicNameValuePair("sUserID", userid));
		nameValuePairs.add(new BasicNameValuePair("logname", logname));
		nameValuePairs.add(new BasicNameValuePair("firstname", fname));
		nameValuePairs.add(new BasicNameValuePair("lastname", lname));
		nameValuePairs.add(new BasicNameValuePair("email", email));
		nameValuePairs.add(new BasicNameValuePair("password", passwd));
		nameValuePairs.add(new BasicNameValuePair("autologin", autologin));
		nameValuePairs.add(new BasicNameValuePair("gender", sGender));
		nameValuePairs.add(new BasicNameValuePair("dob", sDob));		
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", sPhoneNumber));
		nameValuePairs.add(new BasicNameValuePair("phoneImeiNo", sPhoneImeiNo));
		nameValuePairs.add(new BasicNameValuePair("simSerielNo", sSimSerielNo));
		nameValuePairs.add(new BasicNameValuePair("networkCountryCode", sNetworkCountryCode));
		nameValuePairs.add(new BasicNameValuePair("phoneType", sPhoneType));
		nameValuePairs.add(new BasicNameValuePair("sRegPhone", sRegPhone));
		
		String result=this.executePost(tmpstr, nameValuePairs);
		JSONObject jArray;
		// profileimgpath must not be null; an empty string skips the upload and the JSON parsing
		// entirely.
		if ( !profileimgpath.equals(""))
		{
			try
			{	
				jArray=new JSONObject(result);
				if (jArray!=null)
				{
					String status=jArray.getString("status");
					// The status check ignores case, so "OK" and "ok" both trigger the upload; an
					// error reply from executePost carries "ER" or "304" and skips it.
					if (status.toLowerCase().equals("ok"))
					{
						String profileid=jArray.getString("userid");
						File picfile = new File(profileimgpath);
						boolean isFile=picfile.isFile();
						if (isFile)
						{		
							// The size and name are computed and passed along, but the upload
							// itself is driven by the path and user id.
							String filesz=Long.toString(picfile.length());
							String filename=picfile.getName();
							String imgresult=this.executeFileUpload(profileid, "", "updateprofilephoto", profileimgpath, filesz, filename);
							// Only the exact text "OK" from the uploader counts as success;
							// anything else, including an empty string, marks the upload as
							// failed.
							if (imgresult.equals("OK"))
									jArray.put("imgupload", "success");
							else
									jArray.put("imgupload", "fail");
							// The result is replaced only when an upload was attempted; a missing
							// file leaves the original server text untouched.
							result=jArray.toString();
							Log.d(TAG,"check@executeUpdateProfile- uploadstatus.imgresult= "+imgresult);
				        }			
					 }
					}
			} catch (JSONException e) {
				// A non-JSON reply or a missing "status" or "userid" key ends here, and the
				// unmodified server text is returned.
				Log.e(TAG,"Error@API.executeUpdateProfile- parsing data " + e.toString());
			}
		}
		return result;
	}
	
	/**
	 * Sends a form POST with the fixed qaction "resetpassword" and returns executePost's text,
	 * either the server body or its JSON error object.
	 */
	public String executePasswordReset(String login_id, String login_email)
	{
		String tmpstr="";
		tmpstr=this.APP_HTTPURL;
		if (!this.Use_Https)
		tmpstr=tmpstr.replace("https", "http");
		List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("qaction", "resetpassword"));
		nameValuePairs.add(new BasicNameValuePair("login_id", login_id));
		nameValuePairs.add(new BasicNameValuePair("login_email", login_email));
		
		
		String result=this.executePost(tmpstr, nameValuePairs);
		return result;
	}
	
	
	/**
	 * The password is sent as a form field in the POST body; with Use_Https false it travels over
	 * plain http.
	 */
	public String executeLogin(String logname, String passwd, String autolog, String login_chngautolog)
	{
		String tmpstr="";
		tmpstr=this.APP_HTTPURL;
		if (!this.Use_Https)
		tmpstr=tmpstr.replace("https", "http");
		List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("qaction", "login"));
		nameValuePairs.add(new BasicNameValuePair("logname", logname));
		nameValuePairs.add(new BasicNameValuePair("password", passwd));
		nameValuePairs.add(new BasicNameValuePair("autologin", autolog));
		nameValuePairs.add(new BasicNameValuePair("login_chngautolog", login_chngautolog));
		
		String result=this.executePost(tmpstr, nameValuePairs);
		return result;
	}
	
	/**
	 * The field names sent to the server are spelled as shown here ("sConatct...",
	 * "searchusersbyconacts") and must match the server side exactly.
	 */
	public String executeFindUsersByContacts(String sLoggedUser, String usrnm, String contactdata, String contacttype)
	{
		String tmpstr="";
		tmpstr=this.APP_HTTPURL;
		if (!this.Use_Https)
		tmpstr=tmpstr.replace("https", "http");
		List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("qaction", "searchusersbyconacts"));
		nameValuePairs.add(new BasicNameValuePair("sCurrLoggedUser", sLoggedUser));
		nameValuePairs.add(new BasicNameValuePair("sConatctName", usrnm));
		nameValuePairs.add(new BasicNameValuePair("sConatctData", contactdata));
		nameValuePairs.add(new BasicNameValuePair("sConatctType", contacttype));
		
		String result=this.executePost(tmpstr, nameValuePairs);
		return result;
	}
	
	/**
	 * The Jsonbundle methods each post one pre-serialised JSON string under a fixed qaction and
	 * differ only in that action name.
	 */
	public String executeUserEventCheck(String Jsonbundle)
	{
		String tmpstr="";
		tmpstr=this.APP_HTTPURL;
		if (!this.Use_Https)
		tmpstr=tmpstr.replace("https", "http");
		List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("qaction", "usereventcheck"));
		nameValuePairs.add(new BasicNameValuePair("Jsonbundle", Jsonbundle));			
		
		String result=this.executePost(tmpstr, nameValuePairs);
		return result;
	}
	
	public String executeUpdateUserAlertsStatus(String Jsonbundle)
	{
		String tmpstr="";
		tmpstr=this.APP_HTTPURL;
		if (!this.Use_Https)
		tmpstr=tmpstr.replace("https", "http");
		List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("qaction", "useralertsrecievedstatus"));
		nameValuePairs.add(new BasicNameValuePair("Jsonbundle", Jsonbundle));			
		
		String result=this.executePost(tmpstr, nameValuePairs);
		return result;
	}
	
	
	public String executePostMessageReplies(String Jsonbundle)
	{
		String tmpstr="";
		tmpstr=this.APP_HTTPURL;
		if (!this.Use_Https)
		tmpstr=tmpstr.replace("https", "http");
		List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("qaction", "postmessagereplies"));
		nameValuePairs.add(new BasicNameValuePair("Jsonbundle", Jsonbundle));			
		
		String result=this.executePost(tmpstr, nameValuePairs);
		return result;
	}
	
	/**
	 * Posts the logged-in user and an optional single user id to sync; the server reply is
	 * returned as-is.
	 */
	public String executeSyncWatchUsers(String sLoggedUser, String sUseridtoSync)
	{
		String tmpstr="";
		tmpstr=this.APP_HTTPURL;
		if (!this.Use_Https)
		tmpstr=tmpstr.replace("https", "http");
		List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("qaction", "syncwatchusers"));
		nameValuePairs.add(new BasicNameValuePair("sCurrLoggedUser", sLoggedUser));
		nameValuePairs.add(new BasicNameValuePair("singleUserIDtoSync", sUseridtoSync));
		
		SPOTShPreferences prefccess = new SPOTShPreferences(this.myContext);		
    String shPrefCachedKey="syncwatchusers_Last-Modified_Time";		
		String watchusersLastModifiedTime=prefccess.readPreferences(shPrefCachedKey, "");
		
		String result=this.executePost(tmpstr, nameValuePairs);
		return result;
	}
	
	/**
	 * The paging values are sent as decimal strings, e.g. offset 20 and count 10 become "20" and
	 * "10".
	 */
	public String executeSyncUserTracks(String sLoggedUser, int totalOffsets, int totalTracks)
	{
		String tmpstr="";
		tmpstr=this.APP_HTTPURL;
		if (!this.Use_Https)
		tmpstr=tmpstr.replace("https", "http");
		List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("qaction", "syncusertracks"));
		nameValuePairs.add(new BasicNameValuePair("sCurrLoggedUser", sLoggedUser));
		nameValuePairs.add(new BasicNameValuePair("offset", Integer.toString(totalOffsets)));
		nameValuePairs.add(new BasicNameValuePair("countoftracks", Integer.toString(totalTracks)));
		
		
		String result=this.executePost(tmpstr, nameValuePairs);
		return result;
	}
	
	/**
	 * The user ids travel as one pipe-joined string, which is forwarded without splitting or
	 * checking.
	 */
	public String executeAddUsersToWatch(String sLoggedUser, String pipedUserIDlists)
	{
		String tmpstr="";
		tmpstr=this.APP_HTTPURL;
		if (!this.Use_Https)
		tmpstr=tmpstr.replace("https", "http");
		List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("qaction", "adduserstowatch"));
		nameValuePairs.add(new BasicNameValuePair("sCurrLoggedUser", sLoggedUser));
		nameValuePairs.add(new BasicNameValuePair("pipedUserIDlists", pipedUserIDlists));
		
		String result=this.executePost(tmpstr, nameValuePairs);
		return result;
	}
	
	/**
	 * Also sends the per-user cache keys stored in shared preferences, so the server can compare
	 * them with what it last sent.
	 */
	public String executeUpdateUserRequestsToWatch(String sLoggedUser, String pipedUserIDlists)
	{
		String tmpstr="";
		tmpstr=this.APP_HTTPURL;
		if (!this.Use_Https)
		tmpstr=tmpstr.replace("https", "http");
		
		SPOTShPreferences prefccess = new SPOTShPreferences(this.myContext);
    String shPrefCachedKey="SPOTEM_SERVER_JSON_CACHEKEYS_"+sLoggedUser;		
		// Yields an empty string when nothing is stored for this user, and that empty value is
		// still posted.
		String serverJSONCacheKeys=prefccess.readPreferences(shPrefCachedKey, "");
		
		List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("qaction", "acceptuserrequeststowatch"));
		nameValuePairs.add(new BasicNameValuePair("sCurrLoggedUser", sLoggedUser));
		nameValuePairs.add(new BasicNameValuePair("pipedUserIDlists", pipedUserIDlists));
		nameValuePairs.add(new BasicNameValuePair("serverJSONCacheKeys", serverJSONCacheKeys));
		
		String result=this.executePost(tmpstr, nameValuePairs);
		return result;
	}
	
	
	public String executeUpdateUserTrackRequests(String Jsonbundle)
	{
		String tmpstr="";
		tmpstr=this.APP_HTTPURL;
		if (!this.Use_Https)
		tmpstr=tmpstr.replace("https", "http");
		List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("qaction", "saveuserlocationtowatchers"));
		nameValuePairs.add(new BasicNameValuePair("Jsonbundle", Jsonbundle));			
		
		String result=this.executePost(tmpstr, nameValuePairs);
		return result;
	}
	
	
	/**
	 * Unlike the other Jsonbundle senders, the caller chooses the qaction here.
	 */
	public String executeAlertMembers(String Jsonbundle, String action)
	{
		String tmpstr="";
		tmpstr=this.APP_HTTPURL;
		if (!this.Use_Https)
		tmpstr=tmpstr.replace("https", "http");
		List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("qaction", action));
		nameValuePairs.add(new BasicNameValuePair("Jsonbundle", Jsonbundle));			
		
		String result=this.executePost(tmpstr, nameValuePairs);
		return result;
	}
	
	/**
	 * Uses GET rather than POST, so the author id goes into the query string without encoding.
	 */
	public String executeAuthorProfileFetch(String sAuthorid)
	{
		String tmpstr="";
		String actionGet="";
		tmpstr=this.APP_HTTPURL;
		if (!this.Use_Https)
		tmpstr=tmpstr.replace("https", "http");
		
		actionGet=tmpstr+"?qaction=authorinfo&sAuthorID="+sAuthorid;		
		
		String result=this.executeGet(actionGet);
		return result;
	}
	
	/**
	 * GET request; a network failure returns executeGet's {"status":"ER",...} object rather than
	 * throwing.
	 */
	public String executeMsgFetch(String sCurrUserId)
	{
		String tmpstr="";
		String actionGet="";
		tmpstr=this.APP_HTTPURL;
		if (!this.Use_Https)
		tmpstr=tmpstr.replace("https", "http");
		
		actionGet=tmpstr+"?qaction=fetchmsg&sCurrLoggedUser="+sCurrUserId;		
		
		String result=this.executeGet(actionGet);
		return result;
	}
	
	/**
	 * Puts all identifiers into the query string and hands the URL and local file path to
	 * CompressedHttpLine. Its Upload result is returned unchanged, and executeUpdateProfile tests
	 * that value for "OK".
	 */
	public String executeFileUpload(String sCurrUserId, String newsid, String qaction, String file, String filesz, String filename)
	{		
		String tmpstr="";
		String actionPost="";
		tmpstr=this.APP_HTTPURL;
		if (!this.Use_Https)
		tmpstr=tmpstr.replace("https", "http");
		
		actionPost=tmpstr+"?qaction="+qaction+"&sUserID="+sCurrUserId+"&sNewsID="+newsid;
		Log.i(TAG,"file="+file);
		CompressedHttpLine cmpresshttp=new CompressedHttpLine(actionPost, file);
		String result=cmpresshttp.Upload();
		
		return result;
	}
	
	
	
	/**
	 * Example: buildSMS_REGN("42") gives "q=R&U=42"; the id is inserted as given, without
	 * escaping.
	 */
	public String buildSMS_REGN(String uid)
	{		
		String SMS_RGN_TEMPLATE="q={action}&U={user_id}";
		String smsregn=SMS_RGN_TEMPLATE.replace("{action}", "R");
		smsregn=smsregn.replace("{user_id}", uid);
		return smsregn;
	}
	
	/**
	 * Example: buildSMS_JOIN("J", "7") gives "q=J&U=7".
	 */
	public String buildSMS_JOIN(String qact, String uid)
	{
		String SMS_JOIN_TEMPLATE="q={action}&U={slave_user_id}";
		String smsjoin=SMS_JOIN_TEMPLATE.replace("{action}", qact);
		smsjoin=smsjoin.replace("{slave_user_id}", uid);
		
		return smsjoin;
	}
	/**
	 * Example: buildSMS_QLOC("ann", "5") gives "q=Q&i=ann&U=5"; an '&' or '=' inside the name
	 * would add extra fields to the text.
	 */
	public String buildSMS_QLOC(String usrnm, String uid)
	{
		String SMS_QLOC_TEMPLATE="q=Q&i={master_user_name}&U={master_user_id}";
		String smsQLoc=SMS_QLOC_TEMPLATE.replace("{master_user_name}", usrnm);
		smsQLoc=smsQLoc.replace("{master_user_id}", uid);
		
		return smsQLoc;
	}
		
	// HTTP Get Method/Request 
		private String executeGet(String url)
		{
			// Sends the GET and returns the body with newlines removed. A missing entity or any
			// caught failure instead yields the error JSON built at the end, with ERRMSG naming
			// the failure kind or staying "Unknown".
			String ERRMSG="Unknown";			
			HttpHost target;
			// The request line comes from the full URL, while the connection goes to APP_BASEURL
			// on the port chosen here.
			if (this.Use_Https)
				target=new HttpHost(this.APP_BASEURL, 443, "https");
			else
				target=new HttpHost(this.APP_BASEURL, 80, "http");
			URI myuri; 
			
			
			DefaultHttpClient client=HttpClientFactory.getClient(null);
			// The proxy is set on the client's shared parameters, so it applies to every request
			// made through this client object.
			if (this.Use_Proxy)
			{				
				HttpHost proxy = new HttpHost("192.168.244.189", 6588, "http");
				client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}
			

			HttpGet httpget= new HttpGet();  
			HttpResponse getResponse;
			try
			{
				
				myuri=new URI(url);
				httpget.setURI(myuri);
				// Any HTTP status is accepted here; unlike executePost, an error page's body is
				// returned as if it were a normal reply.
				getResponse=client.execute(target, httpget);
				HttpEntity responseEntity=getResponse.getEntity();
				if (responseEntity!=null)
				{
					InputStream is=responseEntity.getContent();
					String jsonstr=this.convertStreamToString(is);
					jsonstr=jsonstr.replace("\n", "");
					is.close();
				  return jsonstr;
				}
			}			
			catch (ClientProtocolException e)
			{ 
				Log.e(TAG,"Error@API@executeGet- ClientProtocolException= " + e.toString());
			}
			catch (NoHttpResponseException e)
			{
				ERRMSG="NoHttpResponse";
				Log.e(TAG,"Error@API@executeGet- NoHttpResponseException= " + e.toString());
			}
			catch (UnknownHostException e)
			{ 
				ERRMSG="UnknownHost";
				Log.e(TAG,"Error@API@executeGet- UnknownHostException= " + e.toString());				
			} 
			catch (ConnectTimeoutException e)
			{ 
				ERRMSG="HostTimeout";
				Log.e(TAG,"Error@API@executeGet- ConnectTimeoutException= " + e.toString());				
			} 
			catch (SocketTimeoutException e)
			{ 
				ERRMSG="HostTimeout";
				Log.e(TAG,"Error@API@executeGet- SocketTimeoutException= " + e.toString());				
			} 
			catch (IOException e)
			{
				// Reached only for IOExceptions not matched above; the more specific subclasses
				// must stay before this catch or Java rejects the code as unreachable.
				Log.e(TAG,"Error@API@executeGet- IOException= " + e.toString());				 
			}
			catch (Exception e)
			{
				Log.e(TAG,"Error@API@executeGet- Exception= " + e.toString());	
			}
	        catch (OutOfMemoryError e)
	        {
	        	// OutOfMemoryError is an Error, not an Exception, so it needs its own catch; a
	        	// huge body therefore still produces the error JSON.
	        	Log.e(TAG,"Error@API@executeGet- OutOfMemoryError= " + e.toString());	
	        } 
			// Example: after a connect timeout this returns
			// {"status":"ER","msg":"HostTimeout","data":{}}.
			return "{\"status\":\"ER\",\"msg\":\""+ERRMSG+"\",\"data\":{}}";
		}

		// HTTP Post Method/Request 
		private String executePost(String url, List<NameValuePair> params)
		{ 
			// Sends a form POST and returns the body only for HTTP 200 with an entity. A 304 gives
			// status "304", and every other outcome gives status "ER", so callers can tell the
			// cases apart by the "status" key.
			String ERRMSG="Unknown";
			String ERRCODE="ER";
			
			HttpHost target;
			if (this.Use_Https)
				target=new HttpHost(this.APP_BASEURL, 443, "https");
			else
				target=new HttpHost(this.APP_BASEURL, 80, "http");
			
			
			DefaultHttpClient client=HttpClientFactory.getClient(null);
			if (this.Use_Proxy)
			{				
				HttpHost proxy = new HttpHost("192.168.244.189", 6588, "http");
				client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}
			

			// The absolute URL is given here, and the connection still goes to the target host
			// chosen above.
			HttpPost httppost= new HttpPost(url);				
			HttpResponse getResponse;
			
			try
			{
				// A null list sends a POST with no body, but the IOException log below reads
				// params.get(0) and needs at least one pair.
				if ( params!=null )
				{
					httppost.setEntity(new UrlEncodedFormEntity(params));
				}				
				getResponse=client.execute(target, httppost);
				
				switch (getResponse.getStatusLine().getStatusCode())
				{
					case HttpStatus.SC_OK:
						HttpEntity responseEntity=getResponse.getEntity();
						if (responseEntity!=null)
						{
							InputStream is=responseEntity.getContent();
							String jsonstr=this.convertStreamToString(is);
							jsonstr=jsonstr.replace("\n", "");
							return jsonstr;
						}
						// A 200 reply with no entity falls through to the error JSON with status
						// "ER" and message "Unknown".
						break;
					// Example: a 304 reply returns {"status":"304","msg":"Server Response
					// Unmodified","data":{}}.
					case HttpStatus.SC_NOT_MODIFIED: //304
						ERRCODE="304";	
						ERRMSG ="Server Response Unmodified";
						break;
					// Any other status, such as 404 or 500, ignores the body and returns the
					// "ER"/"Unknown" object.
					default:
						break;
				} 	
			}
			catch (ClientProtocolException e)
			{ 
			}
			catch (NoHttpResponseException e)
			{
				ERRMSG="NoHttpResponse";
			}
			catch (UnknownHostException e)
			{ 
				ERRMSG="UnknownHost";
				
			} 
			catch (ConnectTimeoutException e)
			{ 
				ERRMSG="HostTimeout";
				
			} 
			catch (SocketTimeoutException e)
			{ 
				ERRMSG="HostTimeout";
				
			} 
			catch (IOException e)
			{
				// Logs the first parameter's value, which every caller in this class sets to the
				// qaction.
				Log.e(TAG,"Error@API@executePost- IOException= " + e.toString() + ", act=" + params.get(0).getValue());	
			}
			catch (Exception e)
			{
				Log.e(TAG,"Error@API@executePost- Exception= " + e.toString());					
			}
	        catch (OutOfMemoryError e)
	        {	        	
	        	Log.e(TAG,"Error@API@executePost- OutOfMemoryError= " + e.toString());	
	        	
	        }			
			// ERRCODE and ERRMSG are fixed literals, so the concatenated text is always valid
			// JSON.
			return "{\"status\":\""+ERRCODE+"\",\"msg\":\""+ERRMSG+"\",\"data\":{}}";
		}
		
		/**
		 * Reads the stream with the platform default charset and joins all lines with no
		 * separator, so "a\nb" becomes "ab". The caller still owns the stream and must close it.
		 */
		public String convertStreamToString(InputStream inputStream)
		{
			// Converting response to string			
			String line="";
			StringBuilder result=new StringBuilder();						
			try
			{
				BufferedReader bufreader=new BufferedReader(new InputStreamReader(inputStream));								
				// readLine strips each line terminator, which is why no newlines survive into the
				// result.
				while((line=bufreader.readLine())!= null)
				{	
					result.append(line);				
				}				
			}
			catch(Exception e)
			{		
				Log.e(TAG,"Error@API@convertStreamToString- Exception= " + e.toString());	
			}			
			// After a read error this returns whatever was read before it, possibly an empty
			// string.
			return result.toString();
		}	
}
