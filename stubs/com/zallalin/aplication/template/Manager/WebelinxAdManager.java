// Stand-in for the maker's ad manager (an ad service, not rebuilt): it keeps the instance and the
// listener the screens register, hands out a banner that shows nothing and never shows an
// interstitial, so every screen closes at once.
package com.zallalin.aplication.template.Manager;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class WebelinxAdManager {

    public static boolean inApp;

    private static WebelinxAdManager instance;

    private AdManagerListener listener;

    public WebelinxAdManager(Context context, boolean debug) {
        instance = this;
    }

    public static WebelinxAdManager getInstance() {
        return instance;
    }

    public void setAdManagerListener(AdManagerListener listener) {
        this.listener = listener;
    }

    public AdView getBanner(Activity activity) {
        return new AdView(activity);
    }

    public boolean showAd(String ad) {
        return false;
    }

    public void exitApp() {
        listener = null;
    }

    public interface AdManagerListener {
        void onInterstitialShow(String ad);

        void onInterstitialClose(String ad);

        void onNativeLoaded(UnifiedNativeAd unifiedNativeAd);

        void onNativeClicked();

        void onBannerClicked();

        void onBannerLoaded();

        void onBannerFailedToLoad();
    }
}
