/*
 * Shows in a grid the pictures found in a folder named after the app on external storage, with the
 * newest names first and a placeholder image when none are found. The path list lives in the
 * shared static AppData.imagePaths. loadPhotos clears it and refills it through scanFolder, then
 * setupViews sorts it and hands it to ImageGridAdapter. On API 23 and up, reading the folder needs
 * READ_EXTERNAL_STORAGE; when that is missing it is requested and setupViews runs again after a
 * grant. The class also offers the static banner loader that CropActivity uses too.
 */
package beauty.plus.beautycamplus.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import beauty.plus.beautycamplus.R;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.io.File;
import java.util.Collections;

import unnamed.AdIds;
import unnamed.AppData;
import unnamed.ImageGridAdapter;

public class MyCreationActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private GridView photosGridView;
    ImageView noPhotosImage;
    private ImageView backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_creation);

        FrameLayout adContainer = (FrameLayout)findViewById(R.id.adMobView);
        loadBannerAd(this,adContainer,1);

        setupViews();

    }

    private void setupViews() {

        noPhotosImage = findViewById(R.id.novideoimage);

        backButton = findViewById(R.id.icBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        photosGridView = findViewById(R.id.photosGridView);
        // Must run before the size check, because when permission is held it refills the shared
        // list that the check and the adapter read.
        requestStoragePermission();
        // If permission is being requested instead, the list still holds whatever was loaded
        // earlier, and the grid is built from that until a grant runs this again.
        if (AppData.imagePaths.size() <= 0) {
            noPhotosImage.setVisibility(View.VISIBLE);
           photosGridView.setVisibility(View.GONE);
        } else {
            noPhotosImage.setVisibility(View.GONE);
            photosGridView.setVisibility(View.VISIBLE);
        }

        // Sorting ascending and then reversing gives descending order by full path, so ".../b.jpg"
        // comes before ".../a.jpg".
        Collections.sort(AppData.imagePaths);
        Collections.reverse(AppData.imagePaths);

        // A new adapter is built on each call, so the second call after a permission grant
        // replaces the first one.
        ImageGridAdapter gridAdapter = new ImageGridAdapter(this, AppData.imagePaths);
        photosGridView.setAdapter(gridAdapter);

    }

    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                loadPhotos();
            } else if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            }
        } else {
            loadPhotos();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 0 is the first request and 5 the one asked again after a refusal; a grant of either
        // loads the pictures, and only the first refusal asks again.
        if (requestCode == 0 || requestCode == 5) {
            // Only the first result is read, because each request asks for a single permission.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setupViews();
            } else if (requestCode == 0 && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 5);
            }
        }
    }

    private void loadPhotos() {
        AppData.imagePaths.clear();
        // The folder is the storage root followed by AppData.appName and a slash; subfolders are
        // not scanned.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + AppData.appName + "/";
        scanFolder(new File(path));
    }

    public static void scanFolder(File rootDir) {

        File[] files = rootDir.listFiles();

        // listFiles returns null when the folder does not exist or is not a directory, and then
        // nothing is added.
        if (files != null){
            // The loop runs from the last entry back to the first, but the order does not matter
            // because setupViews sorts the list afterwards.
            for (int i = files.length - 1; i >= 0; i--) {
                String file = files[i].toString();
                File imageFile = files[i];
                // Files of 1024 bytes or less are skipped.
                if (imageFile.length() > 1024) {
                    // The check looks for each extension anywhere in the path and is
                    // case-sensitive, so "x.jpg.bak" passes and "X.JPG" does not.
                    if (imageFile.toString().contains(".jpg") || imageFile.toString().contains(".png") || imageFile.toString().contains(".jpeg")) {
                        AppData.imagePaths.add(file);
                    }
                }
                System.out.println(file);
            }
        }else{
            System.out.println("Empty Folder");
        }

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    /**
     * The banner is a 50dp-high AdView; it is added to the container only after it has loaded.
     */
    public static void loadBannerAd(Context context, final FrameLayout adContainer, int i) {

        final AdView adView = new AdView(context, AdIds.bannerId, AdSize.BANNER_HEIGHT_50);

        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (adContainer != null) {
                    // Clears anything the container already holds so only this banner shows.
                    adContainer.removeAllViews();
                }
                adContainer.addView(adView);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });

        adView.loadAd();
        // Empties the container right away so that nothing is left in it while the banner is still
        // loading.
        if (adContainer != null) {
            adContainer.removeAllViews();
        }
    }
}
