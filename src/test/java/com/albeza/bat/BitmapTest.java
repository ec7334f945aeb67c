/*
 * Checks loadBitmap from an asset name and from raw bytes. Both must come back as ARGB_8888 at the
 * size stored in the image, and bytes that are no image must give null.
 */
package com.albeza.bat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Real decoding needs Robolectric's native graphics. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class BitmapTest {
    @Test
    public void bitmapsDecodeAsArgb8888AtStoredSizeOrNull() throws IOException {
        Activity activity = App.start().get();
        Bitmap asset = activity.loadBitmap("placeholder.png");
        assertEquals(Bitmap.Config.ARGB_8888, asset.getConfig());
        assertEquals(16, asset.getWidth());
        assertEquals(16, asset.getHeight());

        // An RGB_565 source shows the result is converted to ARGB_8888 rather than kept in its
        // stored format. The 3 by 2 size shows that width and height are not swapped.
        Bitmap small = Bitmap.createBitmap(3, 2, Bitmap.Config.RGB_565);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        small.compress(Bitmap.CompressFormat.PNG, 100, png);
        Bitmap fromBytes = activity.loadBitmap(png.toByteArray());
        assertEquals(Bitmap.Config.ARGB_8888, fromBytes.getConfig());
        assertEquals(3, fromBytes.getWidth());
        assertEquals(2, fromBytes.getHeight());

        // Three bytes match no image format, so decoding fails and loadBitmap returns null instead
        // of throwing.
        assertNull(activity.loadBitmap(new byte[] {1, 2, 3}));
    }
}
