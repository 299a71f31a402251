package com.lanrenex.deen;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * The app store this build is published in, and opening a store link.
 */
final class MarketLinks {

    static final String PLAY = "play";
    static final String AMAZON = "amazon";
    static final String OTHER = "other";

    /** The store this build is for. */
    static String store = PLAY;
    /** With {@link #OTHER}: the other market's link to an app, ending where its package name goes. */
    static String otherMarketLink = "";

    private MarketLinks() {
    }

    static boolean isAmazonStore() {
        return AMAZON.equals(store);
    }

    static boolean isOtherMarket() {
        return OTHER.equals(store);
    }

    /**
     * The package named by a "details?id=..." sublink, or "" when it names none.
     */
    static String extractPackageName(String sublink) {
        if (sublink.startsWith("details?")) {
            for (String param : sublink.substring("details?".length()).split("&")) {
                if (param.startsWith("id=")) {
                    return param.substring("id=".length());
                }
            }
        }
        return "";
    }

    /**
     * The other market's link to the package of the sublink; "" when either is unknown.
     */
    static String getOtherMarketLink(Context context, String sublink) {
        String packageName = extractPackageName(sublink);
        return otherMarketLink.isEmpty() || packageName.isEmpty() ? "" : otherMarketLink + packageName;
    }

    /**
     * Opens link, else fallback, else tells the user neither could be opened.
     */
    static void openLink(Context context, String link, String fallback) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallback)));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
