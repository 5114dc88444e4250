package com.solnotia.burung.kacer.lengkap.bara;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens a store link: the store app's URI first, then the web page when no app takes it.
 */
final class MarketLauncher {
    /** Set for a build meant for the Amazon store. */
    static boolean amazonBuild;
    /** Set for a build meant for another store whose app answers market:// links. */
    static boolean alternativeMarketBuild;

    private MarketLauncher() {
    }

    static boolean isAmazon() {
        return amazonBuild;
    }

    static boolean isAlternativeMarket() {
        return alternativeMarketBuild;
    }

    /** The id= value of a store link such as details?id=..., or "" when it has none. */
    static String extractAppId(String url) {
        Uri uri = Uri.parse("market://" + url);
        String id = uri.getQueryParameter("id");
        return id != null ? id : "";
    }

    static String getMarketUri(Context context, String url) {
        return "market://" + url;
    }

    /**
     * Only ActivityNotFoundException moves on to the next step; any other exception from
     * startActivity is not caught here.
     */
    static void launch(Context context, String appUri, String webUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUri)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
