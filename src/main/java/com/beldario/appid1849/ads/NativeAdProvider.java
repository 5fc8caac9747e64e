/*
 * Produces a list-item view for a native ad slot, choosing between an AdMob native express ad and
 * a self-promotion card built from AppPromoHelper's app list. createAdView reads a stored
 * preference: when it is empty only the promo card is used, otherwise a coin flip picks one of the
 * two. The promo list is loaded once in the constructor and reshuffled each time a promo card is
 * inflated, so successive cards show random apps. Tapping a promo card's button dispatches on the
 * item's type.
 */
package com.beldario.appid1849.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.beldario.appid1849.R;
import com.beldario.appid1849.helper.AdmobUtil;
import com.beldario.appid1849.helper.AllInOne;
import com.beldario.appid1849.helper.FlurryUtil;
import com.beldario.appid1849.helper.IntentChooser;
import com.beldario.appid1849.helper.MyPreferencesManager;
import com.beldario.appid1849.start.AppItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class NativeAdProvider {
    private final String myAdsAdUnitId = "YOUR_MY_ADS_AD_UNIT_ID";
    private final String nativeListAdUnitId = "YOUR_NATIVE_LIST_AD_UNIT_ID";
    private final String nativeAdUnitId = "YOUR_NATIVE_AD_UNIT_ID";
    private final String promoAdUnitId = "YOUR_PROMO_AD_UNIT_ID";
    private final String bannerAdUnitId = "YOUR_BANNER_AD_UNIT_ID";
    private final String adTypeLabel = "Native";
    /**
     * Used for inflation, resources, Picasso and launching intents for the whole life of the
     * provider.
     */
    Context context;
    MyPreferencesManager prefs;
    AppPromoHelper appHelper;
    /**
     * Loaded once at construction; inflatePromoView shuffles it in place, so its order changes
     * between calls.
     */
    ArrayList<AppItem> promoApps;
    View cachedView=null;

    public NativeAdProvider(Context context) {
        this.context = context;
        this.prefs = new MyPreferencesManager(context);
        this.appHelper = new AppPromoHelper();
        promoApps = appHelper.getPromoApps(context);
    }


    /**
     * Inflates the list container and adds a NativeExpressAdView sized from the native_width and
     * native_height_small dimensions, truncated to int. The progress bar is hidden as soon as the
     * ad either loads or fails, so the slot does not keep spinning after a result.
     */
    private View inflateAdMobView(LayoutInflater inflater, ViewGroup container) {
        final View v = inflater.inflate(R.layout.ads_native_list, container, false);
        FrameLayout frameLayout = (FrameLayout) v.findViewById(R.id.ads_native_list_container);
        final NativeExpressAdView nativeExpressAdView = new NativeExpressAdView(context);
        int w = (int) context.getResources().getDimension(R.dimen.native_width);
        int h = (int) context.getResources().getDimension(R.dimen.native_height_small);
        nativeExpressAdView.setAdSize(new AdSize(w, h));
        nativeExpressAdView.setAdUnitId(nativeListAdUnitId);
        nativeExpressAdView.setBackgroundColor(Color.WHITE);
        frameLayout.addView(nativeExpressAdView);
        final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.ads_native_pb);

        nativeExpressAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                progressBar.setVisibility(View.GONE);
            }
        });
        progressBar.bringToFront();
        nativeExpressAdView.loadAd(buildAdRequest());
        return v;
    }

    /**
     * Shuffles the shared list and shows its first entry; with an empty list the inflated layout
     * is returned without any content set. An icon of 0 means no drawable, so Picasso is skipped
     * and the layout's own image stays.
     */
    private View inflatePromoView(LayoutInflater inflater, ViewGroup container) {

        View v = inflater.inflate(R.layout.ads_my_native_list, container, false);
        Collections.shuffle(promoApps);
        if (promoApps.size() > 0) {
            final AppItem item = promoApps.get(0);
            ImageView iconIv = (ImageView) v.findViewById(R.id.ads_my_native_icon);
            if (item.icon != 0)
                Picasso.with(context).load(item.icon).into(iconIv);
            TextView title = (TextView) v.findViewById(R.id.ads_my_native_title);
            title.setText(item.title);

            TextView subtitle = (TextView) v.findViewById(R.id.ads_my_native_subtitle);
            subtitle.setText(item.subtitle);

            Button button = (Button) v.findViewById(R.id.ads_my_native_button);
            // Type 3 changes only the button label here; the click handler below branches on types
            // 0, 5, 1 and 2.
            if (item.type == 3)
                button.setText(context.getString(R.string.show));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Type 0 treats link as a package name for the store page. Types 1 and 2 first
                    // log a "my ads" event carrying the link, then open it, type 1 through
                    // IntentChooser and type 2 as a plain VIEW intent.
                    if (item.type == 0) {
                        appHelper.openStorePage(context, item.link);
                    } else if (item.type == 5) {
                        AllInOne.openInAppStore("banner_list");
                    } else if (item.type == 1) {
                        Map<String, String> eventValue = new HashMap<String, String>();
                        eventValue.put("list", item.link);
                        FlurryUtil.logEvent("my ads", eventValue);
                        new IntentChooser(context, item.link, null, null);
                    } else if (item.type == 2) {
                        Map<String, String> eventValue = new HashMap<String, String>();
                        eventValue.put("list", item.link);
                        FlurryUtil.logEvent("my ads", eventValue);
                        appHelper.openLink(context, item.link);
                    }
                }
            });
        }
        return v;
    }


    /**
     * The "admob_number_native_offline" preference acts only as an on/off switch here. Empty means
     * promo only; any other value gives AdMob and promo an even chance per call. For example, a
     * stored "3" still leads to a single nextBoolean draw, not a one-in-three rate.
     */
    public View createAdView(LayoutInflater inflater, ViewGroup container) {
        String interval = prefs.loadStringPreferences("admob_number_native_offline");
        if (interval.isEmpty())
            return inflatePromoView(inflater, container);
        else {
			// Select admob creative with 1 to 1 probability
            Random r = new Random();
            boolean isUseAdMob = r.nextBoolean();
            View v;
            if (isUseAdMob) {
                v = inflateAdMobView(inflater, container);
            } else {
                v = inflatePromoView(inflater, container);
            }
            return v;
       }
    }

    /**
     * Keeps the ad request setup in AdmobUtil rather than building it here.
     */
    private AdRequest buildAdRequest() {
        return AdmobUtil.getRequest();
    }
}
