package com.lanrenex.deen;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service, which is not rebuilt: it shows no ads. The screens call it where
 * an ad would be loaded into their ad layout, and their code runs on without one.
 */
final class AdHelper {

    private AdHelper() {
    }

    /** Would load an ad into the layout; leaves it empty. */
    static void loadAd(Activity activity, ViewGroup adLayout) {
    }

    /** Would refresh the ad when a screen comes back; there is none. */
    static void onRestart() {
    }
}
