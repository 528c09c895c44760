/*
 * Starts the editing flow from two buttons. On creation it wires both buttons and, on Android 6
 * and later, asks once for storage access if write access is missing. The select button opens the
 * system gallery with ACTION_PICK. When the picker returns a usable Uri, onActivityResult turns it
 * into a file path with getPath and starts CropActivity with that path and the size cap. The My
 * Creation button only opens the saved-pictures screen.
 */
package beauty.plus.beautycamplus.beauty;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import beauty.plus.beautycamplus.R;
import beauty.plus.beautycamplus.activity.CropActivity;
import beauty.plus.beautycamplus.activity.MyCreationActivity;

/**
 * Home screen: picks a photo for CropActivity, or opens MyCreationActivity.
 */
public class SelectBeautyImage extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code matched in onActivityResult; only this code leads on to cropping.
     */
    private static final int PICK_IMAGE = 1;
    /**
     * Request code for the crop screen; no result for it is handled here.
     */
    private static final int EDIT_IMAGE = 2;
    /**
     * Passed on to CropActivity as the "MAX_SIZE" extra.
     */
    private static final int MAX_SIZE = 1280;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_beauty_image);
        findViewById(R.id.buttonSelectImage).setOnClickListener(this);
        findViewById(R.id.buttonMyCreation).setOnClickListener(this);
        requestStoragePermission();
    }

    // The editor saves and My Creation scans under external storage.
    private void requestStoragePermission() {
        // Below API 23 permissions are granted at install, so the runtime check is made only on M
        // and later; read access is asked for together with write.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonSelectImage:
                Intent pick = new Intent(Intent.ACTION_PICK);
                pick.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(pick, PICK_IMAGE);
                break;

            case R.id.buttonMyCreation:
                startActivity(new Intent(this, MyCreationActivity.class));
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one without a Uri, is ignored and the user stays on this screen.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Intent crop = new Intent(this, CropActivity.class);
            crop.putExtra("selectedImagePath", getPath(data.getData()));
            crop.putExtra("MAX_SIZE", MAX_SIZE);
            startActivityForResult(crop, EDIT_IMAGE);
        }
    }

    private String getPath(Uri uri) {
        // A file Uri already carries the path, so no query is needed.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // A content Uri is resolved through the media store's DATA column. If the resolver gives
        // no cursor, the Uri's own path is used instead; an empty cursor gives null.
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            // Closed in finally so the cursor is released even if reading the row throws.
            cursor.close();
        }
    }
}
