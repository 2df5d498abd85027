// Replacement for GPUImage's colour invert filter (see GPUImage in this folder).
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageColorInvertFilter extends GPUImageFilter {

    @Override
    public int filterPixel(int argb) {
        return (argb & 0xFF000000) | (~argb & 0x00FFFFFF);
    }
}
