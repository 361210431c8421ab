/*
 * Shows one verse as a card on a background from AppSettingsHelper, lets the user share a capture
 * of that card as a JPEG, and fills an ad area under it. onCreate takes the verse from intent
 * extras, then from saved state, then from the last read verse in BibleDatabase. It builds the
 * quoted text and reference, then posts a layout check that picks ad layouts and text size from
 * the ad area's height. Ads start from a placement setting and pass between the Facebook native,
 * AdMob native and AdMob banner loaders, which share the adAttempt counter and end in a web page
 * banner. Share buttons go through EasyPermissions for storage access, and both the grant and the
 * deny callbacks end in shareImage, while the lifecycle methods pause, resume and release the ad
 * views, the WebView and the posted layout check.
 */
package norvizo.study.bible.free;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * Implements EasyPermissions.PermissionCallbacks so the storage permission result for a share
 * comes back to onPermissionsGranted or onPermissionsDenied with the request code that picked the
 * share target.
 */
public class MonthCuttings extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Number of chapters in the verse's book, passed to helper.openVerse and to the reloaded
     * screen as "ChapQuant"; in the database path it comes from getChapterCount(bookId).
     */
    private int chapterCount;
    private int bookId;
    /**
     * Background id handed to helper.createBackground; read from "imgBg" in extras or saved state,
     * or from helper.getImageBackground when the verse comes from the database.
     */
    private int imageBg;
    private int chapterNumber;
    private int verseNumber;
    private String bookName;
    /**
     * The card view captured into the shared bitmap, so everything drawn inside it ends up in the
     * image.
     */
    private RelativeLayout verseImageLayout;
    private String verseText;
    /**
     * Holds the AdMob native and banner views, and its measured height drives the layout check;
     * every loader skips to the next network when it is null.
     */
    private LinearLayout adContainer;
    /**
     * Base size passed to helper.calculateTextSize: 15 in onCreate, then 9, 12, 13 or 17 once the
     * layout check runs.
     */
    private int textSize;
    /**
     * "book chapter:verse" text shown under the verse and passed to saveImage with the verse text.
     */
    private String reference;
    private WebView iframeView;
    /**
     * Set to this activity at the start of onCreate; listeners and helper calls use it, so it is
     * null before then.
     */
    private Context context;
    private final AppSettingsHelper helper = AppSettingsHelper.INSTANCE;
    private String shareName;
    /**
     * Read only when an AdMob native ad arrives, so a layout chosen by the layout check before
     * that moment is the one inflated.
     */
    private int admobNativeLayoutId;
    /**
     * Shared by all three loaders; each counted fallback adds one, and once it is above 6 the next
     * loader call shows the web banner instead.
     */
    private int adAttempt = 1;

    /**
     * True only when there were no extras and no saved state, so the verse came from the database;
     * reload then sends no verse extras.
     */
    private boolean usingDefaultVerse;
    /**
     * Ad objects are kept as fields so onPause, onResume and onDestroy can pause, resume and
     * release them.
     */
    private NativeAd fbNativeAd;
    private NativeAdLayout fbAdContainer;
    private LinearLayout fbAdView;
    private int fbNativeLayoutId;
    private UnifiedNativeAdView admobNativeAdView;
    private AdView admobBanner;
    private com.facebook.ads.MediaView fbIconView;
    private com.facebook.ads.MediaView fbMediaView;
    private MediaView admobMediaView;
    /**
     * Kept so onPause and onDestroy can remove it from adContainer if it has not run yet.
     */
    private Runnable layoutCheckTask;
    private final Analytics analytics = Analytics.INSTANCE;
    /**
     * The "ref" extra; null or empty makes back open HomeActivity instead of just finishing.
     */
    private String referrer;
    private NativeAdListener fbAdListener;

    /**
     * Tries a Facebook native ad when Facebook ads are enabled, FamiliesJudgments.showFacebookAds is
     * set and the ad container exists. Otherwise it counts one attempt and hands over to the AdMob
     * native loader. The loaders call one another as fallbacks, and adAttempt is what ends the
     * loop.
     */
    private void loadFacebookNativeAd() {        
        // Worked example: with both networks switched off, the Facebook and AdMob native loaders
        // alternate and raise adAttempt from 1 to 7, and the AdMob native loader then sees 7 > 6
        // and shows the web banner.
        if (adAttempt > 6)
            loadIframeBanner();
        else if (helper.isFacebookAdsEnabled(this)) {
            if (FamiliesJudgments.showFacebookAds) {
                if (adContainer != null) {
                    // Uses the fb_native placement string; the listener is built before loadAd
                    // because results only arrive through it.
                    fbNativeAd = new NativeAd(this, getString(R.string.fb_native));
                    fbAdListener = new NativeAdListener() {
                        @Override
                        public void onError(Ad ad, AdError error) {
                            // On error any inflated fbAdView is removed, the attempt is counted
                            // and the AdMob native loader takes over.
                            analytics.trackEvent(context, "Facebook", "Native", "Error: " + error.getErrorMessage());
                            adContainer.removeView(fbAdView);
                            incrementAdAttempt();
                            loadAdmobNativeAd();
                        }

                        @Override
                        public void onMediaDownloaded(Ad ad) {
                        }

                        @Override
                        public void onLoggingImpression(Ad ad) {
                        }

                        @Override
                        public void onAdLoaded(Ad ad) {
                            if (fbNativeAd != null) {
                                // Clears an earlier view registration before the new views are
                                // bound and registered below.
                                fbNativeAd.unregisterView();
                                // The Facebook ad goes into native_banner_ad_container, a view
                                // apart from adContainer, which is made visible only here.
                                fbAdContainer = findViewById(R.id.native_banner_ad_container);
                                fbAdContainer.setVisibility(View.VISIBLE);
                                LayoutInflater inflater = LayoutInflater.from(MonthCuttings.this);
                                // Inflated with the current fbNativeLayoutId and not attached to
                                // the parent, so the addView below adds it exactly once.
                                fbAdView = (LinearLayout) inflater.inflate(fbNativeLayoutId, fbAdContainer, false);
                                if (fbAdView != null && fbAdContainer != null) {
                                    fbAdContainer.addView(fbAdView);

                                    fbIconView = fbAdView.findViewById(R.id.native_ad_icon);
                                    TextView title = fbAdView.findViewById(R.id.native_ad_title);
                                    TextView body = fbAdView.findViewById(R.id.native_ad_body);
                                    fbMediaView = fbAdView.findViewById(R.id.native_ad_media);
                                    Button nativeAdCallToAction = fbAdView.findViewById(R.id.native_ad_call_to_action);

                                    title.setText(fbNativeAd.getAdvertiserName());
                                    body.setText(fbNativeAd.getAdBodyText());
                                    nativeAdCallToAction.setText(fbNativeAd.getAdCallToAction());

                                    LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
                                    // The ad choices icon is a single 15 dp icon tinted with
                                    // colorPrimary; clearing the container first keeps one icon if
                                    // an ad loads again.
                                    AdOptionsView adOptionsView = new AdOptionsView(MonthCuttings.this, fbNativeAd, fbAdContainer);
                                    adOptionsView.setIconColor(ContextCompat.getColor(context, R.color.colorPrimary));
                                    adOptionsView.setSingleIcon(true);
                                    adOptionsView.setIconSizeDp(15);

                                    adChoicesContainer.removeAllViews();
                                    adChoicesContainer.addView(adOptionsView, 0);

                                    // Only the icon, title, body and call-to-action react to taps;
                                    // the media view is passed to registerViewForInteraction
                                    // separately.
                                    List<View> clickableViews = new ArrayList<>();
                                    clickableViews.add(fbIconView);
                                    clickableViews.add(title);
                                    clickableViews.add(body);
                                    clickableViews.add(nativeAdCallToAction);

                                    fbNativeAd.registerViewForInteraction(fbAdView, fbMediaView, fbIconView, clickableViews);
                                }
                            } else {
                                // This null branch logs and moves to AdMob native without counting
                                // an attempt.
                                analytics.trackEvent(context, "Facebook", "Native", "Error: null onAdLoaded");
                                adContainer.removeView(fbAdView);
                                loadAdmobNativeAd();
                            }
                        }

                        @Override
                        public void onAdClicked(Ad ad) {
                            analytics.trackEvent(context, "Facebook", "Native", "Click");
                        }
                    };
                    fbNativeAd.loadAd(fbNativeAd.buildLoadAdConfig().withAdListener(fbAdListener).build());
                } else {
                    // No container to show the ad in, so the attempt is counted and AdMob gets the
                    // next try.
                    incrementAdAttempt();
                    loadAdmobNativeAd();
                }
            } else {
                incrementAdAttempt();
                loadAdmobNativeAd();
            }
        } else {
            incrementAdAttempt();
            loadAdmobNativeAd();
        }
    }

    /**
     * The only place adAttempt grows; every counted fallback in the three loaders goes through it.
     */
    private void incrementAdAttempt() {
        adAttempt++;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadIframeBanner() {
        // Shows nothing when ads are disabled, so an exhausted chain then ends with no ad at all.
        if (helper.isAdsEnabled(this)) {
            iframeView = findViewById(R.id.iframe_view);
            if (iframeView != null) {
                iframeView.setVisibility(View.VISIBLE);
                // Hardware layer from KitKat on, software layer on older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    iframeView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                else
                    iframeView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                WebSettings webSettings = iframeView.getSettings();

                // The third-party cookie call only exists from Lollipop, so older versions skip
                // it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    CookieManager.getInstance().setAcceptThirdPartyCookies(iframeView, true);
                // Script, pop-up windows, DOM storage and app cache are switched on for the banner
                // page.
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setLoadWithOverviewMode(true);

                webSettings.setPluginState(WebSettings.PluginState.ON);
                webSettings.setAppCacheEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webSettings.setSupportMultipleWindows(true);

                iframeView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // http, https and market links are handed to helper.openUrl and true is
                        // returned so the WebView does not follow them; null or other schemes
                        // return false and load inside the WebView.
                        if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://"))) {
                            helper.openUrl(context, url);
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                // The banner page URL is built from the package name. For
                // "norvizo.study.bible.free" it ends in "a/norvizo.study.bible.free.banner.html"
                // under server_url.
                String serverUrl = getResources().getString(R.string.server_url) + "a/" + getPackageName() + ".banner.html";
                iframeView.loadUrl(serverUrl);
            }
        }
    }

    /**
     * Builds the EasyPermissions request with the no_permission rationale, yes and no labels and
     * popupRationaleStyle; the request code is what the callbacks later use to choose the share
     * target.
     */
    private PermissionRequest createPermissionRationale(int requestCode, String perm) {
        PermissionRequest.Builder builder = new PermissionRequest.Builder(this, requestCode, perm);
        builder.setRationale(context.getString(R.string.no_permission));
        builder.setPositiveButtonText(context.getString(R.string.exit_yes));
        builder.setNegativeButtonText(context.getString(R.string.exit_no));
        builder.setTheme(R.style.popupRationaleStyle);
        return builder.build();
    }

    private void shareImage(View view, boolean askPermission, String where) {
        // Captures the view to a bitmap and saves it through the helper; askPermission, reference,
        // verse text and shareName go along, and a null uri means nothing is shared.
        Bitmap bitmap = helper.captureView(view);
        Uri uri = helper.saveImage(context, bitmap, askPermission, reference, verseText, shareName, "", true);
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The chooser offers apps that accept a JPEG stream, with share_text as subject and
        // app_name as text.
        intent.setType("image/jpeg");

        if (uri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_text));
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name));

            // "wp", "fb" and "ig" narrow the intent to one package; any other value, such as
            // "all", matches no case and leaves the chooser open to every target.
            switch (where) {
                case "wp":
                    // WhatsApp is targeted only when the helper reports it installed; otherwise no
                    // package is set.
                    if (helper.isWhatsAppInstalled(context)) {
                        try {
                            if (analytics != null)
                                analytics.trackEvent(context, "After", "Share image", "Whatsapp");
                            intent.setPackage("com.whatsapp");
                        } catch (ActivityNotFoundException ignored) {
                        }
                    }
                    break;

                case "fb":
                    // The Facebook target depends on helper.isFacebookAdsEnabled, then the first
                    // installed package in the order katana, orca, android, lite wins; with none
                    // installed the intent stays open.
                    if (helper.isFacebookAdsEnabled(context)) {
                        if (analytics != null)
                            analytics.trackEvent(context, "After", "Share image", "Facebook");
                        if (helper.isPackageInstalled(context, "com.facebook.katana"))
                            intent.setPackage("com.facebook.katana");
                        else if (helper.isPackageInstalled(context, "com.facebook.orca"))
                            intent.setPackage("com.facebook.orca");
                        else if (helper.isPackageInstalled(context, "com.facebook.android"))
                            intent.setPackage("com.facebook.android");
                        else if (helper.isPackageInstalled(context, "com.facebook.lite"))
                            intent.setPackage("com.facebook.lite");
                    }
                    break;

                case "ig":
                    // Instagram is targeted only when the helper reports it installed.
                    if (helper.isInstagramInstalled(context)) {
                        try {
                            if (analytics != null)
                                analytics.trackEvent(context, "After", "Share image", "Instagram");
                            intent.setPackage("com.instagram.android");
                        } catch (ActivityNotFoundException ignored) {
                        }
                    }
                    break;
            }
            // The chooser is always shown, titled with the share string, even when a package has
            // been set.
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
        }
    }

    @SuppressLint("InflateParams")
    private void loadAdmobNativeAd() {
        // Same cap as the other loaders: above 6 attempts the web banner is shown instead.
        if (adAttempt > 6)
            loadIframeBanner();
        else if (FamiliesJudgments.showAdmobAds) {
            if (adContainer != null) {
                // Ad network 1 loads a native ad; any other value goes straight to the banner
                // without counting an attempt.
                if (helper.getAdNetwork(context) == 1) {
                    AdLoader.Builder builder = new AdLoader.Builder(getApplicationContext(), context.getString(R.string.admob_native));
                    builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            // Inflated without a parent, hence the InflateParams suppression, then
                            // filled and added to adContainer.
                            admobNativeAdView = (UnifiedNativeAdView) getLayoutInflater().inflate(admobNativeLayoutId, null);
                            populateNativeAdView(unifiedNativeAd, admobNativeAdView);
                            adContainer.addView(admobNativeAdView);
                        }
                    });

                    AdLoader adLoader = builder.withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // A failed native load removes any earlier native view, logs, counts
                            // one attempt and tries the AdMob banner next.
                            adContainer.removeView(admobNativeAdView);
                            analytics.trackEvent(context, "Admob", "Native", "Error: " + loadAdError.toString());
                            incrementAdAttempt();
                            loadAdmobBanner();
                        }

                        @Override
                        public void onAdClicked() {
                            analytics.trackEvent(context, "Admob", "Native", "Click");
                        }

                        @Override
                        public void onAdClosed() {
                            analytics.trackEvent(context, "Admob", "Native", "Closed");
                        }

                    }).withNativeAdOptions(new NativeAdOptions.Builder().setImageOrientation(NativeAdOptions.ORIENTATION_PORTRAIT).build()).build();

                    // The last known location from FamiliesJudgments is added to the request only
                    // when it is set.
                    AdRequest.Builder adRequest = new AdRequest.Builder();
                    if (FamiliesJudgments.lastLocation != null)
                        adRequest.setLocation(FamiliesJudgments.lastLocation);
                    adLoader.loadAd(adRequest.build());
                } else {
                    loadAdmobBanner();
                }
            } else {
                // With no container or AdMob switched off, the attempt is counted and Facebook
                // gets the next try.
                incrementAdAttempt();
                loadFacebookNativeAd();
            }
        } else {
            incrementAdAttempt();
            loadFacebookNativeAd();
        }
    }

    private void loadAdmobBanner() {
        // The full cycle is Facebook native, AdMob native, AdMob banner and back to Facebook,
        // until the cap sends it to the web banner.
        if (adAttempt > 6) {
            loadIframeBanner();
        } else if (FamiliesJudgments.showAdmobAds) {
            if (adContainer != null) {
                // The banner is built with the application context, an adaptive size and the
                // admob_banner unit id, and the container centres it.
                admobBanner = new AdView(getApplicationContext());
                admobBanner.setAdSize(getAdaptiveBannerSize());
                admobBanner.setAdUnitId(context.getString(R.string.admob_banner));
                adContainer.setGravity(Gravity.CENTER);
                AdRequest.Builder adRequest = new AdRequest.Builder();
                if (FamiliesJudgments.lastLocation != null)
                    adRequest.setLocation(FamiliesJudgments.lastLocation);
                adContainer.addView(admobBanner);
                admobBanner.loadAd(adRequest.build());

                // The listener is attached after loadAd has been called.
                admobBanner.setAdListener(new AdListener() {

                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // A failed banner removes itself, logs, counts one attempt and hands back
                        // to the Facebook native loader.
                        adContainer.removeView(admobBanner);
                        analytics.trackEvent(context, "Admob", "Banner", "Error: " + loadAdError.toString());
                        incrementAdAttempt();
                        loadFacebookNativeAd();
                    }

                    @Override
                    public void onAdOpened() {
                    }

                    @Override
                    public void onAdLeftApplication() {
                    }

                    @Override
                    public void onAdClosed() {
                        analytics.trackEvent(context, "Admob", "Banner", "Closed");
                    }

                    @Override
                    public void onAdClicked() {
                        analytics.trackEvent(context, "Admob", "Banner", "Click");
                    }
                });
            } else {
                // These two paths pass to Facebook without counting; the Facebook loader counts
                // when it passes on again.
                loadFacebookNativeAd();
            }
        } else {
            loadFacebookNativeAd();
        }
    }

    /**
     * Binds the layout's media, headline, body, call-to-action and icon views to the
     * UnifiedNativeAdView and fills them; setNativeAd comes last so the filled views are what the
     * SDK registers. The casts rely on the layout using an ImageView, TextView and Button for
     * those ids.
     */
    private void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        admobMediaView = adView.findViewById(R.id.admobnativead_media);
        adView.setMediaView(admobMediaView);

        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));

        // Without an icon, the first ad image is used in its place.
        if (nativeAd.getIcon() == null) {
            List<com.google.android.gms.ads.formats.NativeAd.Image> adList = nativeAd.getImages();
            // With no icon and no images, the icon view is left as the layout has it.
            if (adList.size() > 0)
                ((ImageView) adView.getIconView()).setImageDrawable(adList.get(0).getDrawable());
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
        }
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        if (nativeAd.getBody() == null) {
            // A missing body or call-to-action is made INVISIBLE, so the view keeps its space and
            // the layout does not shift.
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }
        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        // Media content is scaled with FIT_CENTER so the whole image fits the media view.
        admobMediaView.setMediaContent(nativeAd.getMediaContent());
        admobMediaView.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
        adView.setNativeAd(nativeAd);
    }

    private AdSize getAdaptiveBannerSize() {
        // Width in dp is widthPixels divided by density, cut to an int: 1080 px at density 2.625
        // gives 411.43, so 411 dp.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation goes through onBackPressed, so it follows the same referrer rule as the
        // back key.
        onBackPressed();
        return true;
    }

    public void afterClick(View v) {
        // Each share button checks WRITE_EXTERNAL_STORAGE; with it held the share runs at once,
        // otherwise a request is made with code 12 for all, 14 for WhatsApp, 13 for Facebook or 15
        // for Instagram.
        switch (v.getId()) {
            case R.id.btn_share:
                if (EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shareImage(verseImageLayout, true, "all");
                } else {
                    EasyPermissions.requestPermissions(createPermissionRationale(12, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                }
                break;

            case R.id.btn_whats:
                if (EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shareImage(verseImageLayout, true, "wp");
                } else {
                    EasyPermissions.requestPermissions(createPermissionRationale(14, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                }
                break;

            case R.id.btn_face:
                if (EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shareImage(verseImageLayout, true, "fb");
                } else {
                    EasyPermissions.requestPermissions(createPermissionRationale(13, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                }
                break;

            case R.id.btn_ig:
                if (EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shareImage(verseImageLayout, true, "ig");
                } else {
                    EasyPermissions.requestPermissions(createPermissionRationale(15, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                }
                break;

            case R.id.btn_reload:
                // Reload starts a new instance with CLEAR_TOP and finishes this one with a fade;
                // the background comes from helper.getImageBackground, not the current imageBg.
                Intent intent = new Intent(MonthCuttings.this, MonthCuttings.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // With the default verse, no extras are sent, so the new instance reads the last
                // read verse again; "ref" is never sent, so back in the new instance opens
                // HomeActivity.
                if (!usingDefaultVerse) {
                    intent.putExtra("ChapQuant", chapterCount);
                    intent.putExtra("v_text", verseText);
                    intent.putExtra("b_name", bookName);
                    intent.putExtra("v_number", verseNumber);
                    intent.putExtra("c_number", chapterNumber);
                    intent.putExtra("b_id", bookId);
                    intent.putExtra("imgBg", helper.getImageBackground(context));
                }
                startActivity(intent);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;

            case R.id.imgVerse:
            case R.id.bibleName:
                // The verse image and Bible name open HomeActivity while this screen stays on the
                // stack.
                Intent open = new Intent(MonthCuttings.this, HomeActivity.class);
                startActivity(open);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A denied permission still shares, with askPermission false; request codes outside 12 to
        // 15 do nothing.
        analytics.trackEvent(context, "Permission", "Write external", "Denied");
        switch (requestCode) {

            case 12:
                shareImage(verseImageLayout, false, "all");
                break;

            case 14:
                shareImage(verseImageLayout, false, "wp");
                break;

            case 13:
                shareImage(verseImageLayout, false, "fb");
                break;

            case 15:
                shareImage(verseImageLayout, false, "ig");
                break;
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // A granted permission shares with askPermission false as well, the same mapping of codes
        // to targets as the denied path.
        analytics.trackEvent(context, "Permission", "Write external", "Granted");
        switch (requestCode) {

            case 12:
                shareImage(verseImageLayout, false, "all");
                break;

            case 14:
                shareImage(verseImageLayout, false, "wp");
                break;

            case 13:
                shareImage(verseImageLayout, false, "fb");
                break;

            case 15:
                shareImage(verseImageLayout, false, "ig");
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // With no referrer (null or empty), back opens HomeActivity and clears the activities
        // above it. With a referrer, the screen just finishes and returns to the previous one.
        if (referrer == null || referrer.equals("")) {
            Intent intent = new Intent(MonthCuttings.this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        // Both branches finish this screen.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since window features can no longer be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        context = this;
        // Lollipop and later use sword_understand, older versions himself_jesus.
        setContentView(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.layout.sword_understand : R.layout.himself_jesus);

        ActionBar mActionBar = getSupportActionBar();

        // context is set just before this, because the helper calls from here on take it.
        helper.setupWindow(context, getWindow());

        verseImageLayout = findViewById(R.id.verseImg);
        adContainer = findViewById(R.id.afterAds);

        CaptivityPhilips verseTextView = findViewById(R.id.verseTitle);
        TextView verseNumberTextView = findViewById(R.id.verseNumber);

        TextView pkgName = findViewById(R.id.pkgName);
        pkgName.setText(context.getPackageName());

        // These defaults equal the 151 to 190 tier of the layout check, so ads loaded before the
        // check runs use those layouts.
        admobNativeLayoutId = R.layout.strength_shall;
        fbNativeLayoutId = R.layout.thessalonian_offended;
        textSize = 15;

        if (mActionBar != null)
            mActionBar.hide();

        if (analytics != null)
            analytics.trackScreen(this, "After");

        SharedPreferences prefs = helper.getPreferences(context);
        boolean isPurchased = prefs.getBoolean("isPurchased", false);
        boolean noBanner = prefs.getBoolean("noBanner", false);

        // Ads load only when ads are enabled and neither noBanner nor isPurchased is set in the
        // preferences.
        if (helper.isAdsEnabled(context) && !noBanner && !isPurchased) {
            // Placement 0 clears the container then starts with Facebook, 1 starts with Facebook,
            // 2 with AdMob native, 3 shows the web banner; any other value loads no ad.
            switch (helper.getAdPlacement(this)) {
                case 0:
                    if (adContainer != null)
                        adContainer.removeAllViews();
                    loadFacebookNativeAd();
                    break;

                case 1:
                    loadFacebookNativeAd();
                    break;

                case 2:
                    loadAdmobNativeAd();
                    break;

                case 3:
                    loadIframeBanner();
                    break;
            }
        }

        Bundle extras = getIntent().getExtras();

        // Intent extras win; saved state is read only when the intent has none, even after a
        // recreation.
        if (extras != null) {
            verseText = extras.getString("v_text");
            bookName = extras.getString("b_name");
            verseNumber = extras.getInt("v_number");
            chapterNumber = extras.getInt("c_number");
            bookId = extras.getInt("b_id");
            chapterCount = extras.getInt("ChapQuant");
            imageBg = extras.getInt("imgBg");
            // A missing "ref" leaves referrer null, and the back handler then opens
            // HomeActivity.
            referrer = extras.getString("ref");
            extras.getString("from");
        } else {
            if (savedInstanceState != null) {
                verseText = savedInstanceState.getString("v_text");
                bookName = savedInstanceState.getString("b_name");
                verseNumber = savedInstanceState.getInt("v_number");
                chapterNumber = savedInstanceState.getInt("c_number");
                bookId = savedInstanceState.getInt("b_id");
                chapterCount = savedInstanceState.getInt("ChapQuant");
                imageBg = savedInstanceState.getInt("imgBg");
                referrer = savedInstanceState.getString("ref");
            } else {
                // Only this path sets usingDefaultVerse, and the database is closed after the
                // reads.
                usingDefaultVerse = true;
                BibleDatabase bibleDatabase = new BibleDatabase(context);
                bibleDatabase.open();

                ArrayList<String> verseData = bibleDatabase.getLastReadVerse();
                // An empty list leaves the fields at their defaults, null strings and zero
                // numbers.
                if (verseData.size() > 0) {
                    verseText = verseData.get(4);//Verse text.
                    bookName = verseData.get(3);//Book name.
                    verseNumber = Integer.parseInt(verseData.get(0));//Verse number.
                    chapterNumber = Integer.parseInt(verseData.get(2));//Chapter number.
                    bookId = Integer.parseInt(verseData.get(1)); //Book id.
                    chapterCount = bibleDatabase.getChapterCount(bookId);
                    imageBg = helper.getImageBackground(context);
                }
                bibleDatabase.close();
            }
        }

        // The ids are joined without separators: bookId 43, chapter 3, verse 16 gives the package
        // name followed by "_43316".
        shareName = getPackageName() + "_" + bookId + chapterNumber + verseNumber;

        // The card gets its background and fades in when the screen opens.
        verseImageLayout.setBackground(helper.createBackground(context, imageBg));
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        verseImageLayout.startAnimation(myFadeInAnimation);

        String quotedText = "\"" + verseText + "\"";
        // Example: bookName "John", chapter 3, verse 16 gives "John 3:16".
        reference = bookName + " " + chapterNumber + ":" + verseNumber;

        // The sp size is worked out from the quoted text and the current textSize; the layout
        // check sets it again for the ad area's height.
        verseTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, helper.calculateTextSize(textSize, quotedText));
        verseTextView.setText(quotedText);
        verseNumberTextView.setText(reference);

        verseTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the verse text or the reference opens the verse through the helper, with
                // the same arguments in both listeners.
                helper.openVerse(context, bookName, chapterNumber, bookId, verseNumber, chapterCount, 1);
            }
        });

        verseNumberTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.openVerse(context, bookName, chapterNumber, bookId, verseNumber, chapterCount, 1);
            }
        });

        // Picks ad layouts and text size from the height of the ad area.
        adContainer.post(layoutCheckTask = new Runnable() {
            @Override
            public void run() {
                // Posted to adContainer, so it runs after layout and getHeight returns a measured
                // value; a tier of 180, for example, picks strength_shall and
                // thessalonian_offended with text size 12, and above 200 gives 17.
                int height = helper.getAdHeightTier(context, adContainer.getHeight());
                if (height <= 150) {
                    admobNativeLayoutId = R.layout.brother_jeremiah;
                    fbNativeLayoutId = R.layout.grace_servant;
                    textSize = 9;
                } else if (height > 150 && height <= 190) {
                    admobNativeLayoutId = R.layout.strength_shall;
                    fbNativeLayoutId = R.layout.thessalonian_offended;
                    textSize = 12;
                } else if (height > 190 && height <= 200) {
                    admobNativeLayoutId = R.layout.cleansed_seekest;
                    fbNativeLayoutId = R.layout.three_things;
                    textSize = 13;
                } else {
                    admobNativeLayoutId = R.layout.hasted_sheddeth;
                    fbNativeLayoutId = R.layout.appearance_revelation;
                    textSize = 17;
                }
                // The verse is resized from the new textSize with the same quoted text.
                verseTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, helper.calculateTextSize(textSize, quotedText));
            }
        });
    }

    @Override
    public void onDestroy(){
        // After super, each ad view, the WebView and the media view are released, if they were
        // ever created.
        super.onDestroy();
        if (admobNativeAdView != null)
            admobNativeAdView.destroy();

        if (admobBanner != null)
            admobBanner.destroy();

        if (iframeView != null)
            iframeView.destroy();

        if (admobMediaView != null)
            admobMediaView.removeAllViews();

        // Drops the layout check if it is still pending, so it cannot touch views after destroy.
        if (adContainer != null)
            adContainer.removeCallbacks(layoutCheckTask);

        if (adContainer != null)
            adContainer.removeAllViews();

        if (fbNativeAd != null) {
            // The Facebook ad is destroyed, unregistered and nulled, and its container and
            // listener references are cleared below.
            fbNativeAd.destroy();
            fbNativeAd.unregisterView();
            fbNativeAd = null;
        }

        if (fbAdContainer != null) {
            fbAdContainer.removeAllViews();
            fbAdContainer = null;
        }

        if (fbAdListener != null)
            fbAdListener = null;

        if (fbIconView != null)
            fbIconView.destroy();

        if (fbMediaView != null)
            fbMediaView.destroy();
    }

    @Override
    public void onPause() {
        // The WebView is paused only when ads are enabled; the banner is paused whenever it
        // exists.
        if (helper.isAdsEnabled(this)) {
            if (iframeView != null)
                iframeView.onPause();
        }

        if (admobBanner != null)
            admobBanner.pause();

        // A pending layout check is dropped here, and onResume does not post it again.
        if (adContainer != null)
            adContainer.removeCallbacks(layoutCheckTask);

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions reads the result and calls onPermissionsGranted or onPermissionsDenied
        // with the same request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onResume() {
        // Resumes in the reverse order of onPause, with super called last.
        if (admobBanner != null)
            admobBanner.resume();

        if (helper.isAdsEnabled(this)) {
            if (iframeView != null)
                iframeView.onResume();
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves under the same keys as the intent extras, so onCreate reads both sources by the
        // same names; usingDefaultVerse is not saved.
        outState.putInt("ChapQuant", chapterCount);
        outState.putString("v_text", verseText);
        outState.putString("b_name", bookName);
        outState.putInt("v_number", verseNumber);
        outState.putInt("c_number", chapterNumber);
        outState.putInt("b_id", bookId);
        outState.putInt("imgBg", imageBg);
        outState.putString("ref", referrer);
    }
}
