package com.solnotia.burung.kacer.lengkap.bara;

import android.content.Context;
import android.widget.Toast;

public class Market140181 {
    public void runIntent(Context context) {
        final String url = context.getApplicationContext().getResources().getString(R.string.Market140181_sublink);
        if (MarketLauncher.isAmazon()) {
            final String appId = MarketLauncher.extractAppId(url);
            // An empty id means none could be extracted, so a toast replaces the launch.
            if (appId.length() > 0) {
                MarketLauncher.launch(context,
                        "amzn://apps/" + appId,
                        "http://www.amazon.com/gp/mas/dl/" + appId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLauncher.isAlternativeMarket()) {
            final String marketUri = MarketLauncher.getMarketUri(context, url);
            // A null or empty URI launches nothing and, unlike the Amazon branch, shows no
            // message.
            if (marketUri != null && !marketUri.equals("")) {
                MarketLauncher.launch(context, marketUri, marketUri);
            }
        } else {
            final String marketUrl = "market://" + url;
            // details and developer links live under store/apps/, everything else directly under store/
            final String webUrl = url.startsWith("details?") || url.startsWith("developer?") ?
                    "http://play.google.com/store/apps/" + url :
                    "http://play.google.com/store/" + url;
            MarketLauncher.launch(context, marketUrl, webUrl);
        }
    }
}
