/*
 * Checks two image helpers against real files on disk. The picture method writes a blank 320×180
 * bitmap into the app's cache folder, so each test has a real path to hand over. The first test
 * checks that ExifUtil.rotateBitmap turns a bitmap only when the file's EXIF orientation says so.
 * The second checks how far ImageHelper.decodeSampledBitmapFromResource shrinks an image for a
 * requested size.
 */
package com.zallalin.aplication.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.zallalin.aplication.template.Helpers.ExifUtil;
import com.zallalin.aplication.template.Helpers.ImageHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * The stream is closed by try-with-resources before the path is returned, so the whole image
     * is on disk before any helper reads it. The quality of 90 only affects JPEG.
     */
    File picture(String name, Bitmap.CompressFormat format) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        }
        return file;
    }

    @Test
    public void photosTurnByTheirExifOrientationOnly() throws Exception {
        File jpeg = picture("turned.jpg", Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        // The orientation goes in as text because setAttribute takes strings, and saveAttributes
        // rewrites the JPEG. Without that save, the tag would never reach the file that
        // rotateBitmap reads.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // A separate 40×20 bitmap is passed in, so the path supplies only the orientation and b
        // supplies the pixels that get turned.
        Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        Bitmap turned = ExifUtil.rotateBitmap(jpeg.getPath(), b);
        // A 90° turn swaps the sides, so 40×20 comes back as 20×40.
        assertEquals(20, turned.getWidth());
        assertEquals(40, turned.getHeight());

        // assertSame shows that a file with no orientation tag, and a path that does not exist,
        // both return the very same object rather than a copy or an exception.
        assertSame(b, ExifUtil.rotateBitmap(picture("plain.jpg", Bitmap.CompressFormat.JPEG).getPath(), b));
        assertSame(b, ExifUtil.rotateBitmap("/no/such/file.jpg", b));
    }

    @Test
    public void photosAreDecodedHalvedWhileBothSidesStayAtTheRequestedSize() throws Exception {
        String path = picture("photo.png", Bitmap.CompressFormat.PNG).getPath();
        // The expectations are for a 320×180 source. A request of 80×80 allows one halving to
        // 160×90, because both sides are still at least 80. A second halving to 80×45 would drop
        // the height below 80.
        Bitmap half = ImageHelper.decodeSampledBitmapFromResource(path, 80, 80, RuntimeEnvironment.getApplication());
        assertEquals(160, half.getWidth());
        assertEquals(90, half.getHeight());
        // At 100×100, even one halving fails, because 90 < 100, so the full 320 width comes back.
        assertEquals(320, ImageHelper.decodeSampledBitmapFromResource(path, 100, 100, RuntimeEnvironment.getApplication()).getWidth());
    }
}
