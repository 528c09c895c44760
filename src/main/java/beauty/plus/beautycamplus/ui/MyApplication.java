/*
 * Loads a native ad into a caller's container through Audience Network. loadBigNativeAd creates
 * the ad for the shared native placement id, attaches a listener and starts the load, and only the
 * loaded callback touches the container. The Application subclass itself adds no behaviour.
 */
package beauty.plus.beautycamplus.ui;

import android.app.Application;
import android.content.Context;
import android.widget.FrameLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdView;

import unnamed.AdIds;

public class MyApplication extends Application {

    /**
     * Shows a native ad in the SDK's own 300 dp template. The ad view is added only once it loads,
     * replacing whatever the container held; on an error the container is left as it is.
     */
    public static void loadBigNativeAd(final Context context, final FrameLayout adContainer) {

        // The listener captures this ad object and renders it once it has loaded.
        final NativeAd nativeAd = new NativeAd(context, AdIds.nativeId);

        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Clearing first keeps repeated loads into the same container from stacking ad
                // views.
                adContainer.removeAllViews();
                adContainer.addView(NativeAdView.render(context, nativeAd, NativeAdView.Type.HEIGHT_300));
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });

        nativeAd.loadAd();
    }
}
