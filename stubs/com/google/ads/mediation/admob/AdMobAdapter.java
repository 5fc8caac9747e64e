// Stand-in for Google Mobile Ads' AdMobAdapter (not served here): only named as the receiver of the
// request's extras bundle.
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

public class AdMobAdapter implements MediationExtrasReceiver {
}
