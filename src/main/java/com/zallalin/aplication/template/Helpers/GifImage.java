/*
 * Decodes a GIF drawable resource into a list of bitmap frames with Glide's StandardGifDecoder,
 * then draws the current frame stretched over the whole view. A posted Runnable moves one frame
 * forward every EditorActivity.durationGif milliseconds and reposts itself until the view leaves
 * its window. The view's size comes from the FinishActivity passed in, not from its layout.
 */
package com.zallalin.aplication.template.Helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;
import com.zallalin.aplication.template.EditorActivity;
import com.zallalin.aplication.template.FinishActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Plays a GIF drawable frame by frame over the finished picture, at the activity's display size.
 * switchBit shows one chosen frame, so the frames can be captured one at a time.
 */
public class GifImage extends View {

    private ArrayList<Bitmap> frames = new ArrayList<>();
    private int current;
    private FinishActivity activity;
    private Rect bounds = new Rect();

    private Runnable next = new Runnable() {
        @Override
        public void run() {
            switchBit(current + 1);
            postDelayed(this, EditorActivity.durationGif);
        }
    };

    public GifImage(Context context, String name, int first, FinishActivity activity) {
        super(context);
        this.activity = activity;
        StandardGifDecoder decoder = new StandardGifDecoder(new GifBitmapProvider(Glide.get(context).getBitmapPool()));
        int id = getResources().getIdentifier(name, "drawable", context.getPackageName());
        try (InputStream in = getResources().openRawResource(id)) {
            decoder.read(in, 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < decoder.getFrameCount(); i++) {
            // The decoder starts before the first frame, so advance comes before getNextFrame and
            // frame 0 is read first.
            decoder.advance();
            // The copy gives each frame its own bitmap, apart from the decoder's pooled one.
            frames.add(decoder.getNextFrame().copy(Bitmap.Config.ARGB_8888, false));
        }
        // switchBit wraps first, so first 12 with 10 frames starts at frame 2.
        switchBit(first);
        postDelayed(next, EditorActivity.durationGif);
    }

    /** Shows frame i, counted round the GIF's frames. */
    public void switchBit(int i) {
        if (!frames.isEmpty()) {
            // With no frames, current stays 0 and onDraw draws nothing.
            current = i % frames.size();
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored; the size is always the activity's display size.
        setMeasuredDimension(activity.displayWidth, activity.displayHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!frames.isEmpty()) {
            bounds.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(frames.get(current), null, bounds, null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Without this, the runnable would keep reposting itself after the view is gone.
        removeCallbacks(next);
    }
}
