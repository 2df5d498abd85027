/*
 * Shows the finished result from EditorActivity: an animated GifImage background, looping text
 * layers and the static finishBitmap, with buttons to save, share, rate and start over, plus an ad
 * banner. Saving builds frames on the UI thread by stepping the background and text layers one
 * frame at a time and drawing the root layout into bitmaps. It then encodes those frames into a
 * GIF in the public Pictures folder on a background thread. State comes from EditorActivity
 * statics (options, finishBitmap, noGifs, durationGif, resIDmain) and from MainActivity's counter
 * and countTop. The clickOnSaveOrShare flag allows one pending save at a time, and the ad
 * manager's callbacks manage the banner and close the screen after the back-press interstitial.
 */
package com.zallalin.aplication.template;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.zallalin.aplication.template.Helpers.GifImage;
import com.zallalin.aplication.template.Helpers.TextOptions;
import com.zallalin.aplication.template.Helpers.share.ShareManager;
import com.zallalin.aplication.template.Manager.WebelinxAdManager;
import com.waynejo.androidndkgif.GifEncoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class FinishActivity extends AppCompatActivity implements View.OnClickListener, WebelinxAdManager.AdManagerListener, ShareManager.IShareTaskStatus {

    /**
     * Every one of these buttons is routed through onClick by its view id.
     */
    ImageView back, start, save, fb , insta, twi, more, rate;
    ImageView image;
    ProgressBar pb;
    /**
     * Set by getMetrics as the display's long or short side, depending on orientation, then
     * trimmed to a 16:9 area.
     */
    public int displayWidth;
    public int displayHeight;
    RelativeLayout root;
    File imageForShare;

    RelativeLayout gifLay, gifTextLay, progress;

    RelativeLayout BannerHolder;

    /**
     * The "Start" preferences. ratedSP is the key set to true once the user agrees to rate.
     */
    SharedPreferences sp_start;
    SharedPreferences.Editor editor;
    private String ratedSP = "RATED_SP";
    /**
     * Counts save and share taps in MainActivity.counter. With countTop 40, taps increment counter
     * up to 40, and the next tap shows the rate dialog instead of incrementing.
     */
    public void checkCount(){
        if( MainActivity.counter >= MainActivity.countTop ){
            showRateDialog();
        }
        else{
            MainActivity.counter ++;
        }
    }

    private void showRateDialog(){
        // Restarts the count so the dialog waits for another countTop taps.
        MainActivity.counter = 0;
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_rate);
        TextView text = dialog.findViewById(R.id.dialog_text);
        text.setText(getString(R.string.rate_dialog_text));
        Button dialogButtonYes = dialog.findViewById(R.id.dialog_button_yes);
        dialogButtonYes.setBackgroundResource(R.drawable.btn_empty);
        dialogButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putBoolean(ratedSP,true);
                editor.apply();
                // nextInt(6) yields 0 to 5, so the next threshold is between 40 and 45.
                MainActivity.countTop = new Random().nextInt(6) + 40;
                Uri uri = Uri.parse(getString(R.string.link_to_app));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Opens the store link only when some activity can handle it; otherwise the dialog
                // stays open and a toast is shown.
                if(getPackageManager().queryIntentActivities(intent, 0).size() > 0){
                    dialog.dismiss();
                    startActivityForResult(intent, 1234);
                }
                else{
                    Toast.makeText(getApplicationContext(),"Rate not available.",Toast.LENGTH_SHORT).show();
                }
            }
        });
        Button dialogButtonNo = dialog.findViewById(R.id.dialog_button_no);
        dialogButtonNo.setBackgroundResource(R.drawable.btn_empty);
        dialogButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Example in portrait at 1080x1920: width 1080, height 1920, 16:9 height 1080*9/16 = 607, so
     * height becomes 607. In landscape at 1920x1080 the 16:9 height is 1080, which is not
     * exceeded, so width is recomputed as 1080*16/9 = 1920.
     */
    private void getMetrics(Resources resources) {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        displayWidth = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                Math.max(metrics.widthPixels, metrics.heightPixels): Math.min(metrics.widthPixels, metrics.heightPixels);
        displayHeight = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                Math.min(metrics.widthPixels, metrics.heightPixels) :  Math.max(metrics.widthPixels, metrics.heightPixels);
        // clamp to a 16:9 area
        int realScreenHeight = (int) (displayWidth * 9f / 16f);
        if(displayHeight > realScreenHeight){
            displayHeight = realScreenHeight;
        }else{
            displayWidth = (int) (displayHeight * (16 / 9f));
        }
    }

    GifImage gif;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish);

        // Applying the fresh editor commits nothing. It only gives the rate dialog's Yes handler
        // an editor to use.
        sp_start = getSharedPreferences("Start", Context.MODE_PRIVATE);
        editor = sp_start.edit();
        editor.apply();

        init();
        // Must follow init, because the share bitmap is read from the image view that init fills
        // with finishBitmap.
        ShareManager.getInstance().initShareManager(this, getBitmapForShare(), getString(R.string.link), getString(R.string.message), getString(R.string.title));

        // Creates the ad manager if none exists, then registers this screen for its callbacks.
        if(WebelinxAdManager.getInstance() == null) {
            new WebelinxAdManager(getApplicationContext(), false);
        }
        if(WebelinxAdManager.getInstance() != null) {
            WebelinxAdManager.getInstance().setAdManagerListener(this);
        }
        initBannerAM();
    }

    /**
     * Binds the buttons, rebuilds the animated preview from EditorActivity state, and shows
     * finishBitmap in the image view.
     */
    private void init() {
        root = findViewById(R.id.rootFinish);
        BannerHolder = findViewById(R.id.banner);

        progress = findViewById(R.id.progressLayout);
        progress.setVisibility(View.GONE);
        pb = findViewById(R.id.progressBar);

        back = findViewById(R.id.backFinish);
        back.setOnClickListener(this);

        start = findViewById(R.id.newFinish);
        start.setOnClickListener(this);

        save = findViewById(R.id.save);
        save.setOnClickListener(this);

        fb = findViewById(R.id.fb);
        fb.setOnClickListener(this);

        insta = findViewById(R.id.insta);
        insta.setOnClickListener(this);

        twi = findViewById(R.id.twi);
        twi.setOnClickListener(this);

        more = findViewById(R.id.more);
        more.setOnClickListener(this);

        rate = findViewById(R.id.rate);
        rate.setOnClickListener(this);

        gifLay = findViewById(R.id.GifFinish);
        gifTextLay = findViewById(R.id.textGifLayoutFinish);

        image = findViewById(R.id.imageFinish);

        getMetrics(getResources());


        // Background animation chosen by EditorActivity.resIDmain, added to gifLay below.
        gif = new GifImage(this, "rage_"+EditorActivity.resIDmain, 0, this);

        // Each text layer view from EditorActivity.options is moved into gifTextLay with touch and
        // focus disabled. Its bitmaps are replayed as a looping animation.
        for(int i = 0; i < EditorActivity.options.size(); i++){

            ImageView iv = EditorActivity.options.get(i).second.getIv();
            iv.setOnTouchListener(null);
            TextOptions to = EditorActivity.options.get(i).second.getTo();
            AnimationDrawable anim = new AnimationDrawable();
            for(int j = 0; j < to.bits.size(); j++){
                // Each text frame lasts durationGif - 2 milliseconds.
                anim.addFrame(new BitmapDrawable(to.bits.get(j)), EditorActivity.durationGif - 2);
            }
            anim.setOneShot(false);

            iv.setImageDrawable(anim);
            anim.start();

            iv.setClickable(false);
            iv.setFocusable(false);
            iv.setFocusableInTouchMode(false);

            gifTextLay.addView(iv);
        }

        gifLay.addView(gif);
        gif.setClickable(false);
        gif.setFocusable(false);
        gif.setFocusableInTouchMode(false);


        gif.invalidate();

        image.setImageBitmap(EditorActivity.finishBitmap);

        root.invalidate();

    }

    /**
     * Steps i from 0 to noGifs inclusive. The background is switched to frame i, and each text
     * layer shows its bitmap 0 on even steps and bitmap 1 on odd steps. The root is snapshotted on
     * every step except the last. With noGifs 4, steps 0 to 3 yield 4 frames with text 0,1,0,1.
     * Each text layer needs at least two bitmaps, and this must run on the UI thread because it
     * changes views.
     */
    private ArrayList<Bitmap> makeBitmaps(){
        ArrayList<Bitmap> bits = new ArrayList<>();
        for( int i = 0; i <= EditorActivity.noGifs; i++){
            gif.switchBit(i);
            for(int j = 0; j < gifTextLay.getChildCount(); j++){
                if(i % 2 == 0){
                    ((ImageView)gifTextLay.getChildAt(j)).setImageDrawable(null);
                    ((ImageView)gifTextLay.getChildAt(j)).setImageBitmap(EditorActivity.options.get(j).second.getTo().bits.get(0));

                }
                else{
                    ((ImageView)gifTextLay.getChildAt(j)).setImageDrawable(null);
                    ((ImageView)gifTextLay.getChildAt(j)).setImageBitmap(EditorActivity.options.get(j).second.getTo().bits.get(1));
                }
            }
            if(i != EditorActivity.noGifs) {
                // The root must already have a nonzero size, since loadBitmapFromView returns null
                // otherwise.
                bits.add(Bitmap.createBitmap(loadBitmapFromView(root)));
            }
        }


        // restore the animated text layers
        for(int j = 0; j < gifTextLay.getChildCount(); j++){
            // Puts each text layer back on a multi-frame animation after the static frames used
            // for capture.
            AnimationDrawable anim = new AnimationDrawable();
            for(int ii = 0; ii < EditorActivity.options.get(j).second.getTo().bits.size(); ii++) {
                anim.addFrame(new BitmapDrawable(EditorActivity.options.get(j).second.getTo().bits.get(ii)), EditorActivity.durationGif - 2);
            }
            ((ImageView)gifTextLay.getChildAt(j)).setImageDrawable(anim);

        }
        return bits;
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of its current size. Returns null when the width
     * or height is 0.
     */
    public Bitmap loadBitmapFromView(View v) {
        Bitmap b = null;

        int w = v.getWidth(),h = v.getHeight();

        if(w > 0 && h > 0) {
            b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            v.layout(0, 0, v.getWidth(), v.getHeight());
            v.draw(c);
        }

        return b;
    }

    /**
     * Writes to Pictures/GIF_<yyyyMMdd_HHmmss>.gif, then asks the media scanner to index the file
     * so gallery apps list it. Any exception from encoding or scanning returns false. Two saves
     * within the same second get the same file name.
     */
    public static boolean SaveGif(ArrayList<Bitmap> bits, Context context) {

       String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
       String imageFileName = "GIF_" + timeStamp +".gif";

       File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

       File file = new File(pictures, imageFileName);

       try {
               generateGifs(file.getAbsolutePath(),bits);
               MediaScannerConnection.scanFile(context, new String[] { file.toString() }, null, new MediaScannerConnection.OnScanCompletedListener() {
                   public void onScanCompleted(String path, Uri uri) {
                   }
               });

       }catch(Exception e){
           e.printStackTrace();
           return false;
       }
       return true;
   }


    /**
     * The encoder is sized from the first frame, so an empty list throws from get(0), which
     * SaveGif catches. The frames should all share that size; root snapshots taken in one pass do.
     * Each frame is given durationGif as its delay.
     */
    public static void generateGifs(String path, ArrayList<Bitmap> frames) {
        GifEncoder e = new GifEncoder();
        try {
            e.init(frames.get(0).getWidth(),frames.get(0).getHeight(), path, GifEncoder.EncodingType.ENCODING_TYPE_STABLE_HIGH_MEMORY);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            // No frame goes to an encoder without a file; SaveGif reports the failure.
            throw new IllegalStateException(e1);
        }
        for(int i=0;i<frames.size();i++) {
            e.encodeFrame(frames.get(i), EditorActivity.durationGif);
        }
        e.close();
    }



    /**
     * Matched in onRequestPermissionsResult to tell this screen's storage request apart from
     * others.
     */
    static final int REQUEST_EXTERNAL_STORAGE_CODE = 102;


    /**
     * Adds the manager's banner view to the holder. The holder's first child is later treated as
     * an AdView.
     */
    private void initBannerAM() {
        if (null != BannerHolder) {
            if (WebelinxAdManager.getInstance() != null) {
                BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
            } else {
                BannerHolder = findViewById(R.id.banner);
                BannerHolder.removeAllViews();
                if (WebelinxAdManager.getInstance() != null) {
                    BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
                }
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // inApp stays true while this screen is in the foreground and is cleared in onPause.
        WebelinxAdManager.inApp = true;
        if(WebelinxAdManager.getInstance() != null) {
            WebelinxAdManager.getInstance().setAdManagerListener(this);
        }

        // Looks the holder up again and reattaches a banner if the reference was lost.
        if(null==BannerHolder){
            BannerHolder=findViewById(R.id.banner);
            BannerHolder.removeAllViews();
            if(WebelinxAdManager.getInstance()!=null){
                BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        WebelinxAdManager.inApp = false;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != BannerHolder && BannerHolder.getChildCount() > 0) {
            // The first child is assumed to be the AdView added by initBannerAM or
            // onBannerClicked.
            AdView v = (AdView) BannerHolder.getChildAt(0);
            v.destroy();
        }

        if (WebelinxAdManager.getInstance() != null)
            WebelinxAdManager.getInstance().exitApp();
    }

    /**
     * If the manager shows the interstitial, this screen closes later in onInterstitialClose.
     * Otherwise it finishes now, sets EditorActivity.fromFinish, and detaches the text layer
     * views, which belong to EditorActivity.options.
     */
    @Override
    public void onBackPressed() {

        boolean show = false;
        if (WebelinxAdManager.getInstance() != null) {
            show = WebelinxAdManager.getInstance().showAd(getString(R.string.Ad));
        }
        if (!show) {
            finish();
            EditorActivity.fromFinish = true;
            gifTextLay.removeAllViews();
            super.onBackPressed();
        }

    }

    /**
     * Needs init to have set finishBitmap into the image view; the cast assumes that drawable is a
     * BitmapDrawable.
     */
    private Bitmap getBitmapForShare(){
        // The view has no size yet in onCreate, so its drawing cache would be empty: take the
        // bitmap it shows.
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }
    private Bitmap getViewBitmap(View view) {
        view.clearFocus();
        view.setPressed(false);
        boolean willNotCache = view.willNotCacheDrawing();
        view.setWillNotCacheDrawing(false);
        int color = view.getDrawingCacheBackgroundColor();
        view.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
        if (color != Color.TRANSPARENT) {
            view.destroyDrawingCache();
        }
        view.buildDrawingCache();
        Bitmap cacheBitmap = view.getDrawingCache();
        if (cacheBitmap == null) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(cacheBitmap);
        }catch (RuntimeException runtimeException){
            Toast.makeText(this,getString(R.string.no_space),Toast.LENGTH_SHORT).show();
            Log.i("observing", getClass() + " threw outOfMemoryError");
            finish();
        }catch (OutOfMemoryError outOfMemoryError){
            Toast.makeText(this,getString(R.string.no_space),Toast.LENGTH_SHORT).show();
            Log.i("observing", getClass() + " threw outOfMemoryError");
            finish();
        }

        view.destroyDrawingCache();
        view.setWillNotCacheDrawing(willNotCache);
        view.setDrawingCacheBackgroundColor(color);

        return bitmap;
    }
    /**
     * True from a save tap until the save task ends or the permission is refused, so repeated taps
     * start no second save.
     */
    boolean clickOnSaveOrShare = false;
    @Override
    public void onClick(View v) {

        switch(v.getId()){
            case R.id.backFinish:
                onBackPressed();
                break;
            case R.id.newFinish:

                Intent in = new Intent(FinishActivity.this, MainActivity.class);
                in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                finish();
                startActivity(in);
                break;

            case R.id.save:
                // Taps during a pending save start nothing, but checkCount below still counts
                // them.
                if (!clickOnSaveOrShare) {
                    clickOnSaveOrShare = true;
                    Log.i("TAG", "Cuva sliku");
                    checkPermissionAndRun();
                }
                checkCount();
                break;

            case R.id.fb:
                // Passes the app package name to ShareManager. The other share buttons do the same
                // with their own package.
                ShareManager.getInstance().shareViaSocialNetworks(new String[] { "com.facebook.katana" });
                checkCount();
                break;

            case R.id.insta:
                ShareManager.getInstance().shareViaSocialNetworks(new String[] { "com.instagram.android" });
                checkCount();
                break;

            case R.id.twi:
                ShareManager.getInstance().shareViaSocialNetworks(new String[] { "com.twitter.android" });
                checkCount();
                break;

            case R.id.more:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.link_to_store)));
                // Starts the store intent only if an activity resolves it, so a device without a
                // handler does nothing.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
                break;
            case R.id.rate:
                Intent intent1 = new Intent(Intent.ACTION_VIEW);
                intent1.setData(Uri.parse(getString(R.string.link_to_app)));
                if (intent1.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent1);
                }
                break;
        }
    }

    /**
     * Runs on the thread pool so the save does not queue behind other AsyncTasks on the default
     * serial executor.
     */
    private void saveAs() {
        new SaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
    }

    public void checkPermissionAndRun() {

        // Without the storage permission, a request is made and the save continues in
        // onRequestPermissionsResult. Otherwise it starts at once.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    REQUEST_EXTERNAL_STORAGE_CODE );
        }
        else{
            saveAs();
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant runs the save that asked for it; a refusal unblocks the save button.
        if (requestCode == REQUEST_EXTERNAL_STORAGE_CODE) {
            // grantResults is empty when the request is interrupted, and that counts as a refusal
            // here.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveAs();
            } else {
                clickOnSaveOrShare = false;
            }
        }
    }

    /**
     * onPreExecute shows the progress layout and captures frames on the UI thread. doInBackground
     * encodes them off that thread. onPostExecute hides the progress layout and unblocks the save
     * button, whether or not the save succeeded.
     */
    public class SaveTask extends AsyncTask<Void, Void, Boolean> {

        ArrayList<Bitmap> bits = new ArrayList<>();
        String textForToast = "";

        @Override
        protected void onPreExecute() {
            progress.setVisibility(View.VISIBLE);
            bits = makeBitmaps();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            System.gc();

            // A failed save returns false before textForToast is set.
            if (!SaveGif(bits, FinishActivity.this)) {
                return false;
            }
            textForToast = getString(R.string.messageSaved);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            progress.setVisibility(View.GONE);
            clickOnSaveOrShare = false;
        }
    }


    @Override
    public void onInterstitialShow(String ad) {

    }

    @Override
    public void onInterstitialClose(String ad) {
        // Only the interstitial requested in onBackPressed closes this screen.
        if (ad.equalsIgnoreCase(getString(R.string.Ad))) {
            finish();
        }
    }

    @Override
    public void onNativeLoaded(UnifiedNativeAd unifiedNativeAd) {

    }

    @Override
    public void onNativeClicked() {

    }

    /**
     * Destroys the clicked banner and replaces it with a fresh one from the manager.
     */
    @Override
    public void onBannerClicked() {
        if (BannerHolder.getChildCount() > 0) {
            AdView v=(AdView)BannerHolder.getChildAt(0);
            v.destroy();
            BannerHolder.removeAllViews();
            if (WebelinxAdManager.getInstance() != null) {
                BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
            }

        }
    }

    @Override
    public void onBannerLoaded() {
    // The banner area is shown when an ad loads and hidden when loading fails.
    if (null != BannerHolder) {
        BannerHolder.setVisibility(View.VISIBLE);
    }
    }

    @Override
    public void onBannerFailedToLoad() {
        if (null != BannerHolder) {
            BannerHolder.setVisibility(View.GONE);
        }
    }


    @Override
    public void onShareTaskFinished(boolean b, String s) {

    }


}
