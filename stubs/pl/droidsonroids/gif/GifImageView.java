// Replacement for android-gif-drawable's GifImageView, whose native library cannot load here: an
// ImageView that plays an animated GIF resource by handing it to Glide's GIF decoding.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageResource(int resId) {
        Glide.with(getContext()).asGif().load(resId).into(this);
    }
}
