package com.jalrorex.eltohamy;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1612735722_ed6052935f {
    public void runIntent(Context context) {
        String link = context.getApplicationContext().getResources().getString(R.string.Googleplay_1612735722_ed6052935f_sublink);
        if (StoreLinks.isAmazonDevice()) {
            String id = StoreLinks.toAmazonId(link);
            // An empty id means the link could not be converted, so only a toast is shown.
            if (id.length() > 0) {
                StoreLinks.openLink(context, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (StoreLinks.isSamsungDevice()) {
            String uri = StoreLinks.resolveLink(context, link);
            // A null or empty resolution opens nothing and shows no message.
            if (uri != null && !uri.equals("")) {
                StoreLinks.openLink(context, uri, uri);
            }
        } else {
            String web_link;

                // For example, details?id=app goes under /store/apps/ over http, dev? links go
                // under /store/apps/ over https, and anything else goes under /store/.
                if (link.startsWith("details?") || link.startsWith("developer?")) {
                    web_link = "http://play.google.com/store/apps/" + link;
                } else if (link.startsWith("dev?")) {
                    web_link = "https://play.google.com/store/apps/" + link;
                } else {
                    web_link = "http://play.google.com/store/" + link;
                }

            StoreLinks.openLink(context, "market://" + link, web_link);
        }
    }
}
