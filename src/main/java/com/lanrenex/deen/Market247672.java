/*
 * Opens the store page named by a string resource, choosing link formats by which store
 * MarketLinks reports: Amazon, another market, or Google Play otherwise. Each branch builds two
 * links and passes both to MarketLinks.openLink.
 */
package com.lanrenex.deen;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market247672 {
    public void runIntent(Context context) {
        // The application context is used only to read resources; the caller's context still goes
        // to Toast and openLink.
        final Context appContext = context.getApplicationContext();
        Resources resources = appContext.getResources();
        String sublink = resources.getString(R.string.Market247672_sublink);
        if (MarketLinks.isAmazonStore()) {
            String packageName = MarketLinks.extractPackageName(sublink);
            // An empty extracted package name means no Amazon link can be built, so a short toast
            // is shown.
            if (packageName.length() > 0) {
                String link1 = "amzn://apps/" + packageName;
                String link2 = "http://www.amazon.com/gp/mas/dl/" + packageName;
                MarketLinks.openLink(context, link1, link2);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinks.isOtherMarket()) {
            String link1 = MarketLinks.getOtherMarketLink(context, sublink);
            String link2 = link1;
            // A null or empty link opens nothing and shows no message.
            if ( (link1 != null) && (! link1.equals("")) ) {
                MarketLinks.openLink(context, link1, link2);
            }
        } else {
            String link1 = "market://" + sublink;
            String link2;
            if ( (! sublink.startsWith("details?")) && (! sublink.startsWith("developer?")) ) {
                if (sublink.startsWith("dev?")) {
                    link2 = "https://play.google.com/store/apps/" + sublink;
                } else {
                    link2 = "http://play.google.com/store/" + sublink;
                }
            } else {
                link2 = "http://play.google.com/store/apps/" + sublink;
            }
            MarketLinks.openLink(context, link1, link2);
        }
    }
}
