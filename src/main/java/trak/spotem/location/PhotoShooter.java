/*
 * Lets the user shoot or pick a photo, or view an existing one, and hands the outcome back to the
 * calling activity through setResult. onCreate reads the launch extras and either shows the
 * capture options or loads an image for viewing. The buttons route to camera or gallery intents,
 * to deletion or to saving. onActivityResult finds or copies the chosen file, shrinks it and
 * redraws it over the same path, previews it, and stores that path as the save button's tag.
 * SaveImage reads the tag back, and it and the delete confirmation each end the activity with a
 * result intent.
 */
package trak.spotem.location;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;

import trak.spotem.location.utils.Configuration;
import trak.spotem.location.utils.ImageUtils;
import trak.spotem.location.utils.SPOTShPreferences;

public class PhotoShooter extends Activity {
         
    private static final String TAG = "PhotoShooter";

    private String CURR_LOGGED_USER="";
    
    private boolean IS_IMG_VIEW = false;

    /**
     * Concatenated directly with names like "img_<millis>.png" with no separator added, so the
     * stored folder path has to end with one.
     */
    private String TEMP_FOLDER = "";

    private String FILE_PATH = "";

    private String FILE_SOURCE = "";

    private String NEWS_DATA_ID="";

    private String SENT_FROM_ACTIVITY = "";

    private SPOTShPreferences etsshrdprf = null;
 
    private boolean usefrontcamera = false;
    private Context mycontext;
    private ImageView mImageView;
    private Uri mImageCaptureUri;
    private static final int PICK_FROM_CAMERA = 1;
    private static final int PICK_FROM_FILE = 2;

    private RelativeLayout RellytPhotoCaptureoption;
    /**
     * onCreate multiplies these pairs into the static limits: 600 × 400 = 240,000 pixels and 120 ×
     * 120 = 14,400 pixels.
     */
    private static final int Wmax_pixels_limit_in_px = 600;
    private static final int Hmax_pixels_limit_in_px = 400;
    private static final int Wmin_pixels_limit_in_px = 120;
    private static final int Hmin_pixels_limit_in_px = 120;
 
    /**
     * Evaluated once when the class loads, before any onCreate, so setHasAlpha can check a cached
     * answer instead of scanning methods on every decode.
     */
    private static final boolean SETHASALPHA_EXISTS = setHasAlphaExists(); 
    private static int max_pixels_limit = 0;
    private static int min_pixels_limit = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photoshooter);
        mycontext = this;
        etsshrdprf = new SPOTShPreferences(mycontext);

        Bundle b = getIntent().getExtras();
        TEMP_FOLDER = MyApplication.getTemporaryStorage();

        
        // Static fields recomputed on each onCreate; decodeBitmapFromFile reads them later from
        // onActivityResult.
        max_pixels_limit = Wmax_pixels_limit_in_px * Hmax_pixels_limit_in_px;
        min_pixels_limit = Wmin_pixels_limit_in_px * Hmin_pixels_limit_in_px;
        
        if (b.containsKey("CURR_LOGGED_USER")) {
            CURR_LOGGED_USER = b.getString("CURR_LOGGED_USER");
        }
        if (b.containsKey("FILE_SOURCE")) {
            FILE_SOURCE = b.getString("FILE_SOURCE");
        }
        if (b.containsKey("NEWS_DATA_ID")) {
            NEWS_DATA_ID = b.getString("NEWS_DATA_ID");
        }
        if (b.containsKey("IS_IMG_VIEW")) {
            IS_IMG_VIEW = b.getBoolean("IS_IMG_VIEW");
        }
        // FILE_PATH is taken only in view mode, which is why IS_IMG_VIEW has to be read before
        // this check.
        if (b.containsKey("FILE_PATH")) {
            if(IS_IMG_VIEW){
                FILE_PATH = b.getString("FILE_PATH");
            }
        }
        if (b.containsKey("SENT_FROM_ACTIVITY")) {
            SENT_FROM_ACTIVITY = b.getString("SENT_FROM_ACTIVITY");
        }
        

       ((Button) findViewById(R.id.btnCancel)).setOnClickListener(btnClickListener);
        
       ((Button) findViewById(R.id.btnSaveImage)).setOnClickListener(btnClickListener);
       ((Button) findViewById(R.id.btnSaveImage)).setVisibility(View.GONE);
       ((Button) findViewById(R.id.btnFromCamera)).setOnClickListener(btnClickListener);
       ((Button) findViewById(R.id.btnFromSDCard)).setOnClickListener(btnClickListener);
      
       ((ImageView) findViewById(R.id.btnDeleteNewsItem)).setOnClickListener(btnClickListener);
       ((ImageView) findViewById(R.id.btnDeleteNewsItem)).setVisibility(View.GONE);


        mImageView = (ImageView) findViewById(R.id.iv_pic);

        RellytPhotoCaptureoption = (RelativeLayout) findViewById(R.id.rellyt_photocaptureoption);

        // With no stored preference the default "B" applies, so only an explicit "F" turns on the
        // front-camera extra.
        usefrontcamera = (etsshrdprf.readPreferences("SPOTEM_CAMERAWHICHSIDE", "B").equals("F"));
        if(IS_IMG_VIEW){
            RellytPhotoCaptureoption.setVisibility(View.GONE); 

            // "sdcard" loads FILE_PATH at once and "database" fills it through the task first; any
            // other source leaves the capture options hidden and no image loaded.
            if(FILE_SOURCE.equals("sdcard")) {
                LoadImageView(); 
             } else if(FILE_SOURCE.equals("database")) {
                   
                    new makeSDFileFromDBTask(mycontext,NEWS_DATA_ID).execute();
               
            }

        } else {
          RellytPhotoCaptureoption.setVisibility(View.VISIBLE);         
       }
    }
    
    
    /**
     * Shows a progress dialog in onPreExecute, turns the first published progress string into
     * FILE_PATH, and in onPostExecute dismisses the dialog, hides the capture options and loads
     * whatever FILE_PATH then holds.
     */
    class makeSDFileFromDBTask extends AsyncTask<Void, String, Void> {

        private Context myContext = null;
        private String newsDataID = "";
        private ProgressDialog dialog = null;

        public makeSDFileFromDBTask(Context cntxt,String newsDataid) {
            this.myContext = cntxt;
            this.newsDataID = newsDataid;
            dialog = new ProgressDialog(myContext);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        protected void onPreExecute() {

            if (dialog != null) {
                dialog.setMessage(Html.fromHtml("<font color=white>retriving image file from db...</font>"));
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                dialog.show();
            }
        }

        @Override
        public void onProgressUpdate(String... result) {
            super.onProgressUpdate(result);

            // Only the first value of each progress batch is used, and it replaces FILE_PATH, so
            // the last one published before onPostExecute is the file that gets loaded.
            setSourceFile(result[0]);
        }

        protected void onPostExecute(final Void result) {

            if (dialog != null) {
                dialog.dismiss();
            }

            RellytPhotoCaptureoption.setVisibility(View.GONE);
            LoadImageView();
        }
    }

    
    // Sets the path of the image file to display.
    private void setSourceFile(String sfile) {
        FILE_PATH = sfile;
    }
 /**
  * Shows the file in FILE_PATH: sets the header title from the file name, reveals the delete
  * button in view mode and decodes the file at full size.
  */
 private void LoadImageView(){
     File file = new File(FILE_PATH);
     String filename = file.getName();
     String custTitle = filename;
     // The title drops everything up to the first underscore, e.g. "img_123.png" becomes
     // "123.png"; names without "_" are shown as they are.
     if(filename.contains("_")){
         custTitle = custTitle.substring(custTitle.indexOf("_")+1);
     }
     ((TextView) findViewById(R.id.lblhdrtitle)).setText(custTitle);
     if(IS_IMG_VIEW){
         ((ImageView) findViewById(R.id.btnDeleteNewsItem)).setVisibility(View.VISIBLE);
     }
      
      Bitmap bitmap = null;
      try {
         // Decoded without subsampling; on an exception or out-of-memory error the bitmap stays
         // null and the view and capture options are left untouched.
         bitmap = BitmapFactory.decodeFile(FILE_PATH);

         }
         catch(Exception ec){
            Log.i(TAG, "Error@onActivityResult- Exception-" + ec.toString());
            
          } catch (OutOfMemoryError ec) {
              Log.i(TAG, "Error@onActivityResult- OutOfMemoryError - " + ec.toString());
          } 
         
         if(bitmap != null){
            RellytPhotoCaptureoption.setVisibility(View.GONE);
            mImageView.setImageBitmap(bitmap);
          }                    
     }

    
 /**
  * Asks for confirmation and, only on yes, finishes with RESULT_OK and ITEM_DELETE so the caller
  * can carry out the removal.
  */
 private void deleteNewsItem(){
    
     Configuration CONFG = new Configuration();
     CONFG.showConfirm(mycontext, "File will be permanently deleted. Do you want to continue?", new Configuration.ReadyListener(){
         @Override
         public void ready(boolean fine) {
           if(fine) {
                 
               Intent resultIntent = new Intent();
                  
               resultIntent.putExtra("ITEM_DELETE", true);
               resultIntent.putExtra("FILE_SOURCE", FILE_SOURCE);
               resultIntent.putExtra("NEWS_DATA_ID", NEWS_DATA_ID);
               // For a database item the path is sent empty, so the caller identifies it by
               // NEWS_DATA_ID alone.
               resultIntent.putExtra("FILE_PATH", FILE_SOURCE.equals("database")?"":FILE_PATH);
               setResult(RESULT_OK, resultIntent);
               finish();
               
           }
            
         }});
         
 }
    
    /**
     * Dispatches by view id; cancel and save both free the preview bitmap before finishing.
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
                switch (v.getId()) {
                case R.id.btnCancel:
                    clearViews(findViewById(R.id.iv_pic));
                    finish();

                    break;


                case R.id.btnSaveImage:
                    SaveImage(v.getTag().toString());
                    break;
                case R.id.btnFromSDCard:
                    ShowPhotoCaptureOption(2);
                    break;
                case R.id.btnFromCamera:
                  
                    ShowPhotoCaptureOption(1);//take photo
                    break;
                case R.id.btnDeleteNewsItem:
                    deleteNewsItem();
                    break;
            }
        }


    };

    protected void ShowPhotoCaptureOption(int item) {
        if (item == 1) {
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            // A new name is made from the current time in milliseconds, and the camera is told to
            // write there through EXTRA_OUTPUT; onActivityResult later reads the path back from
            // mImageCaptureUri.
            File file=new File(TEMP_FOLDER + "img_"+Long.toString(Calendar.getInstance().getTimeInMillis())+ ".png");
          
            mImageCaptureUri =  Uri.fromFile(file);
             

            try {

                if(usefrontcamera){
                    // The extra is added only when the stored preference is "F".
                    intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
                }
                intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                intent.putExtra("return-data", true);
                startActivityForResult(intent, PICK_FROM_CAMERA);  
            } catch (Exception e) {

                e.printStackTrace();
            }
        } else if (item == 2) {

            Intent intent = new Intent();

            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
           startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_FILE);
        }
    }
    
    /**
     * imgFilename is the path stored in the save button's tag; e.g. "/t/img_5.png" returns folder
     * "/t" and path "/t/img_5.png".
     */
    protected void SaveImage(String imgFilename) {
        Intent resultIntent = new Intent();
        
        String filepath=imgFilename;
        String folderpath = (new File(imgFilename)).getParentFile().getAbsolutePath();

        resultIntent.putExtra("imgPIC_FLDR",folderpath);
        resultIntent.putExtra("imgPIC_PATH",filepath); 
        resultIntent.putExtra("imgPIC_DONE", true);
        
        setResult(RESULT_OK, resultIntent);
        clearViews(findViewById(R.id.iv_pic));
        finish(); 
    }  

    /**
     * Any result other than RESULT_OK, including a cancelled camera or picker, leaves the screen
     * as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         
        if (resultCode != RESULT_OK)
          return; 

      String path = "";
      Bitmap bMapScaled = null;
      try { 
          
        if (requestCode == PICK_FROM_FILE) {
                mImageCaptureUri = data.getData();
                path = getRealPathFromURI(mImageCaptureUri); // from Gallery
                // getRealPathFromURI returns null when the query gives no cursor, no data column or
                // no row, and the raw Uri path is used instead.
                if (path == null) {
                    path = mImageCaptureUri.getPath();
                } // from File Manager
                
                if (path != null) {
                    // The picked file is copied into the temp folder first, so the scaled image
                    // written back to path later overwrites the copy and not the user's original.
                    File f = new File(TEMP_FOLDER + "img_"+Long.toString(Calendar.getInstance().getTimeInMillis())+ ".png");
                    
                    if(!f.exists()) {
                        f.createNewFile();
                        Configuration.copyFile(new File(path), f);
                    }
                   path = f.getAbsolutePath();
                }
        } else {
            // For the camera the path is the file named in EXTRA_OUTPUT when the capture was
            // started.
            path = mImageCaptureUri.getPath();
        } 
      }catch (Exception e) {
            // Clearing path skips all processing below, so the save button stays hidden after a
            // failed pick.
            path = "";
            Log.i(TAG, "Error@onActivityResult- Exception-" + e.toString());
         } catch (OutOfMemoryError e) {
             path = "";
             Log.i(TAG, "Error@onActivityResult- OutOfMemoryError - " + e.toString());
         }
         
         
       if (!path.equals("")) {
           boolean scaledprocess = true;
           int CornerSizePx = 5;
           int BorderSizePx = 0;
           String fextension = "";
           
           Bitmap newbitmap = null;
           
           try {
               
               // Callers from RegisterActivity get a square crop of 150 dp per side, e.g. 300 px
               // at density 2.0, with 5 px rounded corners and no border, always written back as
               // PNG.
               if(SENT_FROM_ACTIVITY.equals("RegisterActivity")){
                   int newImgSize =  150;
                   int newImgWidthSize =  dpToPx(newImgSize);
                   
                   newbitmap = ImageUtils.createScaledBitmap(BitmapFactory.decodeStream(new FileInputStream(path)), newImgWidthSize, newImgWidthSize, ImageUtils.ScalingLogic.CROP, BorderSizePx, CornerSizePx);
                   if(newbitmap != null) {   
                        fextension = "";
                        if (path.contains(".")) {
                            fextension = path.substring(path.indexOf(".") + 1).toLowerCase();
                        } 
                        FileOutputStream fOut = new FileOutputStream(new File(path));
                        newbitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                        fOut.flush();
                        fOut.close();
                         
                   } 
               } else {
                   // In this branch the limit comes to max_pixels_limit, 240,000 pixels.
                   int allowed_pixels_limit = SENT_FROM_ACTIVITY.equals("RegisterActivity")? min_pixels_limit : max_pixels_limit;     
               
                   bMapScaled = decodeBitmapFromFile(path, allowed_pixels_limit);
                   Log.i(TAG, "after decodeBitmapFromFile bMapScaled=" + bMapScaled + ", allowed_pixels_limit=" + allowed_pixels_limit);

                   if (bMapScaled != null) {

                    fextension = "";
                       if (path.contains(".")) {
                           // The extension starts after the first dot in the whole path, e.g.
                           // "/t/img_5.png" gives "png"; it picks JPEG or PNG output below.
                           fextension = path.substring(path.indexOf(".") + 1).toLowerCase();
                       } 
             
                     // CLAMP tiling with a frame equal to the bitmap size means the shader paints
                     // the image one-to-one inside the rounded rectangle.
                     BitmapShader mBitmapShader =  new BitmapShader(bMapScaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                      
                     Paint mPaint = new Paint();             
                     mPaint.setAntiAlias(true);
                     mPaint.setShader(mBitmapShader);
                      
                     // The fresh ARGB_8888 bitmap starts transparent, so only the rounded
                     // rectangle receives pixels and the four 5 px corners stay empty.
                     newbitmap = Bitmap.createBitmap(bMapScaled.getWidth(), bMapScaled.getHeight(), Bitmap.Config.ARGB_8888);

                     Canvas canvas = new Canvas(newbitmap);
                     RectF frame = new RectF(BorderSizePx, BorderSizePx, bMapScaled.getWidth()-BorderSizePx,bMapScaled.getHeight()-BorderSizePx);
                        
                     mPaint.setColor(Color.BLACK);
                        
                     canvas.drawRoundRect(frame, CornerSizePx, CornerSizePx, mPaint);         
                     FileOutputStream fOut = new FileOutputStream(new File(path));
                        
                     if (fextension.equals("jpg") || fextension.equals("jpeg")){
                            newbitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                     }else {
                            newbitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                     } 
         
                  
                   
                     fOut.flush();
                     fOut.close();
                     } //end of bMapScaled != null                 
               }
                
         } catch (FileNotFoundException e) {
               // Any failure while decoding or writing marks the process failed, so the preview
               // falls back to the unrounded bitmap when one exists.
               scaledprocess = false;
               Log.e(TAG, "Error@onActivityResult()-FileNotFoundException - " + e.toString());
         } catch (IOException e) {
               scaledprocess = false;
               Log.e(TAG, "Error@onActivityResult()-IOException - " + e.toString());
         } catch (OutOfMemoryError e) {
               scaledprocess = false;
               Log.e(TAG, "Error@onActivityResult()-OutOfMemoryError - " + e.toString());
         }

       RellytPhotoCaptureoption.setVisibility(View.GONE);
       
       // On success newbitmap is shown; if decoding returned null it is null as well and the view
       // is cleared. The source bitmap is recycled only after drawing, since the canvas no longer
       // needs it.
       if (scaledprocess) { //show the saved image
         
          mImageView.setImageBitmap(newbitmap);
          if(bMapScaled != null && !bMapScaled.isRecycled()){
              bMapScaled.recycle();
              System.gc();
          }
       } else
          if (bMapScaled != null){
           mImageView.setImageBitmap(bMapScaled);
          }
        
         
       ((Button) findViewById(R.id.btnSaveImage)).setVisibility(View.VISIBLE);
       ((Button) findViewById(R.id.btnSaveImage)).setTag(path);    
       }
       
    }
 
    /**
      * Decodes the file into a Bitmap whose pixel count is limited by
      * subsampling.
      * 
      * @param pathToImage
      * @param pixels_limit
      * @return bitmap
     */ 
    public Bitmap decodeBitmapFromFile(String pathToImage, int pixels_limit) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inDither = false;
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // This first pass reads only outWidth and outHeight, without allocating pixels, to
            // size the real decode.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(pathToImage), null, opt);
            // Worked example: a 2400 × 1600 image has 3,840,000 pixels; against 240,000 the loop
            // stops at scale 4, since 3,840,000 / 16 is not greater than the limit.
            int scale = 1;
          
             // increase the sample size until the image fits within pixels_limit
             while ((opt.outWidth * opt.outHeight) * (1 / Math.pow(scale, 2)) > pixels_limit) {
                    scale++;
            }
            
            if (scale > 1) {
              
                // The scale is stepped back by one, so the example above decodes with inSampleSize
                // 3.
                scale--;
                opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = false;
                opt.inDither = false;
                opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                
                opt.inSampleSize = scale;
                bitmap = BitmapFactory.decodeStream(new FileInputStream(pathToImage), null, opt);

            } else {
                // When the image already fits, e.g. 500 × 400 = 200,000 pixels, it is decoded at
                // full size with default options.
                bitmap = BitmapFactory.decodeStream(new FileInputStream(pathToImage));
            }
            
            if (bitmap == null) {
                Log.e(TAG, "unable to decode bitmap");
                return null;
            }

            Log.i(TAG, "source file - bitmap.getWidth(): " + bitmap.getWidth() + ", bitmap.getHeight():"
                    + bitmap.getHeight());
        
            // Requests alpha on the decoded bitmap, going through the reflection helper below.
            setHasAlpha(bitmap, true);

              
        } catch (FileNotFoundException e) {
            Log.i(TAG, "Erro@decodeBitmapFromFile: FileNotFoundException-" + e.toString());
        }catch (Exception e) {
            Log.i(TAG, "Erro@decodeBitmapFromFile: Exception-" + e.toString());
        }
          
        return bitmap;
    }

    
    /** Finds if the method setHasAlpha exists in the Bitmap class.
     * Return SETHASALPHA_EXISTS
     */
    private static boolean setHasAlphaExists() {
        // Scans Bitmap's public methods for any name containing "setHasAlpha" and stops at the
        // first match.
        boolean a = false;
        Method[] methods = Bitmap.class.getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().contains("setHasAlpha")) {
                a = true;
                Log.i(TAG, "method setHasAlpha was found");
                return a;
            }
        }
        Log.i(TAG, "couldn't find method setHasAlpha");
        return a;
    }
    
    
    /** Calls bitmap.setHasAlpha(true) through reflection, only if the method
     *  exists and SDK_INT is greater than 11.
     *  PARAMETER - bitmap
     */
    private static void setHasAlpha(Bitmap bitmap,boolean value) {
       
    	// Nothing is changed when the bitmap's alpha flag already equals the requested value.
    	if (bitmap.hasAlpha() == value) { 
            Log.i(TAG, "bitmap.hasAlpha() == value -> do nothing");
        } else {
            // Returns without a call when the method was not found at class load or when SDK_INT
            // is 11 or lower.
            if (!SETHASALPHA_EXISTS || Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
                return;
            }
            Boolean g = null;
            Method getsetHasAlpha = null;
            try {
                getsetHasAlpha = Bitmap.class.getMethod("setHasAlpha", boolean.class);
            } catch (NoSuchMethodException e) {
            }
             
            if (getsetHasAlpha != null) {
                try {
                    // Passes true regardless of value; reflection errors are swallowed, so the
                    // bitmap may keep its old alpha flag.
                    g = (Boolean) getsetHasAlpha.invoke(bitmap, true);
                    Log.i(TAG, "Called setHasAlpha method: g=" + g);
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }
            }  
        }
     }

    /**
     * Converts density-independent pixels to pixels with rounding, e.g. 150 dp at density 1.5
     * gives 225 px.
     */
    private int dpToPx(int dp) {
        float density = getApplicationContext().getResources().getDisplayMetrics().density;
        return Math.round((float) dp * density);
    }

  
    public String getRealPathFromURI(Uri contentUri) {
        String path = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        // Asks the content provider for the file-path column of the picked item; file-manager URIs
        // may yield no such row.
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // Only the first row is read; with no data column or no row the path stays null. The
            // cursor comes from managedQuery, so the activity manages it and it is not closed here.
            if (column_index >= 0 && cursor.moveToFirst())
                path = cursor.getString(column_index);
        }
        return path;
    } 

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy()");
        // Releases the preview bitmap again on destroy; recycled bitmaps are skipped, so a second
        // pass after cancel or save does no harm.
        clearViews(findViewById(R.id.iv_pic));
    }

    private void clearViews(View view) {
        unbindDrawables(view);
        System.gc();
    }

    /**
     * Walks the view tree depth-first, detaching drawable callbacks and recycling bitmaps held by
     * image views.
     */
    private void unbindDrawables(View view) {

        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView) {
            if (((ImageView) view).getDrawable() != null) {
                // Recycles only a live bitmap inside a BitmapDrawable; other drawables are just
                // detached.
                if ((((ImageView) view).getDrawable() instanceof BitmapDrawable) &&
                        (((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap() != null) &&
                        (!((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().isRecycled())) {
                    Log.i(TAG, "recycle bitmap");
                    ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().recycle();
                }
                Log.i(TAG, "setDrawableCallback(null)");
                ((ImageView) view).getDrawable().setCallback(null);
            }
            Log.i(TAG, "setImageBitmap(null), setBackgroundDrawable(null)");
            ((ImageView) view).setImageBitmap(null); 
            ((ImageView) view).setBackgroundResource(0);
        }
        // Children are visited recursively, so calling this on a layout root clears every image
        // view under it.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
           
        }
    }
    
}
