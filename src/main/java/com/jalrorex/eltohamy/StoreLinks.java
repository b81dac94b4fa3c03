package com.jalrorex.eltohamy;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

/**
 * Store helpers for Googleplay_1612735722_ed6052935f: which store the device has, and turning the
 * Google Play style sublink ("details?id=<package>") into the other stores' links.
 */
final class StoreLinks {
    private static final String SAMSUNG_STORE_PACKAGE = "com.sec.android.app.samsungapps";

    private StoreLinks() {
    }

    static boolean isAmazonDevice() {
        // The manufacturer is compared ignoring case, so "AMAZON" matches too.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The app's package named by the sublink's id parameter, or "" when it names none. */
    private static String packageId(String link) {
        // Only "details?" sublinks count. The scheme prefix lets Uri read the query:
        // "details?id=a.b" gives "a.b", "search?q=x" gives "".
        String id = link.startsWith("details?") ? Uri.parse("store://" + link).getQueryParameter("id") : null;
        return id == null ? "" : id;
    }

    /** The Amazon app store's id for the sublink ("android?p=<package>"), or "" when it has none. */
    static String toAmazonId(String link) {
        String id = packageId(link);
        return id.length() > 0 ? "android?p=" + id : "";
    }

    /**
     * The Samsung store's link for the sublink: its app's own scheme when that app is installed,
     * else its web page; null when the sublink names no package.
     */
    static String resolveLink(Context context, String link) {
        String id = packageId(link);
        if (id.length() == 0) {
            return null;
        }
        try {
            // Throws when the store app is not installed; the catch then gives the web page.
            context.getPackageManager().getPackageInfo(SAMSUNG_STORE_PACKAGE, 0);
            return "samsungapps://ProductDetail/" + id;
        } catch (PackageManager.NameNotFoundException e) {
            return "https://galaxystore.samsung.com/detail/" + id;
        }
    }

    /** Opens the native link when an app answers it, else the web link. */
    static void openLink(Context context, String nativeLink, String webLink) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(nativeLink));
        // Without this check, startActivity would throw ActivityNotFoundException when no app
        // answers the native link.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webLink));
        }
        // Needed because context need not be an Activity, and starting an activity from another
        // context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
