// Replacement for GPUImage's sepia filter (see GPUImage in this folder): the sepia colour matrix.
package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.Color;

public class GPUImageSepiaToneFilter extends GPUImageFilter {

    @Override
    public int filterPixel(int argb) {
        int r = Color.red(argb), g = Color.green(argb), b = Color.blue(argb);
        return Color.argb(Color.alpha(argb),
                Math.min(255, Math.round(0.3588f * r + 0.7044f * g + 0.1368f * b)),
                Math.min(255, Math.round(0.2990f * r + 0.5870f * g + 0.1140f * b)),
                Math.min(255, Math.round(0.2392f * r + 0.4696f * g + 0.0912f * b)));
    }
}
