/*
 * Checks which link the store opener starts on default, Amazon and Samsung devices. answer() makes
 * the package manager resolve one exact VIEW link, so the opener's choice between a store app link
 * and a web page depends on which links resolve and, for Samsung, on whether its store package is
 * installed. opened() takes the next started activity and returns its link.
 */
package com.jalrorex.eltohamy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only a VIEW intent with exactly this data resolves; every other link stays unresolved.
     */
    private void answer(String link) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "store.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
    }

    /**
     * Throws if nothing was started, and fails if the start was not a VIEW intent.
     */
    private String opened() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void googlePlayOpensTheMarketLinkOrElseTheWebPage() {
        // No link resolves yet, so the opener falls back to the web page.
        new Googleplay_1612735722_ed6052935f().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=com.jalrorex.eltohamy", opened());

        answer("market://details?id=com.jalrorex.eltohamy");
        new Googleplay_1612735722_ed6052935f().runIntent(app);
        assertEquals("market://details?id=com.jalrorex.eltohamy", opened());
    }

    @Test
    public void amazonDeviceOpensItsStoreOrTellsWhenTheLinkHasNoId() {
        ShadowBuild.setManufacturer("Amazon");
        answer("amzn://apps/android?p=com.jalrorex.eltohamy");
        new Googleplay_1612735722_ed6052935f().runIntent(app);
        assertEquals("amzn://apps/android?p=com.jalrorex.eltohamy", opened());

        // The sublink resource is replaced by a link without the app id, which the opener refuses:
        // nothing starts, and a toast reports it.
        new Googleplay_1612735722_ed6052935f().runIntent(new ResourceOverrides(app,
                R.string.Googleplay_1612735722_ed6052935f_sublink, "developer?id=Someone"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void samsungDeviceOpensItsStoreAppWhenInstalledElseItsWebPage() {
        ShadowBuild.setManufacturer("samsung");
        new Googleplay_1612735722_ed6052935f().runIntent(app);
        assertEquals("https://galaxystore.samsung.com/detail/com.jalrorex.eltohamy", opened());

        // With the store package installed and its link resolving, the app link replaces the web
        // page.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.sec.android.app.samsungapps";
        shadowOf(app.getPackageManager()).installPackage(store);
        answer("samsungapps://ProductDetail/com.jalrorex.eltohamy");
        new Googleplay_1612735722_ed6052935f().runIntent(app);
        assertEquals("samsungapps://ProductDetail/com.jalrorex.eltohamy", opened());
    }
}
