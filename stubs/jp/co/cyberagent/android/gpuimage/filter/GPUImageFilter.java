// Replacement for GPUImage's base filter (see GPUImage in this folder): the identity, which leaves
// every pixel as it is; each subclass changes the colour of one pixel on the CPU.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageFilter {

    public int filterPixel(int argb) {
        return argb;
    }
}
