/*
 * Checks the saved-pictures screen against real JPEGs written into the app's folder under external
 * storage. setUp grants read access and creates the folder, then each test writes pictures and
 * builds the activity. The tests cover the grid's order and thumbnails, the empty state, and two
 * permission paths. In both, the grid loads only after a grant arrives: once through
 * onRequestPermissionsResult directly and once through the platform's activity-result route.
 */
package beauty.plus.beautycamplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import beauty.plus.beautycamplus.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import unnamed.AppData;

/**
 * No screen qualifiers are set here, so the default device configuration applies.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyCreationActivityTest {

    private final File folder = new File(Environment.getExternalStorageDirectory(), AppData.appName);

    @Before
    public void setUp() {
        // Read access is granted up front; the permission tests deny it again themselves.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        folder.mkdirs();
    }

    @Test
    public void savedPicturesShowNewestFirstAndBackCloses() throws Exception {
        // The second name sorts after the first, and the grid must list it first.
        writePicture("20240101_120000.jpg");
        writePicture("20240102_120000.jpg");
        MyCreationActivity activity = Robolectric.buildActivity(MyCreationActivity.class).setup().get();
        // Lets any loading the activity posted finish before the grid is inspected.
        shadowOf(Looper.getMainLooper()).idle();

        GridView grid = activity.findViewById(R.id.photosGridView);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.novideoimage).getVisibility());
        assertEquals(2, grid.getAdapter().getCount());
        assertTrue(((String) grid.getAdapter().getItem(0)).endsWith("20240102_120000.jpg"));
        // The first cell holds a decoded drawable, so the thumbnail path through ImageGridAdapter
        // ran.
        assertNotNull(((ImageView) grid.getChildAt(0)).getDrawable());

        activity.findViewById(R.id.icBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantAskedForLoadsThePictures() throws Exception {
        writePicture("20240101_120000.jpg");
        // With read access denied the activity asks for it and shows the empty state meanwhile.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MyCreationActivity activity = Robolectric.buildActivity(MyCreationActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.novideoimage).getVisibility());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The grant is set before the result is delivered, so a fresh permission check inside the
        // activity also passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(View.VISIBLE, activity.findViewById(R.id.photosGridView).getVisibility());
        assertEquals(1, ((GridView) activity.findViewById(R.id.photosGridView)).getAdapter().getCount());
    }

    @Test
    public void grantAskedAgainAfterARefusalLoadsThePictures() throws Exception {
        writePicture("20240101_120000.jpg");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MyCreationActivity activity = Robolectric.buildActivity(MyCreationActivity.class).setup().get();
        // The first answer refuses; answer reuses the last recorded request, which is the renewed
        // one if the activity asked again, and the second answer grants.
        answer(activity, PackageManager.PERMISSION_DENIED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(1, ((GridView) activity.findViewById(R.id.photosGridView)).getAdapter().getCount());
    }

    // The user's answer to the last permission dialog, delivered as the platform delivers it.
    private static void answer(MyCreationActivity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The extras carry the names and results the way the platform fills them in for a
        // permission reply, and the dispatch key routes it to the activity's permission handler as
        // a real dialog would.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
    }

    @Test
    public void emptyFolderShowsEmptyState() {
        MyCreationActivity activity = Robolectric.buildActivity(MyCreationActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.novideoimage).getVisibility());
        // With no files the grid is hidden and only the empty state shows.
        assertEquals(View.GONE, activity.findViewById(R.id.photosGridView).getVisibility());
    }

    /**
     * Writes a 120x90 gradient JPEG so the decoder gets real, varied content.
     */
    private void writePicture(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 120; x++) {
            for (int y = 0; y < 90; y++) {
                // Red is 2x, green 2y and blue x*y mod 256; 2x peaks at 238 and 2y at 178, so no
                // channel spills into the next.
                bitmap.setPixel(x, y, 0xFF000000 | (x * 2 << 16) | (y * 2 << 8) | (x * y % 256));
            }
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }
}
