/*
 * Shows a list of remote users parsed from a JSON string passed in the launching intent, lets the
 * user tick entries, and on submit sends the ticked user IDs to the server and stores the accepted
 * users locally as watched users. onCreate starts ListRemoteUsersTask, which inflates one row per
 * user and hands each row to the UI thread. When listing ends, a chain of ImageLoad tasks walks
 * the photo views one index at a time, and each link starts an ImageUrlLoad that downloads one
 * photo into the temporary folder. The selection lives in the static pipe-delimited string
 * ArrayofRemoteUsers, which the row click listener edits and AddUsersToWatchTask consumes. The
 * watch task copies the photo files written by ImageUrlLoad into the local records, so the temp
 * file names tie the two steps together.
 */
package trak.spotem.location;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import trak.spotem.location.dbclasses.Users;
import trak.spotem.location.dbclasses.WatchUsers;
import trak.spotem.location.dbclasses.WatchedUserData;
import trak.spotem.location.utils.API;
import trak.spotem.location.utils.SPOTShPreferences;

public class RemoteUserPicker extends Activity {
	private static final String TAG = "RemoteUserPicker";
	private Context mycontext;
	/**
	 * Copied from the intent extra "JSON_STR"; expected to hold a "datas" array of user objects,
	 * and it is parsed again by AddUsersToWatchTask to match server results back to the listed
	 * users.
	 */
	private String JSON_STR = "";
	/**
	 * Image views still waiting for a photo: rows with a non-empty photoname are added while
	 * listing, and a successful ImageUrlLoad removes its view, so after the last download the list
	 * holds the views whose photo never arrived.
	 */
	private List<ImageView> Image_ListCollector = new ArrayList<ImageView>();
	/**
	 * Size of Image_ListCollector taken when listing finishes, before any download removes
	 * entries; ImageUrlLoad compares its position with this value minus one to spot the last
	 * image.
	 */
	private int Image_ListCollectorSize = 0;
	/**
	 * Set by the task for the last image position: true when any view is still left in
	 * Image_ListCollector, false otherwise.
	 */
	private boolean ImageDownloadIncomplete = false;
	/**
	 * Keyed by the image view's toString(); the value is the response's Last-Modified header or an
	 * empty string. An entry is added once a response arrives and removed only when its bitmap is
	 * set, so leftover entries mark downloads that did not complete.
	 */
	private Map<String, String> failedImageDownload_map = new HashMap<String, String>();
	private SPOTShPreferences etsshrdprf = null;
	/**
	 * Path prefix from MyApplication.getTemporaryStorage(); tempFile appends photo names directly
	 * to it, so downloads and the later local copy use the same files.
	 */
	private String TEMP_FOLDER="";
	
	/**
	 * Selected user IDs, each followed by "|", for example "12|34|"; static, so it is cleared in
	 * onCreate and on Cancel.
	 */
	protected static String ArrayofRemoteUsers= "";
	/**
	 * Banner ad whose lifecycle is forwarded from onResume, onPause and onDestroy.
	 */
	private AdView mAdView = null;
	
	@Override
	 public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remoteuser_picker);
		
		mycontext = RemoteUserPicker.this;
		// Cleared because the field is static and would otherwise carry selections over from an
		// earlier instance of this screen.
		ArrayofRemoteUsers = "";
		etsshrdprf = new SPOTShPreferences(mycontext);
		TEMP_FOLDER = MyApplication.getTemporaryStorage();
		
		// Without the extra, JSON_STR stays empty, parsing it in ListRemoteUsersTask throws, the
		// error is logged, and the list stays empty.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			if (b.containsKey("JSON_STR")) {
				JSON_STR = b.getString("JSON_STR");
			}
		}
		
		((Button)findViewById(R.id.btnCancel)).setOnClickListener(btnClickListener);
		((Button)findViewById(R.id.btnSubmit)).setOnClickListener(btnClickListener);
		
		// ads here
		mAdView = (AdView) this.findViewById(R.id.ad);
        // Both ad callbacks are empty, so whether an ad loads has no effect on the screen.
        mAdView.setAdListener(new AdListener() {
        	@Override
			public void onAdLoaded() {
			}
        	
			@Override
        	public void onAdFailedToLoad(int errorcode) {
        	}
        });
        // request an ad
        AdRequest adRequest = new AdRequest.Builder()
        .addKeyword(getString(R.string.admob_keywords))
        .build();
        // load the banner ad
        mAdView.loadAd(adRequest);
		
		// Rows are built off the UI thread but attached to the layout only through
		// onProgressUpdate, which runs on the UI thread.
		new ListRemoteUsersTask(mycontext, JSON_STR).execute();
	}
	
	/**
	 * Cancel drops the selection and closes without setting a result; Submit needs at least one
	 * selected ID and a true SPOTEM_INTERNET_ON preference before AddUsersToWatchTask starts.
	 */
	private View.OnClickListener btnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) 
		{
		    switch(v.getId()) {
		    	case R.id.btnCancel:
		    		ArrayofRemoteUsers = "";
		    		finish();
		    		break;
		    	case R.id.btnSubmit:
		    		// Every selected ID is followed by "|", so one selection such as "7|" already
		    		// has length 2, while an empty selection fails this test.
		    		if(ArrayofRemoteUsers.length()>1) {
		    			boolean interneton = etsshrdprf.readPreferences("SPOTEM_INTERNET_ON", false);
		    			if (interneton) {
					    	new AddUsersToWatchTask(mycontext).execute(ArrayofRemoteUsers);
		    			} else {
		    				Toast.makeText(mycontext, "Please connect to internet!", Toast.LENGTH_SHORT).show();
		    			}
		    		}
		    		else
		    			Toast.makeText(mycontext, "No users selected!", Toast.LENGTH_LONG).show();
		    		break;
		    	default:
		    		break;
		    }
		}
	};
	
	/**
	 * Toggles a row's selection. The row's tag holds the user ID, and the tick image's tag holds
	 * "tick" while the row is selected, which is the state tested here.
	 */
	private View.OnClickListener lItemClickListener = new View.OnClickListener() {
		   @Override
		   public void onClick(View v) {
		       if (v.getTag() != null) {
				   ImageView imgvw = (ImageView) ((RelativeLayout) v).findViewById(R.id.imgvwuserselecttickoption);
				   TextView txtvwUsername = (TextView) ((RelativeLayout) v).findViewById(R.id.txtvwUsername);
		    	   if (imgvw.getTag().toString().equals("tick")) {
		    		   // Prefixing "|" makes a match need a delimiter on both sides, so ID "2"
		    		   // does not match inside "12|". Example: selection "12|2|", removing "2":
		    		   // "|12|2|" becomes "|12|" after the replace, and substring(1) gives "12|".
		    		   if(("|"+ArrayofRemoteUsers).contains("|"+v.getTag().toString()+"|"))
		    			   ArrayofRemoteUsers = ("|"+ArrayofRemoteUsers).replace("|"+v.getTag().toString()+"|", "|").substring(1);
		    		   imgvw.setTag("");
		    		   imgvw.setBackgroundResource(0);
		    		   txtvwUsername.setTypeface(Typeface.DEFAULT,Typeface.NORMAL);
		    	   } else {
		    		   // Appended only if absent, with a trailing "|" so the delimited format used
		    		   // by removal and by AddUsersToWatchTask holds.
		    		   if(!("|"+ArrayofRemoteUsers).contains("|"+v.getTag().toString()+"|")) ArrayofRemoteUsers += v.getTag().toString()+"|";
				       imgvw.setTag("tick");
				       imgvw.setBackgroundResource(R.drawable.tick_on);
				       txtvwUsername.setTypeface(Typeface.DEFAULT_BOLD);
		    	   }
	       		}
		   }
	};
	
	/**
	 * Builds one row view per user in the background and publishes each view with its layout
	 * params. Rows are stacked in a RelativeLayout by giving each row an ID and placing it BELOW
	 * the previous row's ID.
	 */
	class ListRemoteUsersTask extends AsyncTask<Void, Object, Void> {
		private Context myContext = null;
		/**
		 * The dialog is created here, but this task only changes its message and dismisses it.
		 */
		private String JsonStr = "";		private ProgressDialog dialog = null;
		
		public ListRemoteUsersTask(Context cntxt, String jsonstr) {
			myContext = cntxt;
			JsonStr = jsonstr;
			dialog = new ProgressDialog(myContext);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Row IDs start at 50 and grow by one per row; the first row gets no BELOW rule. For
			// three users the IDs are 50, 51 and 52, with 51 placed below 50 and 52 below 51.
			int vwID = 50;
			int idcounter = vwID;
			int rowid =idcounter;
			try
			{
				// A parse error, a missing "datas" array or a missing user field throws, and the
				// catch below logs it; the loop stops at the failing user, and rows already
				// published stay on screen.
				JSONObject jArray = new JSONObject(JsonStr);
	        	if(jArray!=null) {
					JSONArray jsonelements = jArray.getJSONArray("datas");
				    int numofusrs = jsonelements.length();
				    for (int j = 0; j < numofusrs; j++) {
				    	JSONObject user = jsonelements.getJSONObject(j);
				    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				    	if(j>0) lp.addRule(RelativeLayout.BELOW, rowid);
				    	
				    	View vi = View.inflate(myContext, R.layout.remoteuser_list_rows, null);
				    	vi.setId(idcounter);
				    	
				    	// Size in dp, stored in the image tag; ImageUrlLoad converts it to pixels
				    	// with dpToPx before requesting the image.
				    	int image_size = 110;
					    ImageView imgvwUserphoto = (ImageView)vi.findViewById(R.id.imgvwUserphoto);
				        if(!user.isNull("photoname")&&!user.getString("photoname").equals("")) {
				        	// The tag encodes "size|userid|photoname", for example
				        	// "110|42|p42.jpg"; ImageLoad.onProgressUpdate splits it on "|" into
				        	// the arguments for download().
				        	imgvwUserphoto.setTag(image_size+"|"+user.getString("userid")+"|"+user.getString("photoname"));
					        // Collected for the image chain started in onPostExecute; the row's
					        // progress bar stays visible until ImageUrlLoad or ResetRemotUserPhoto
					        // hides it.
					        Image_ListCollector.add((ImageView)vi.findViewById(R.id.imgvwUserphoto));
			        		((ProgressBar) vi.findViewById(R.id.prgsbardlg)).setVisibility(View.VISIBLE);
				        } else {
				        	imgvwUserphoto.setImageResource(R.drawable.nophoto);
				        }
				        ((TextView)vi.findViewById(R.id.txtvwUsername)).setText(user.getString("firstname")+" "+user.getString("lastname"));
				        ((TextView)vi.findViewById(R.id.txtvwUserdob)).setText(user.getString("dob"));
				        ((TextView)vi.findViewById(R.id.txtvwUserlocation)).setText(user.getString("networkcountrycode"));
				        // Any gender value other than "F", including an empty one, is shown as
				        // Male.
				        String usrgender = user.getString("gender").equals("F") ? "Female":"Male";
				        ((TextView)vi.findViewById(R.id.txtvwUsergender)).setText(usrgender);
				        ((RelativeLayout)vi.findViewById(R.id.rellyt_useritem)).setTag(user.getString("userid"));
				        ((RelativeLayout)vi.findViewById(R.id.rellyt_useritem)).setOnClickListener(lItemClickListener);
				        ((TextView)vi.findViewById(R.id.useritem_rowmarker)).setVisibility(View.VISIBLE);
				        
				        publishProgress(vi, lp);
				        
				    	// Taken after publishing so the next row is anchored below this one.
				    	rowid = vi.getId();
				    	idcounter++;
				    }
			    }
			}
			catch(Exception ex)
			{
				Log.e(TAG, "Error@ListRemoteUsersTask- Exception: "+ex.toString());
			}
			return null;
		}
		@Override
		protected void onPreExecute() {
			// Clears rows left from an earlier listing before new ones are added; runs on the UI
			// thread before doInBackground.
			if(findViewById(R.id.rellytremoteuserlist)!=null)
				if(((RelativeLayout)findViewById(R.id.rellytremoteuserlist)).getChildCount()>0) ((RelativeLayout)findViewById(R.id.rellytremoteuserlist)).removeAllViews();
		}
		
		@Override
        public void onProgressUpdate(Object... result) {
            super.onProgressUpdate(result);
        	if(result[0] != null) {
		        View vi =(View) result[0];
		        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) result[1];
        		addView(vi,lp);
        	}
        	
        	// Runs for every published row, after the row is attached.
        	if (dialog != null) dialog.setMessage(
			"preparing user listings...");
        }
		
		@Override
		protected void onPostExecute(Void result) {
			if (dialog != null) dialog.dismiss(); 
			// Taken before the image chain starts, so the last image keeps position size minus one
			// even as finished downloads shrink the list.
			Image_ListCollectorSize = Image_ListCollector.size();
	        loadnewsimages(Image_ListCollector);
		}
	}
	
	public void addView(View vi, RelativeLayout.LayoutParams lp) {
		// A row is dropped when the container view is not found.
		if(findViewById(R.id.rellytremoteuserlist)!=null) {
			((RelativeLayout)findViewById(R.id.rellytremoteuserlist)).addView(vi, lp);
		}
	}
	
	/**
	 * Hides the row's progress bar, but only when the image view's parent is exactly a FrameLayout
	 * (matched by simple class name), then shows the given bitmap or the nophoto placeholder when
	 * it is null. Used when offline and after an OutOfMemoryError while setting a bitmap.
	 */
	private void ResetRemotUserPhoto(final ImageView imageView, final Bitmap mbitmap)
	{
		if (imageView != null) {
			if (imageView.getParent() != null) {
				if(imageView.getParent().getClass().getSimpleName().equals("FrameLayout")) {
					if(((FrameLayout)imageView.getParent()).findViewById(R.id.prgsbardlg) != null) {
						((ProgressBar)((FrameLayout)imageView.getParent()).findViewById(R.id.prgsbardlg)).setVisibility(View.GONE);
					}
				}
			}
			if(mbitmap != null) imageView.setImageBitmap(mbitmap);
			else imageView.setImageResource(R.drawable.nophoto);
		}
	}
	
	/**
	 * One link of the image chain: doInBackground picks the view at the given index,
	 * onProgressUpdate on the UI thread starts its download, and onPostExecute starts a new
	 * ImageLoad for the next index. It walks the copy made in loadnewsimages, so removals from
	 * Image_ListCollector do not shift its indexes.
	 */
	public class ImageLoad extends AsyncTask<Integer, Object, Integer> {
		private List<ImageView> follow_img_list = null;
		private int imageindex = 0;
		
		public ImageLoad(List<ImageView> followimglist) {
			follow_img_list = followimglist;
		}
		@Override
		protected Integer doInBackground(Integer... params) {
			if(follow_img_list!=null) {
				imageindex = params[0];
				if(follow_img_list.get(imageindex)!=null) {

					// Only views whose runtime class is exactly ImageView are published; others
					// are skipped, but the chain still moves on because the index is returned.
					if(follow_img_list.get(imageindex).getClass().getSimpleName().equals("ImageView")) {
						publishProgress(follow_img_list.get(imageindex), imageindex);
					}
				}
			}
			
			return imageindex;
		}
        @Override
        protected void onPostExecute(final Integer result) {
            int newimageindex = 0;
            int cnt =0;
            
            if (follow_img_list != null) {
            	// For a list of three views the chain runs indexes 0, 1 and 2; after index 2,
            	// imageindex becomes 3, which is not below 3, so no further ImageLoad starts.
            	newimageindex = result.intValue();
            	imageindex = newimageindex+1;
            	cnt = follow_img_list.size();
            	if (imageindex < cnt) {
            		new ImageLoad(follow_img_list).execute(imageindex);
	            } 
            }
        }
        @Override
        public void onProgressUpdate(Object... result) {
            super.onProgressUpdate(result);
            ImageView imageview=null;
            try {
            	imageview=(ImageView)result[0];
            	// When the preference says there is no internet, nothing is downloaded; the
            	// progress bar is hidden and the placeholder shown.
            	if(etsshrdprf.readPreferences("SPOTEM_INTERNET_ON", false)) {
            		// The index is passed on so ImageUrlLoad can tell whether it handles the last
            		// image.
            		int imageindex = (int)result[1];
		            String[] imgtagsplit = imageview.getTag().toString().split("\\|");
		    	    int imgsz = Integer.parseInt(imgtagsplit[0]);
		    	    String imgid = imgtagsplit[1];
		    	    String imgname = imgtagsplit[2];
		    	    
			        // load image
		    	    download(imgid, imageview, imgsz, imgname, imageindex);
            	} else {
            		ResetRemotUserPhoto(imageview, null);
            	}
            	
            } catch (Exception e){
	        }
        }
	}
	
	/**
	 * The view gets a DownloadedDrawable pointing at the new task before the task starts, so
	 * getImageUrlLoad on this view returns that task from then on.
	 */
	public void download(String imgid, ImageView imageView, int sz, String imgname, int imageindex) {
		if (cancelPotentialDownload(imgid, imageView, sz)) {
			ImageUrlLoad task = new ImageUrlLoad(imageView, sz, imgname, imageindex);
			DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
			imageView.setImageDrawable(downloadedDrawable);
			task.execute(imgid);
		}
	}
    
	/**
	 * Returns false, so no new task starts, when the view's current task has an IMG_URL equal to
	 * the given string; a task with a null IMG_URL (set only in doInBackground) or a different one
	 * is cancelled and true is returned. A view without a task also gives true.
	 */
	private static boolean cancelPotentialDownload(String url, ImageView imageView, int sz) {
		boolean result = true;
		
		ImageUrlLoad bitmapDownloaderTask = getImageUrlLoad(imageView, sz);
		
		if (bitmapDownloaderTask != null) {
			String bitmapUrl = bitmapDownloaderTask.IMG_URL;
			if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
				bitmapDownloaderTask.cancel(true);
			} else {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Downloads one profile image into a temp file named by the photo name, decodes it into a
	 * bitmap and shows it only if the view still points to this task. The view is held through a
	 * WeakReference, so the task does not keep the row reachable.
	 */
	public class ImageUrlLoad extends AsyncTask<String, Void, Bitmap> {
		private String IMG_URL;
		private String IMG_NAME = "";
		private int IMG_SIZE = 100;
		/**
		 * Passed as the size to getImageUrlLoad, which does not use its size argument.
		 */
		private int IMAGE_MAX_SIZE = 100*IMG_SIZE;
		private final int BorderDips = 0;
		private final int CornerDips = 6;
		private int CornerSizePx = 0;
		private int BorderSizePx = 0;
		
		private final WeakReference<ImageView> imageViewReference;
		private int IMG_POS_LIST = -1;
		
		public ImageUrlLoad(ImageView imageView, int imgsz, String imgname, int imageindex) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			// DIP conversion multiplies by display density: 6 dp corners at density 2.0 give 12
			// px, and the 0 dp border stays 0.
			BorderSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BorderDips, getResources().getDisplayMetrics());
			CornerSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CornerDips, getResources().getDisplayMetrics());

			// 110 dp at density 1.5 becomes 165 px, the size sent with the request; IMAGE_MAX_SIZE
			// then becomes 16500.
			IMG_SIZE = dpToPx(imgsz);
			IMAGE_MAX_SIZE = 100*IMG_SIZE;
			IMG_NAME = imgname;
			IMG_POS_LIST = imageindex;
		}
		@Override
		protected Bitmap doInBackground(String... params) {
			// Built from the user ID passed to execute and the pixel size, and kept in IMG_URL for
			// cancelPotentialDownload to compare.
			IMG_URL = new API(mycontext,false).getBinaryFeedUrl("getprofileimage", params[0], Integer.toString(IMG_SIZE));

			Bitmap b = null;
			File imgFile = null;
			long downloaded = 0;
			InputStream input = null;
		    OutputStream output =  null;
		    boolean isdownloadfine = false;
		    
			// A task cancelled before it runs returns null without any network access.
			if (!isCancelled()) {
			try {
				long startTime = System.currentTimeMillis();
		    
			    imgFile = tempFile(IMG_NAME);
			    // tempFile returns null when the photo name resolves outside the temp folder, so
			    // such a name is never downloaded.
			    if (imgFile == null) return b;
			
			    long endTime;
			    float bandwidth;
			    long lenghtOfFile;
			    String contentEncoding = "";
			
				HttpGet httpRequest = new HttpGet(IMG_URL);
				HttpClient httpclient = new DefaultHttpClient();
	        	// Asks for compressed transfer; the Content-Encoding of the reply picks the
	        	// decoder below.
	        	if (!httpRequest.containsHeader("Accept-Encoding")) {
	        	   httpRequest.addHeader("Accept-Encoding", "bzip2,gzip,deflate");
	        	}
			    HttpResponse response =  httpclient.execute(httpRequest);
        		HttpEntity entity = response.getEntity();
        		// -1 when the server sends no length, which the buffer sizing below maps to 1024.
        		lenghtOfFile = entity.getContentLength();
            	endTime = System.currentTimeMillis();
                if(downloaded == lenghtOfFile && downloaded > 0) {
                	isdownloadfine = true;
                	return b;
                }
				// Recorded before the body is read; removed in onPostExecute only after the bitmap
				// is set, so a failed read leaves its entry.
				if (response.containsHeader("Last-Modified")) {
				   	Header fileTimestamp = response.getFirstHeader("Last-Modified");
				   	failedImageDownload_map.put(imageViewReference.get().toString(), fileTimestamp.getValue());
				} else {
					failedImageDownload_map.put(imageViewReference.get().toString(), "");
				}
				// bytes per second, used as the read buffer size
				bandwidth= lenghtOfFile<0 ? 1024 : (float) (lenghtOfFile/((endTime-startTime)/1000.0)) ;
				// Example: 20000 bytes after 500 ms gives a 40000-byte buffer. Zero elapsed
				// milliseconds give Infinity, or NaN for a 0-byte body, and those fall back to
				// 1024, as does any value below 1.
				if(bandwidth < 1 || Float.isNaN(bandwidth) || Float.isInfinite(bandwidth)) bandwidth =1024;
		
	    		
	        	String contentType = entity.getContentType().getValue();
				// Only png, gif, jpeg, jpg and pjpeg replies are accepted; anything else returns
				// before a file is written, with isdownloadfine still false, so nothing is
				// decoded.
				if(!contentType.equals("image/png") && !contentType.equals("image/gif") 
						&& !contentType.equals("image/jpeg") && !contentType.equals("image/jpg")
						&& !contentType.equals("image/pjpeg")) return b;
				
	        	// A missing Content-Encoding header becomes an empty string and takes the plain 8
	        	// KB buffered branch.
	        	contentEncoding = entity.getContentEncoding()==null?"":entity.getContentEncoding().getValue();
	        	// The whole body is buffered in memory before the decoder stream is opened over
	        	// it.
	        	final BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
	        	if(contentEncoding.equals("gzip")) {
	        		input = new  BufferedInputStream(new GZIPInputStream(bufHttpEntity.getContent()));
	        	} else if (contentEncoding.equals("bzip2")) {
	        		input = new BufferedInputStream(new BZip2CompressorInputStream(bufHttpEntity.getContent()));
	        	} else if (contentEncoding.equals("deflate")) {
	        		Inflater decompressor = new Inflater();
	                input = new BufferedInputStream(new InflaterInputStream(bufHttpEntity.getContent(), decompressor)); 
	        	} else {
	        		input = new BufferedInputStream(bufHttpEntity.getContent(),8192);
	        	}
	        	

	            // Nothing has been downloaded at this point, so the overwriting branch runs and
	            // replaces any earlier temp file of the same name.
	            if(downloaded != 0 && (downloaded<=lenghtOfFile))
	            	output = new FileOutputStream(imgFile, true);
	            else
	            	output = new FileOutputStream(imgFile);
	            
				// Read buffer sized from the bandwidth figure above.
				byte data[] = new byte[(int)bandwidth];
				long count1;
				while ((count1 = input.read(data)) != -1) {
					downloaded +=count1;
			    	output.write(data, 0, (int)count1);
				}
				// Set only after the whole stream is copied; any exception or OutOfMemoryError
				// leaves it false, so the finally block skips decoding.
				isdownloadfine = true;
			} catch (IOException e) {
				isdownloadfine = false;
				Log.e(TAG, "Error@ImageUrlLoad-doInBackground- IOException= "+e.toString());
			} catch (Exception ex) {
				isdownloadfine = false;
				Log.e(TAG, "Error@ImageUrlLoad-doInBackground- Exception= "+ex.toString());
			} catch (OutOfMemoryError oome) {
				isdownloadfine = false;
				Log.e(TAG, "Error@ImageUrlLoad-doInBackground-OutOfMemoryError - "+oome.toString());
			} finally {
				try {
			       	// Streams are closed before decoding so the file on disk is complete when
			       	// BitmapFactory reads it.
			       	if(output!=null) { output.flush(); output.close(); output=null; }
					if(input!=null) { input.close(); input=null; }
				} catch (IOException e) {
					Log.e(TAG, "Error@ImageUrlLoad-doInBackground-IOException - "+e.toString());
				}
				try {
			    	if(isdownloadfine) {
			      		if(imgFile.exists()) {
				      	     BitmapFactory.Options options = new BitmapFactory.Options();
				      	     // ARGB_8888 uses 4 bytes per pixel, so a 165 by 165 image takes
				      	     // 108900 bytes; running out of memory here is caught and b stays
				      	     // null.
				      	     options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				      	     b = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
				      	}
			    	}
				} catch (OutOfMemoryError oome) {
					Log.e(TAG, "Error@ImageUrlLoad-doInBackground_Image Display Process-OutOfMemoryError - "+oome.toString());
				} catch (Exception ex) {
					Log.e(TAG, "Error@ImageUrlLoad-doInBackground_Image Display Process- Exception= "+ex.toString());
				}
					}
			}				
			return b;
        }
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled task never changes the view's image, but it still hides the progress bar
			// below.
			if (isCancelled()) {
				bitmap = null;
            }
			if (imageViewReference != null) {
	            ImageView imageView = imageViewReference.get();
	            if (imageView != null) {
	            	if (imageView.getParent() != null) {
	            		if(imageView.getParent().getClass().getSimpleName().equals("FrameLayout")) {
	            			if(((FrameLayout)imageView.getParent()).findViewById(R.id.prgsbardlg) != null) {
	            				((ProgressBar)((FrameLayout)imageView.getParent()).findViewById(R.id.prgsbardlg)).setVisibility(View.GONE);
	            			}
	            		}
	            	}
            	
	            	// Only the task that the view's DownloadedDrawable still points to may set the
	            	// bitmap; a task replaced by a later download for the same view, or one whose
	            	// weak reference has been cleared, leaves the view alone.
	            	ImageUrlLoad bitmapDownloaderTask = getImageUrlLoad(imageView, IMAGE_MAX_SIZE);

	            	if (this == bitmapDownloaderTask) {
	            		if(bitmap != null) {
	            			try {
			            		imageView.setImageBitmap(bitmap);
			            		synchronized (Image_ListCollector) {
			            			// Removing the view and its map entry on success leaves
			            			// Image_ListCollector and failedImageDownload_map holding only
			            			// views whose photo did not arrive.
			            			Image_ListCollector.remove(imageView);
			            	    }
		            		
		            			synchronized (failedImageDownload_map) {
		            				failedImageDownload_map.remove(imageView.toString());
		            		    }
	            			} catch (OutOfMemoryError oome) {
	            				// On OutOfMemoryError while setting the bitmap, the progress bar
	            				// is hidden and the same bitmap is set once more through
	            				// ResetRemotUserPhoto.
	            				ResetRemotUserPhoto(imageView, bitmap);
	            				Log.e(TAG, "Error@ImageUrlLoad-onPostExecute()-OutOfMemoryError - "+oome.toString());
	            			}
	            		} 
	            	}
	            }
			}
			// Decided by list position, not by completion order: the task for the last index sets
			// ImageDownloadIncomplete from whatever is left in the list when it finishes.
			if (IMG_POS_LIST == (Image_ListCollectorSize - 1)) {
				Log.i(TAG, "onPostExecute-Run thru all image loading loop");
				if (Image_ListCollector.size() > 0) {
					ImageDownloadIncomplete = true;
				} else {
					ImageDownloadIncomplete = false;
				}
			}
	    }
	}
	
	/**
	 * Returns the task linked to the view, or null when the view is null, its drawable is not a
	 * DownloadedDrawable (for example after a bitmap was set) or the task has been collected. The
	 * size argument is not used.
	 */
	private static ImageUrlLoad getImageUrlLoad(ImageView imageView, int sz) {
    	if (imageView != null) {
           	final Drawable drawable = imageView.getDrawable();
           	if (drawable instanceof DownloadedDrawable) {
           	    final DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
           	    return downloadedDrawable.getImageUrlLoad();
           	}
    	}
		return null;
	}
	
	/**
	 * White placeholder set on the view while its download runs; it links the view to its task
	 * through a WeakReference, so the drawable does not keep the task alive.
	 */
	static class DownloadedDrawable extends ColorDrawable {
        private final WeakReference<ImageUrlLoad> bitmapDownloaderTaskReference;

        public DownloadedDrawable(ImageUrlLoad bitmapDownloaderTask) {
            super(Color.WHITE);
            bitmapDownloaderTaskReference =
                new WeakReference<ImageUrlLoad>(bitmapDownloaderTask);
        }

        public ImageUrlLoad getImageUrlLoad() {
            return bitmapDownloaderTaskReference.get();
        }
    }
	
	/**
	 * Returns the file only if its canonical path lies under the canonical parent of TEMP_FOLDER +
	 * "_". With TEMP_FOLDER "/data/tmp/", the base is "/data/tmp/", so "a.jpg" gives
	 * "/data/tmp/a.jpg" while "../x" resolves to "/data/x" and gives null; an IOException also
	 * gives null.
	 */
	private File tempFile(String name) {
		try {
			String base = new File(TEMP_FOLDER + "_").getAbsoluteFile().getParentFile().getCanonicalPath();
			// The separator is added so a sibling folder whose name starts with the same text,
			// such as "/data/tmp2", does not pass the prefix test.
			if (!base.endsWith(File.separator)) base += File.separator;
			File file = new File(TEMP_FOLDER + name).getCanonicalFile();
			return file.getPath().startsWith(base) ? file : null;
		} catch (IOException e) {
			return null;
		}
	}
	
	private int dpToPx(int dp) {
		// Multiplies by display density and rounds half up: 110 dp at density 2.75 is 302.5, which
		// becomes 303 px.
		float px = dp * getApplicationContext().getResources().getDisplayMetrics().density;
	    return Math.round(px);
	}
	
	private int pxToDp(int px) {
		DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
	    // densityDpi / 160 is the density scale, so 330 px at 480 dpi gives 330 / 3 = 110 dp.
	    int dp = Math.round(px / (displayMetrics.densityDpi / 160f));
	    return dp;
	}
	

	///////////////////////////////////////////////////////////////////////////////
	private void loadnewsimages(List<ImageView> followimglist) {
		/*
		 * - if the list has image views, start the ImageLoad chain to download them in the background
		 * - ImageLoad walks its own copy: each finished ImageUrlLoad removes its view from the list
		 */
		if(followimglist.size()>0)
			new ImageLoad(new ArrayList<ImageView>(followimglist)).execute(0);
	}
	
	/*
	 * - asynctask to add the selected users to the watch list
	 * 
	 */
	class AddUsersToWatchTask extends AsyncTask<String, Object, Void> {
		private Context myContext = null;
		private ProgressDialog dialog = null;
		/**
		 * Read from the SPOTEM_USERID preference in doInBackground; sent with the request and
		 * stored as the watcher in each WatchUsers record.
		 */
		private String loggedUSR_ID = "";

		public AddUsersToWatchTask(Context cntxt) {
			myContext = cntxt;
			dialog = new ProgressDialog(myContext);
		}
		
		@Override
		protected Void doInBackground(String... params) {
			try {
				boolean refreshWatchlist = false;
				String pipedUserIDlists = params[0];
				// Drops one trailing "|": "12|34|" becomes "12|34" before it is sent.
				int pos = pipedUserIDlists.lastIndexOf('|');
				if (pipedUserIDlists.length() - 1 == pos) {
					pipedUserIDlists = pipedUserIDlists.substring(0, pos);
				}
				loggedUSR_ID = etsshrdprf.readPreferences("SPOTEM_USERID", "");
				String result = new API(mycontext,false).executeAddUsersToWatch(loggedUSR_ID, pipedUserIDlists);

				// The reply is expected to hold "status", an optional "msg", an optional
				// "countoftrackedusers", and one key per user ID whose value is "add_towatch_done"
				// or "add_towatch_exist"; an empty reply skips all of this and the task just
				// finishes.
				if (!result.equals("")) {
					JSONObject jSonAdduserresult = new JSONObject(result);
					JSONObject jArray = new JSONObject(JSON_STR);
					if ((jArray != null) && (jSonAdduserresult != null)) {
						String status = jSonAdduserresult.getString("status");
						// OK and EX both process the per-user results, and EX also shows its
						// message afterwards; any other status shows the message and stops without
						// touching local data.
						if ((status.equals("OK")) || (status.equals("EX")))
						{
							// The selection is cleared once the server accepted the request.
							ArrayofRemoteUsers = "";
							JSONArray jsonelements = jArray.getJSONArray("datas");
							int numofusrs = jsonelements.length();
							for (int j = 0; j < numofusrs; j++) {
								JSONObject user = jsonelements.getJSONObject(j);
								// Iterates every listed user, not just the selected ones; users
								// without a key in the reply, or with a JSON null value, are
								// skipped.
								if(jSonAdduserresult.isNull(user.getString("userid"))) continue;
								// "add_towatch_done": create the local WatchedUserData with status
								// Y if it is missing, otherwise refresh it, then create the
								// WatchUsers link with flag "R" if that is missing.
								if(jSonAdduserresult.getString(user.getString("userid")).equals("add_towatch_done")) {
									WatchedUserData watchdusrdata = new WatchedUserData(user.getString("userid"));
									if(!watchdusrdata.recordExists()) {
										watchdusrdata.setTrackMobileNo(user.getString("trackedusrmobno"));
										watchdusrdata.setTrackUserStatus("Y");
										watchdusrdata.setTrackUserName(user.getString("firstname")+" "+user.getString("lastname"));
										watchdusrdata.setTrackUserNetworkCountryCode(user.getString("networkcountrycode"));
										watchdusrdata.setTrackUserDOB(user.getString("dob"));
										watchdusrdata.setTrackUserGender(user.getString("gender"));
										// The photo is copied only after a successful commit, and
										// only from the temp file ImageUrlLoad wrote, so a photo
										// that never downloaded is not stored.
										if(watchdusrdata.commit() > 0) {
											if(!user.isNull("photoname")) {
												if(!user.getString("photoname").equals("")) {
													File imgFile = tempFile(user.getString("photoname"));
											  	    if(imgFile != null && imgFile.exists())
											  	    	watchdusrdata.insertBin(user.getString("userid"), imgFile, false);
												}
											}
										}
									} else {
										// The network country code is written along with the other
										// fields but is not compared, so a change in it alone is
										// not saved.
										if (!watchdusrdata.getTrackMobileNo().equals(user.getString("trackedusrmobno")) || 
											!watchdusrdata.getTrackUserName().equals(user.getString("firstname")+" "+user.getString("lastname")) || 
											!watchdusrdata.getTrackUserDOB().equals(user.getString("dob")) || 
											!watchdusrdata.getTrackUserGender().equals(user.getString("gender"))) {
											watchdusrdata.setTrackMobileNo(user.getString("trackedusrmobno"));
											watchdusrdata.setTrackUserName(user.getString("firstname")+" "+user.getString("lastname"));
											watchdusrdata.setTrackUserNetworkCountryCode(user.getString("networkcountrycode"));
											watchdusrdata.setTrackUserDOB(user.getString("dob"));
											watchdusrdata.setTrackUserGender(user.getString("gender"));
											watchdusrdata.commit();
											refreshWatchlist = true;
										}
										// A photo is added to an existing record only when none is
										// stored yet; a stored photo is never replaced here.
										if(!watchdusrdata.isProfilePhotoExist(user.getString("userid"))) {
											if(!user.isNull("photoname")) {
												if(!user.getString("photoname").equals("")) {
													File imgFile = tempFile(user.getString("photoname"));
											  	    if(imgFile != null && imgFile.exists())
											  	    	watchdusrdata.insertBin(user.getString("userid"), imgFile, false);
												}
											}
										}
									}
									
									// The link between the tracked user and the logged-in user;
									// refreshWatchlist becomes true only when a new link is
									// committed.
									WatchUsers watch = new WatchUsers(user.getString("userid"),loggedUSR_ID); // Trackedwatchuserid
									if(!watch.recordExists()) {
										watch.setTrackedUserID(user.getString("userid"));
										watch.setWatchFlag("R");
										watch.setWatchedStatus("Y");
										watch.setWatchedBy(loggedUSR_ID);
										watch.setDataOnServer("Y");
										if(watch.commit() > 0) 
											refreshWatchlist = true;
									}
								} else if(jSonAdduserresult.getString(user.getString("userid")).equals("add_towatch_exist")) {
									WatchedUserData watchdusrdata = new WatchedUserData(user.getString("userid"));
									if(watchdusrdata.recordExists()) {
										if (!watchdusrdata.getTrackMobileNo().equals(user.getString("trackedusrmobno")) || 
												!watchdusrdata.getTrackUserName().equals(user.getString("firstname")+" "+user.getString("lastname")) || 
												!watchdusrdata.getTrackUserDOB().equals(user.getString("dob")) || 
												!watchdusrdata.getTrackUserGender().equals(user.getString("gender"))) {
											watchdusrdata.setTrackMobileNo(user.getString("trackedusrmobno"));
											watchdusrdata.setTrackUserName(user.getString("firstname")+" "+user.getString("lastname"));
											watchdusrdata.setTrackUserNetworkCountryCode(user.getString("networkcountrycode"));
											watchdusrdata.setTrackUserDOB(user.getString("dob"));
											watchdusrdata.setTrackUserGender(user.getString("gender"));
											watchdusrdata.commit();
											refreshWatchlist = true;
										}
										if(!watchdusrdata.isProfilePhotoExist(user.getString("userid"))) {
											if(!user.isNull("photoname")) {
												if(!user.getString("photoname").equals("")) {
													File imgFile = tempFile(user.getString("photoname"));
											  	    if(imgFile != null && imgFile.exists())
											  	    	watchdusrdata.insertBin(user.getString("userid"), imgFile, false);
												}
											}
										}
									} else {
										watchdusrdata.setTrackMobileNo(user.getString("trackedusrmobno"));
										watchdusrdata.setTrackUserStatus("Y");
										watchdusrdata.setTrackUserName(user.getString("firstname")+" "+user.getString("lastname"));
										watchdusrdata.setTrackUserNetworkCountryCode(user.getString("networkcountrycode"));
										watchdusrdata.setTrackUserDOB(user.getString("dob"));
										watchdusrdata.setTrackUserGender(user.getString("gender"));
										if(watchdusrdata.commit() > 0) {
											if(!user.isNull("photoname")) {
												if(!user.getString("photoname").equals("")) {
													File imgFile = tempFile(user.getString("photoname"));
											  	    if(imgFile != null && imgFile.exists())
											  	    	watchdusrdata.insertBin(user.getString("userid"), imgFile, false);
												}
											}
										}
				
										WatchUsers watch = new WatchUsers(user.getString("userid"),loggedUSR_ID); // Trackedwatchuserid
										if(!watch.recordExists()) {
											watch.setTrackedUserID(user.getString("userid"));
											watch.setWatchFlag("R");
											watch.setWatchedStatus("Y");
											watch.setWatchedBy(loggedUSR_ID);
											watch.setDataOnServer("Y");
											if(watch.commit() > 0) 
												refreshWatchlist = true;
										}
									}
								}
							} // loop
							
							// Shown after the loop, so local data is still updated when the status
							// is EX.
							if(status.equals("EX")) {
								publishProgress("showerr", jSonAdduserresult.getString("msg"));
							}
							
							// When anything changed locally, the tracked-user count from the reply
							// is saved on the logged-in user's Users record, if both exist, and
							// the UI thread is told to set RESULT_OK.
							if(refreshWatchlist) {
								if(!jSonAdduserresult.isNull("countoftrackedusers")) {
									Users usrupd = new Users(loggedUSR_ID);
									if(usrupd.recordExists()) {
										usrupd.setCountOfTrackedUsers(jSonAdduserresult.getInt("countoftrackedusers"));
										usrupd.commit();
									}
								}
								publishProgress("refreshWatchlist","");
							}
						} else {
							publishProgress("showerr", jSonAdduserresult.getString("msg"));
							return null;
						}
					}
				}
			} catch (JSONException jsonEx) {
				Log.e(TAG, "Error@AddUsersToWatchTask- JSONException parsing data " + jsonEx.toString());
			} catch (Exception ex) {
				Log.e(TAG, "Error@AddUsersToWatchTask- Exception: "+ ex.toString());
			} 
			return null;
		}
		@Override
		protected void onPreExecute() {
			if (dialog != null) {
				// Indeterminate and cancelable; no cancel listener is set here, so dismissing the
				// dialog does not stop the task.
				dialog.setMessage(Html.fromHtml("<font color=white>Adding users to watch list...</font>"));
				dialog.setIndeterminate(true);
				dialog.setCancelable(true);
				dialog.show();
			}
		}

		@Override
		public void onProgressUpdate(Object... result) {
			super.onProgressUpdate(result);
			String tag = (String)result[0];
			// Runs on the UI thread, so toasts and setResult happen there.
			if(tag.equals("showerr")) {
				  String errmsg = (String)result[1];
				  Toast.makeText(myContext, errmsg, Toast.LENGTH_LONG).show();
			} else if(tag.equals("refreshWatchlist")) {
				  Intent resultIntent = new  Intent();
			      // Lets the calling activity know the watch list changed; without this call the
			      // activity keeps its default cancelled result.
			      setResult(Activity.RESULT_OK, resultIntent);
			}
			if (dialog != null) dialog.setMessage("adding users...");
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (dialog != null) dialog.dismiss(); 
			// The screen always closes once the task ends, whether it succeeded, reported an error
			// or threw.
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The ad view follows the activity lifecycle: resumed after super.onResume, and paused and
		// destroyed before the matching super calls below.
		mAdView.resume();
    }

    @Override
    protected void onPause() {
		mAdView.pause();
		super.onPause();
    }

    @Override
    protected void onDestroy() {
		mAdView.destroy();
		super.onDestroy();
	}
}
