// Stand-in for the Google Mobile Ads native ad type (play-services-ads is not served here): only
// the type the ad listener names; no native ad is ever loaded.
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {
}
