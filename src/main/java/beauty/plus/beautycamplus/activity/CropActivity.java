/*
 * Decodes the picture named in the intent extras, capped by MAX_SIZE, and lets the user rotate it
 * and pick a crop frame in a CropImageView. On Done the cropped bitmap is written to the static
 * sharedBitmap and BeautyActivity is started for a result, so sharedBitmap is the hand-off point
 * between screens. It holds the decoded original after onCreate and the crop after Done, and code
 * reading it gets whichever was written last. When BeautyActivity returns RESULT_OK for request
 * 11, this screen also finishes with RESULT_OK, which carries the result one level further back.
 * An interstitial ad is loaded at start, shown after Done if ready, reloaded after dismissal and
 * destroyed with the activity.
 */
package beauty.plus.beautycamplus.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import beauty.plus.beautycamplus.R;
import beauty.plus.beautycamplus.ui.MyApplication;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.isseiaoki.simplecropview.CropImageView;
import com.elvalia.beautylib.BeautyActivity;

import unnamed.AdIds;
import unnamed.BitmapLoader;

public class CropActivity extends AppCompatActivity implements View.OnClickListener {

    private LinearLayout freeLayout,originalLayout,ratio11Layout,ratio34Layout,ratio43Layout,ratio46Layout,ratio64Layout, ratio916Layout,ratio169Layout;
    CropImageView cropImageView;
    private ImageView doneButton, cancelButton, rotateLeftButton, rotateRightButton;
    private Bitmap originalBitmap;
    private InterstitialAd mInterstitialAd;

    /**
     * Static, so it outlives this activity and stays visible to the screen started next; it is
     * null whenever loading failed.
     */
    public static Bitmap sharedBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title feature must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_crop);

        initAd();
        loadAd();

        FrameLayout adContainer = (FrameLayout)findViewById(R.id.adMobView);
        // Reuses the banner loader from MyCreationActivity with the same container id.
        MyCreationActivity.loadBannerAd(this,adContainer,1);

        // Errors are caught as well as exceptions. If decoding fails, the screen tells so and
        // closes, so no earlier picture in sharedBitmap reaches the editor.
        try{
            setupViews();

            Bundle extras = getIntent().getExtras();
            // If the intent has no extras, this call throws and the catch below handles it as a
            // failed load.
            String selectedImagePath = extras.getString("selectedImagePath");
            // Bundle.getInt gives 0 when the key is missing.
            int maxSize = extras.getInt("MAX_SIZE");
            originalBitmap = BitmapLoader.decodeBitmap(selectedImagePath, maxSize);

            sharedBitmap = originalBitmap;
            // A bitmap already showing in the view is kept instead of being replaced by the new
            // decode.
            if (cropImageView.getImageBitmap() == null){
                cropImageView.setImageBitmap(sharedBitmap);
            }

        }catch (Exception | Error e){
            sharedBitmap = null;
        }
        if (sharedBitmap == null) {
            Toast.makeText(this, R.string.save_image_lib_loading_error_message, Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    private void setupViews() {
        cropImageView = findViewById(R.id.cropImageView);
        freeLayout = findViewById(R.id.lll_free);
        freeLayout.setOnClickListener(this);

        originalLayout = findViewById(R.id.lll_Original);
        originalLayout.setOnClickListener(this);

        ratio11Layout = findViewById(R.id.lll_1_1);
        ratio11Layout.setOnClickListener(this);

        ratio34Layout = findViewById(R.id.lll_3_4);
        ratio34Layout.setOnClickListener(this);

        ratio43Layout = findViewById(R.id.lll_4_3);
        ratio43Layout.setOnClickListener(this);

        ratio46Layout = findViewById(R.id.lll_4_6);
        ratio46Layout.setOnClickListener(this);

        ratio64Layout = findViewById(R.id.lll_6_4);
        ratio64Layout.setOnClickListener(this);

        ratio916Layout = findViewById(R.id.lll_9_16);
        ratio916Layout.setOnClickListener(this);

        ratio169Layout = findViewById(R.id.lll_16_9);
        ratio169Layout.setOnClickListener(this);
        // Starts in FREE mode, matching the free option in the ratio bar.
        cropImageView.setCropMode(CropImageView.CropMode.FREE);

        doneButton = findViewById(R.id.buttonDone);
        doneButton.setOnClickListener(this);

        cancelButton = findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(this);

        rotateLeftButton = findViewById(R.id.buttonRotateLeft);
        rotateLeftButton.setOnClickListener(this);

        rotateRightButton = findViewById(R.id.buttonRotateRight);
        rotateRightButton.setOnClickListener(this);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

        try {

            // Every action is inside the try, so an exception or an Error such as running out of
            // memory while cropping shows a toast and leaves the screen open.
            switch (view.getId()) {
                case R.id.buttonCancel:
                    finish();
                    break;

                case R.id.buttonDone:
                    // The crop reflects the current frame and any rotations applied so far, and it
                    // replaces the original in sharedBitmap before the next screen starts.
                    sharedBitmap = cropImageView.getCroppedBitmap();
                    Intent beautyIntent = new Intent(CropActivity.this, BeautyActivity.class);
                    // Request code 11 is the value onActivityResult checks.
                    startActivityForResult(beautyIntent, 11);
                    showAd();
                    break;

                case R.id.buttonRotateLeft:
                    // ROTATE_M90D turns the image 90 degrees the opposite way to ROTATE_90D below.
                    cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_M90D);
                    break;

                case R.id.buttonRotateRight:
                    cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
                    break;

                case R.id.lll_free:
                    cropImageView.setCropMode(CropImageView.CropMode.FREE);
                    break;

                case R.id.lll_Original:
                    // FIT_IMAGE sizes the frame to the image's own aspect ratio, which is what the
                    // Original option offers.
                    cropImageView.setCropMode(CropImageView.CropMode.FIT_IMAGE);
                    break;

                case R.id.lll_1_1:
                    cropImageView.setCropMode(CropImageView.CropMode.SQUARE);
                    break;

                case R.id.lll_3_4:
                    cropImageView.setCropMode(CropImageView.CropMode.RATIO_3_4);
                    break;

                case R.id.lll_4_3:
                    cropImageView.setCropMode(CropImageView.CropMode.RATIO_4_3);
                    break;

                case R.id.lll_4_6:
                    // 4:6 and 6:4 have no built-in CropMode constant, so they are set as custom
                    // width and height ratios.
                    cropImageView.setCustomRatio(4, 6);
                    break;

                case R.id.lll_6_4:
                    cropImageView.setCustomRatio(6, 4);
                    break;

                case R.id.lll_9_16:
                    cropImageView.setCropMode(CropImageView.CropMode.RATIO_9_16);
                    break;

                case R.id.lll_16_9:
                    cropImageView.setCropMode(CropImageView.CropMode.RATIO_16_9);
                    break;

            }

        }catch (Exception | Error e){
            Toast.makeText(this, R.string.save_image_lib_loading_error_message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as the user backing out of BeautyActivity, leaves this screen
        // open so the picture can be cropped again.
        if (resultCode == Activity.RESULT_OK && requestCode == 11) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (mInterstitialAd != null) {
            mInterstitialAd.destroy();
        }
        super.onDestroy();
    }

    private void initAd() {
        // An ad that is already loaded is kept rather than replaced.
        if (mInterstitialAd != null && mInterstitialAd.isAdLoaded()) return;
        mInterstitialAd = new InterstitialAd(this, AdIds.cropInterstitialId);
        mInterstitialAd.setAdListener(new InterstitialAdListener() {

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Reloads after each dismissal so a later Done tap can show an ad again.
                loadAd();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        });
    }
    private void loadAd() {
        if (mInterstitialAd != null && !mInterstitialAd.isAdLoaded()) {
            mInterstitialAd.loadAd();
        }
    }
    private void showAd() {
        if (mInterstitialAd != null && mInterstitialAd.isAdLoaded()) {
            mInterstitialAd.show();
        }
    }
}
