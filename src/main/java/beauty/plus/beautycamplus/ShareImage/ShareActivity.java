/*
 * Shows the edited picture held in BeautyActivity.cachedBitmap and shares the image file at
 * BeautyActivity.savedImagePath through an ACTION_SEND intent, sent either to one fixed app
 * package or through a system chooser. Both static fields must be set before this screen starts,
 * because nothing is passed to it in its own intent. The home button and the back key both return
 * to SelectBeautyImage with the activities above it cleared, and then show an interstitial ad if
 * one is ready. The ad is created and loaded in onCreate, loaded again after each dismissal, and
 * destroyed in onDestroy.
 */
package beauty.plus.beautycamplus.ShareImage;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import beauty.plus.beautycamplus.R;
import beauty.plus.beautycamplus.beauty.SelectBeautyImage;
import beauty.plus.beautycamplus.ui.MyApplication;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.elvalia.beautylib.BeautyActivity;

import java.io.File;

import unnamed.AdIds;
import unnamed.AppData;

public class ShareActivity extends AppCompatActivity implements View.OnClickListener{

    private ImageView ivFacebook,ivTwitter, ivMore, icHome, shareImageView,ivInsta,ivWhatsapp;
    private InterstitialAd mInterstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        initAd();
        loadAd();

        FrameLayout adContainer = (FrameLayout) findViewById(R.id.adMobView);
        MyApplication.loadBigNativeAd(this ,adContainer);
        setupViews();

    }

    private void setupViews() {

        icHome = findViewById(R.id.icHome);
        icHome.setOnClickListener(this);

        shareImageView = findViewById(R.id.main_share_image);

        ivMore = findViewById(R.id.ivMore);
        ivMore.setOnClickListener(this);

        ivFacebook = findViewById(R.id.ivFacebook);
        ivFacebook.setOnClickListener(this);

        ivTwitter = findViewById(R.id.ivTwitter);
        ivTwitter.setOnClickListener(this);

        ivInsta = findViewById(R.id.ivInsta);
        ivInsta.setOnClickListener(this);

        ivWhatsapp = findViewById(R.id.ivWhatsapp);
        ivWhatsapp.setOnClickListener(this);


        showSharedImage();
    }

    /**
     * When BeautyActivity.cachedBitmap is null, the preview stays empty instead of failing.
     */
    private void showSharedImage() {
        if(BeautyActivity.cachedBitmap != null){
            shareImageView.setImageBitmap(BeautyActivity.cachedBitmap);
        }
    }

    @Override
    public void onClick(View view) {

        // The share intent is built on every click, the home button included, before the switch
        // decides whether to send it.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_TEXT, AppData.appName+  " Create By : https://play.google.com/store/apps/details?id=" + getPackageName());
        // On API 23 and up the file is passed as a content URI from FileProvider, whose authority
        // string must match a provider the app registers; older versions get a plain file URI.
        shareIntent.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                FileProvider.getUriForFile(this, "beauty.plus.beautycamplus.provider", new File(BeautyActivity.savedImagePath)) :
                Uri.fromFile(new File(BeautyActivity.savedImagePath)));


        switch (view.getId()){

            case R.id.icHome :
                Intent homeIntent = new Intent(this, SelectBeautyImage.class);
                // With CLEAR_TOP, if SelectBeautyImage is already in the task, every activity
                // above it, this one included, is removed instead of a second copy being stacked.
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(homeIntent);
                // Runs after navigation is started and does nothing unless an ad has finished
                // loading, so going home never waits for an ad.
                showAd();
                break;

            case R.id.ivFacebook:
                try {
                    // Setting the package limits the intent to that one app; if it is absent,
                    // startActivity throws and the catch shows a toast instead.
                    shareIntent.setPackage("com.facebook.katana");
                    startActivity(shareIntent);
                } catch (Exception ex) {
                    Toast.makeText(this, "Facebook doesn't installed", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.ivInsta:
                try {
                    shareIntent.setPackage("com.instagram.android");
                    startActivity(shareIntent);
                } catch (Exception ex) {
                    Toast.makeText(this, "Instagram doesn't installed", Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.ivTwitter:
                try {
                    shareIntent.setPackage("com.twitter.android");
                    startActivity(shareIntent);
                } catch (Exception ex) {
                    Toast.makeText(this, "Twitter doesn't installed", Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.ivWhatsapp:
                try {
                    shareIntent.setPackage("com.whatsapp");
                    startActivity(shareIntent);
                } catch (Exception ex) {
                    Toast.makeText(this, "WhatsApp doesn't installed", Toast.LENGTH_LONG).show();
                }
                break;


            case R.id.ivMore:
                shareIntent = Intent.createChooser(shareIntent, "Share Image using");
                startActivity(shareIntent);
                break;
        }

    }

    @Override
    public void onBackPressed() {
        Intent homeIntent = new Intent(this, SelectBeautyImage.class);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
        showAd();
    }

    @Override
    protected void onDestroy() {
        if (mInterstitialAd != null) {
            mInterstitialAd.destroy();
        }
        super.onDestroy();
    }

    private void initAd() {
        // An ad that is already loaded is kept rather than replaced by a new instance.
        if (mInterstitialAd != null && mInterstitialAd.isAdLoaded()) return;
        mInterstitialAd = new InterstitialAd(this, AdIds.shareInterstitialId);
        mInterstitialAd.setAdListener(new InterstitialAdListener() {

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Loading again after each dismissal leaves an ad ready for the next showAd call.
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
        // Skips the request while an ad is already loaded.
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
