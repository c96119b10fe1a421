// Stand-in for the ads SDK (play-services-ads, not served): nothing to set up, no network.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
