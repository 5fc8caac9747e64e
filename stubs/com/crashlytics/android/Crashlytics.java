// Stand-in for Crashlytics (not served here): a Fabric Kit that reports nothing; Fabric.with logs it.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
