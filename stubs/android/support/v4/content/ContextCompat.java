/*
 * Stand-in for the support library's ContextCompat, which is not served anywhere we can reach:
 * hands on to the framework's Context.startForegroundService.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public final class ContextCompat {
    private ContextCompat() {
    }

    public static void startForegroundService(Context context, Intent intent) {
        // This always makes the API 26 call. The support class uses startService below it.
        context.startForegroundService(intent);
    }
}
