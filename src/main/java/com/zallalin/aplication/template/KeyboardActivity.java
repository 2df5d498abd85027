/*
 * Text-entry screen for adding a styled caption. Keystrokes go into a hidden EditText, whose
 * watcher copies them into a MyTextView and into Constants. Tab buttons swap the footer between a
 * font list, a colour grid with an opacity bar, and an animated preview. The chosen font, colour,
 * opacity and text live in static Constants fields, so reopening with EditorActivity.textEdit set
 * restores them. On confirm, the text view is rendered once per shadow state into bitmaps, wrapped
 * in a looping AnimationDrawable, and left with a TextGif in static fields for the caller. Most
 * taps also pass through checkCount, which now and then shows a rating dialog.
 */
package com.zallalin.aplication.template;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zallalin.aplication.template.Adapters.FontAdapter;
import com.zallalin.aplication.template.Adapters.TextColorAdapter;
import com.zallalin.aplication.template.Helpers.Constants;
import com.zallalin.aplication.template.Helpers.Font;
import com.zallalin.aplication.template.Helpers.TextGif;
import com.zallalin.aplication.template.MyComponents.MyTextView;

import java.util.ArrayList;
import java.util.Random;

public class KeyboardActivity extends  AppCompatActivity  implements View.OnClickListener {
    /**
     * Frames captured by makeBitmaps, and the TextGif built from them; both are replaced on every
     * confirm or preview.
     */
    public static ArrayList<Bitmap> toSave;
    public static TextGif tg;
    /**
     * Set true when the colour tab opens; it makes setSeekBarOp restore the font opacity instead
     * of the outline opacity.
     */
    public static boolean fontOrBorder;

    ImageView   back, textFont, textColor, animation, writeText;
    ConstraintLayout footer;
    TextWatcher tw;
    RecyclerView recV;
    EditText    hiden;
    MyTextView editText;
    SeekBar     sb;
    ImageView   gif,preview, check;
    SharedPreferences sp;
    SharedPreferences.Editor edit;

    RelativeLayout progress;

    ArrayList<Font> fonts;
    ArrayList<Integer> colors;

    private String ratedSP = "RATED_SP";



    /**
     * Counts user actions in the shared MainActivity.counter. Once it reaches countTop the rating
     * dialog is shown instead of incrementing; showRateDialog then resets the counter.
     */
    public void checkCount() {
        if (MainActivity.counter >= MainActivity.countTop) {
            showRateDialog();
        } else {
            MainActivity.counter++;
        }
    }
    private void showRateDialog() {
        // Reset before showing, so the next prompt needs another countTop actions whatever the
        // user picks.
        MainActivity.counter = 0;

        final Dialog dialog = new Dialog(KeyboardActivity.this);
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
                edit.putBoolean(ratedSP, true);
                edit.apply();
                // nextInt(6) yields 0 to 5, so the next threshold is 40 to 45 actions.
                MainActivity.countTop = new Random().nextInt(6) + 40;
                Uri uri = Uri.parse(getString(R.string.link_to_app));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // The store link opens only if some activity can handle the VIEW intent; otherwise
                // the dialog stays open and a toast is shown.
                if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                    dialog.dismiss();
                    startActivityForResult(intent, 1234);
                } else {
                    Toast.makeText(getApplicationContext(), "Rate not available.", Toast.LENGTH_SHORT).show();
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



    private void init(){
        preview =   findViewById(R.id.preview);
        footer  =   findViewById(R.id.footerKeyboard);
        editText =   findViewById(R.id.editText);
        back    =   findViewById(R.id.backKey);
        hiden   =   findViewById(R.id.hidenEdit);
        gif     =   findViewById(R.id.imageForGif);
        gif.setVisibility(View.GONE);

        // Only the rated flag from the rate dialog is written through this editor.
        sp      =   getApplicationContext().getSharedPreferences("Start", Context.MODE_PRIVATE);
        edit    =   sp.edit();
        edit.apply();

        progress    =   findViewById(R.id.progressLayout);
        progress.setVisibility(View.GONE);


        textColor   =   findViewById(R.id.textColor);
        textColor.setOnClickListener(this);
        textFont    =   findViewById(R.id.textFont);
        textFont.setOnClickListener(this);
        animation   =   findViewById(R.id.animate);
        animation.setOnClickListener(this);
        writeText   =   findViewById(R.id.writeText);
        writeText.setOnClickListener(this);

        recV        =   findViewById(R.id.textRecycler);
        sb          =   findViewById(R.id.opacitySeek);
        sb.setMax(100);



        // The hidden EditText is the real input: every change is copied into the styled MyTextView
        // and saved as Constants.CURRENT_TEXT.
        tw    = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

                // Typing highlights the write tab and clears the other two.
                writeText.setBackgroundColor(getResources().getColor(R.color.backgroundTint));
                textFont.setBackgroundColor(getResources().getColor(R.color.backgroundNoTint));
                textColor.setBackgroundColor(getResources().getColor(R.color.backgroundNoTint));
            }


            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                editText.setText(s);
                editText.invalidate();
                final ViewGroup.LayoutParams lp = gif.getLayoutParams();
                // The animation view is sized to the text view once it is laid out with the new
                // text, so the frames line up with the text.
                editText.post(new Runnable() {
                    @Override
                    public void run() {
                        lp.height = editText.getHeight();
                        lp.width = editText.getWidth();
                        gif.setLayoutParams(lp);
                    }
                });
                Constants.CURRENT_TEXT=String.valueOf(s);
            }
        };
        hiden.addTextChangedListener(tw);
        check        = findViewById(R.id.newKey);
        check.setOnClickListener(this);

        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress 0 to 100 onto alpha 0 to 255 while keeping the current RGB; for
                // example, 50 gives (0.5 × 255) = 127. Because only red, green and blue are read
                // back, storing the new colour in CURRENT_FONT_COLOR does not stack alpha across
                // moves.
                Constants.CURRENT_FONT_OP= seekBar.getProgress();
                int currentColor = (int) ((progress / 100.0f) * 255);
                int r = Color.red(Constants.CURRENT_FONT_COLOR);
                int g = Color.green(Constants.CURRENT_FONT_COLOR);
                int b = Color.blue(Constants.CURRENT_FONT_COLOR);
                int color = Color.argb(currentColor, r, g, b);
                editText.setTextColor(color);
                editText.setShadow(20, color);
                Constants.CURRENT_SHADOW_RADIUS = 20;
                Constants.CURRENT_SHADOW_COLOR = color;
                editText.invalidate();
                Constants.CURRENT_FONT_COLOR = color;
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Counted once per drag, not per progress step.
                checkCount();
            }
        });
    }

    /**
     * Method to create keyboard interface
     * @param savedInstanceState savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keyboard);

        init();

        fonts = new ArrayList<>();
        fonts.addAll(Constants.getInstance().getFonts());

        preview.setImageBitmap(EditorActivity.finishBitmap);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenWidth = Math.max(dm.widthPixels, dm.heightPixels);
        } else {
            screenWidth = Math.min(dm.widthPixels, dm.heightPixels);
        }
        // One twentieth of the width in the current orientation; for example, a 1080-pixel-wide
        // portrait screen gives 54, with a cap of 108.
        int textSize= (int) (screenWidth/20.0f);

        // A new caption starts white and resets the picker selections. Otherwise the font, text
        // and colour are restored from Constants.
        if(EditorActivity.textEdit==false){
            editText.setMaxTextSize(textSize*2);
            editText.setTextSize(textSize);
            editText.setMaxLines(1);
            editText.setTextColor(Color.WHITE);
            editText.invalidate();
            refreshSP();
        }
        else{
            if(Constants.CURRENT_FONT!=null){
                Typeface tf = Typeface.createFromAsset(getApplication().getAssets(), "fonts/"+ Constants.CURRENT_FONT);
                editText.setTypeface(tf);
            }

            editText.setText(Constants.CURRENT_TEXT);
            // Setting the hidden field fires the watcher, which also sizes the animation view to
            // the restored text.
            hiden.setText(Constants.CURRENT_TEXT);
            editText.setMaxTextSize(textSize*2);
            editText.setTextSize(textSize);
            editText.setMaxLines(1);
            editText.setTextColor(Constants.CURRENT_FONT_COLOR);
            editText.setShadow(20, Constants.CURRENT_FONT_COLOR);
            editText.invalidate();
        }
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onBackPressed below hides the keyboard and finishes, so this result stays
                // cancelled.
                setResult(Activity.RESULT_CANCELED);
                onBackPressed();
            }
        });

    }
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Every resume returns the screen to typing mode.
        firstInit();
    }
    private void refreshSP(){
        // The pickers keep their selections in the "FONT" preferences.
        SharedPreferences.Editor edit = getSharedPreferences("FONT", Context.MODE_PRIVATE).edit();
        // Picker selections are reset to -1, 0 and 0 for a fresh caption.
        edit.putInt("CHECK_F",-1);
        edit.putInt("CHECK_F_C",0);
        edit.putInt("CHECK_O_C",0);
        edit.apply();
    }
    /**
     * Rebuilds the palette on each call. First come 6 greys, from white down to black, with values
     * 5/5 to 0/5. Then, for each of 36 hues 10° apart, it adds saturation 0.25, 0.5, 0.75 and 1 at
     * full value, followed by value 0.75 and 0.5 at full saturation. That is 6 colours per hue and
     * 6 + 36 × 6 = 258 in all, each fully opaque.
     */
    public ArrayList<Integer> generateColors(){
        float[] hsv = new float[3];
        colors = new ArrayList<>();
        double grayNo=6;
        double step=1/4.0;
        double hueStep=360/36.0;
        for(int i=0;i<grayNo;i++){
            hsv[0] = 0;
            hsv[1] = 0;
            hsv[2] = (float)((grayNo-1-i)/(grayNo-1));
            colors.add(Color.HSVToColor(hsv));
        }

        for(double i=0;i<360;i+=hueStep) {
            for (double j = step; j <= 1; j+=step){
                hsv[0] = (float) i;
                hsv[1] = (float) j;
                hsv[2] = 1;
                colors.add(Color.HSVToColor(hsv));
                if (colors.size()==42){
                    Log.e("","");
                }
            }
            // Starts at 0.75 and stops once z drops below 0.5, giving two darker shades per hue.
            for(double z=1-step;2*step<=z;z-=step){
                hsv[0] = (float) i;
                hsv[1] = 1;
                hsv[2] = (float) z;
                colors.add(Color.HSVToColor(hsv));
                if (colors.size()==42){
                    Log.e("","");
                }
            }
        }
        return colors;
    }

    /**
     * Typing mode: the hidden input is shown and focusable, and the footer pickers are hidden.
     */
    private void firstInit(){
        hiden.setFocusable(true);
        hiden.setFocusableInTouchMode(true);
        editText.requestFocus();

        footer.setVisibility(View.INVISIBLE);
        hiden.setVisibility(View.VISIBLE);
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.textFont:
                gif.setVisibility(View.GONE);
                editText.setVisibility(View.VISIBLE);
                writeText.setBackgroundColor(getResources().getColor(R.color.backgroundNoTint));
                textFont.setBackgroundColor(getResources().getColor(R.color.backgroundTint));
                textColor.setBackgroundColor(getResources().getColor(R.color.backgroundNoTint));
                setRecViewFont();
                footer.setVisibility(View.VISIBLE);
                // The opacity bar belongs only to the colour tab.
                sb.setVisibility(View.GONE);
                hiden.setVisibility(View.INVISIBLE);
                checkCount();
                break;
            case R.id.textColor:
                gif.setVisibility(View.GONE);
                editText.setVisibility(View.VISIBLE);
                writeText.setBackgroundColor(getResources().getColor(R.color.backgroundNoTint));
                textFont.setBackgroundColor(getResources().getColor(R.color.backgroundNoTint));
                textColor.setBackgroundColor(getResources().getColor(R.color.backgroundTint));
                setRecViewFontColor();
                // Must follow setRecViewFontColor, which sets fontOrBorder. Setting the progress
                // also fires onProgressChanged, which reapplies that opacity to the text.
                setSeekBarOp();
                footer.setVisibility(View.VISIBLE);
                sb.setVisibility(View.VISIBLE);
                hiden.setVisibility(View.INVISIBLE);
                checkCount();
                break;
            case R.id.newKey:

                // An empty caption cancels instead of producing frames.
                if (TextUtils.isEmpty(editText.getText())) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                else {
                    // Builds the frames and animation and leaves them in the static tg and toSave
                    // fields for the activity that receives RESULT_OK.
                    tg = new TextGif(this);
                    toSave = makeBitmaps();
                    tg.setmText(editText);
                    tg.setBitmaps(toSave);
                    tg.setAnimation(setGif());
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                checkCount();
                break;

            // Renders the frames and plays them in place of the text view, with every picker
            // hidden.
            case R.id.animate:
                gif.setVisibility(View.VISIBLE);
                editText.setVisibility(View.GONE);
                writeText.setBackgroundColor(getResources().getColor(R.color.backgroundNoTint));
                textFont.setBackgroundColor(getResources().getColor(R.color.backgroundNoTint));
                textColor.setBackgroundColor(getResources().getColor(R.color.backgroundNoTint));
                footer.setVisibility(View.INVISIBLE);
                sb.setVisibility(View.INVISIBLE);
                hiden.setVisibility(View.INVISIBLE);
                tg = new TextGif(this);
                toSave = makeBitmaps();
                tg.setmText(editText);
                tg.setBitmaps(toSave);
                tg.setAnimation(setGif());
                // setGif has already installed this drawable in the gif view, so the cast holds.
                AnimationDrawable frameAnimation =
                        (AnimationDrawable) gif.getDrawable();
                frameAnimation.start();
                checkCount();
                break;
            case R.id.writeText:
                gif.setVisibility(View.GONE);
                editText.setVisibility(View.VISIBLE);
                writeText.setBackgroundColor(getResources().getColor(R.color.backgroundTint));
                textFont.setBackgroundColor(getResources().getColor(R.color.backgroundNoTint));
                textColor.setBackgroundColor(getResources().getColor(R.color.backgroundNoTint));
                firstInit();
                checkCount();
            default:
                break;
        }
    }

    /**
     * Adds one frame per captured bitmap, each lasting EditorActivity.durationGif. The animation
     * loops, is installed in the gif view and is started before being returned.
     */
    public AnimationDrawable setGif(){
        AnimationDrawable anim = new AnimationDrawable();

        for(int i=0;i<toSave.size();i++) {
            anim.addFrame(new BitmapDrawable(toSave.get(i)),EditorActivity.durationGif);

        }
        anim.setOneShot(false);
        gif.setImageDrawable(anim);
        anim.start();
        return anim;
    }
    /**
     * Steps the shadow through states 0 to noGifs and captures the view after every state except
     * the last. For example, noGifs = 4 yields 4 frames for states 0 to 3, and the view is left in
     * state 4. The text view must already have a non-zero size, because loadBitmapFromView returns
     * null otherwise.
     */
    private ArrayList<Bitmap> makeBitmaps(){
        ArrayList<Bitmap> out = new ArrayList<>();
        for(int i=0;i<=EditorActivity.noGifs;i++) {

            editText.switchShadow(i);

            if(i!=EditorActivity.noGifs){

                out.add(Bitmap.createBitmap(loadBitmapFromView(editText)));
            }
        }
        return out;
    }

    /**
     * Puts the opacity bar back where the active target, text or outline, was last set.
     */
    private void setSeekBarOp(){
        if (fontOrBorder) {
            sb.setProgress(Constants.CURRENT_FONT_OP);
        } else {
            sb.setProgress(Constants.CURRENT_OUTLINE_OP);
        }
    }
    private void setRecViewFont(){

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        recV.setLayoutManager(layoutManager);

        // Picking a font loads it from the assets fonts folder and records its file name, which
        // onCreate uses to restore it.
        FontAdapter fontAdp = new FontAdapter(getApplicationContext(), fonts,
                new FontAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(Font item) {
                        Typeface tf = Typeface.createFromAsset(getApplication().getAssets(), "fonts/"+ item.getFile());
                        editText.setTypeface(tf);
                        editText.invalidate();
                        Constants.CURRENT_FONT = item.getFile();
                    }
        });
        recV.setAdapter(fontAdp);
    }

    private void setRecViewFontColor(){

        // The palette is shown as a horizontal grid two rows high.
        GridLayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), 2, GridLayoutManager.HORIZONTAL, false);
        recV.setLayoutManager(layoutManager);
        fontOrBorder = true;
        TextColorAdapter colorAdp = new TextColorAdapter(this, generateColors(),
                                                        new TextColorAdapter.OnItemClickListener() {
                                                            @Override
                                                            public void onItemClick(int item) {
                                                                // Palette colours are opaque, so a pick replaces any
                                                                // alpha set with the opacity bar.
                                                                editText.setTextColor(item);
                                                                editText.setShadow(20, item);
                                                                editText.invalidate();
                                                                Constants.CURRENT_FONT_COLOR = item;
                                                                Constants.CURRENT_SHADOW_COLOR = item;
                                                            }
                                                        });
        recV.setAdapter(colorAdp);
    }

    /**
     * Draws the view at its current size into a new ARGB_8888 bitmap. Returns null if the view has
     * not been measured.
     */
    public Bitmap loadBitmapFromView(View v) {
        int width = v.getWidth();
        int height = v.getHeight();
        Bitmap b = null;
        if (width > 0 && height > 0) {
            b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            // Lays the view out at the origin so it draws into the bitmap starting at 0,0.
            v.layout(0, 0, v.getWidth(), v.getHeight());
            v.draw(c);
        }
        return b;
    }

    @Override
    public void onBackPressed() {
        // Hides the soft keyboard from whichever view holds focus before closing.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        finish();

        super.onBackPressed();
    }

}
