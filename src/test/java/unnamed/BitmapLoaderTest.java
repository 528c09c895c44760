/*
 * Checks that BitmapLoader.decodeBitmap bounds the long side of a decoded picture by its max size.
 * A 300 x 400 PNG is written to the app cache and decoded with several limits.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapLoaderTest {

    @Test
    public void longSideIsBoundedByMaxSize() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "portrait.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A limit of 0, or one above the long side of 400, returns the full 300 x 400.
        assertSize(300, 400, BitmapLoader.decodeBitmap(file.getPath(), 0));
        assertSize(300, 400, BitmapLoader.decodeBitmap(file.getPath(), 500));
        // Subsampling alone (by 4), then subsampling by 2 and an exact shrink.
        assertSize(75, 100, BitmapLoader.decodeBitmap(file.getPath(), 100));
        // Subsampling by 2 leaves a 200 long side, still above 150. The shrink by 0.75 then gives
        // 150 in height and 112.5 in width, which ends as 112.
        assertSize(112, 150, BitmapLoader.decodeBitmap(file.getPath(), 150));
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
    }
}
