/*
 * Bundles an animated text: the MyTextView it was rendered from, its frame bitmaps and the
 * AnimationDrawable that plays them. Each is set and read through plain accessors, with no checks.
 */
package com.zallalin.aplication.template.Helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;

import com.zallalin.aplication.template.MyComponents.MyTextView;

import java.util.ArrayList;

/**
 * An animated text: the view it was rendered from, its frames and the animation that plays them.
 */
public class TextGif {

    private Context context;
    private MyTextView mText;
    private ArrayList<Bitmap> bitmaps;
    private AnimationDrawable animation;

    public TextGif(Context context) {
        this.context = context;
    }

    public void setmText(MyTextView mText) {
        this.mText = mText;
    }

    /**
     * Null until setBitmaps is called; EditorActivity.addText stores this same list reference in
     * TextOptions.bits.
     */
    public ArrayList<Bitmap> getBitmaps() {
        return bitmaps;
    }

    public void setBitmaps(ArrayList<Bitmap> bitmaps) {
        this.bitmaps = bitmaps;
    }

    public AnimationDrawable getAnimation() {
        return animation;
    }

    public void setAnimation(AnimationDrawable animation) {
        this.animation = animation;
    }
}
