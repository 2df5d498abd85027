// Replacement for GPUImage's grayscale filter (see GPUImage in this folder): luminance weights.
package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.Color;

public class GPUImageGrayscaleFilter extends GPUImageFilter {

    @Override
    public int filterPixel(int argb) {
        int l = Math.round(0.2125f * Color.red(argb) + 0.7154f * Color.green(argb) + 0.0721f * Color.blue(argb));
        return Color.argb(Color.alpha(argb), l, l, l);
    }
}
