package com.zallalin.aplication.template.Helpers;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * What a text layer was made from: its frames, and the text, font and colour to edit it again.
 */
public class TextOptions {

    public ArrayList<Bitmap> bits;
    public String text;
    public String font;
    public int color;
}
