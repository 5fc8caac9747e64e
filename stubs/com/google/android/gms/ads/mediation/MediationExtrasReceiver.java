// Stand-in for Google Mobile Ads' MediationExtrasReceiver (not served here): the bound of
// AdRequest.Builder.addNetworkExtrasBundle.
package com.google.android.gms.ads.mediation;

public interface MediationExtrasReceiver {
}
