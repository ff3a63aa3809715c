/*
 * Static helpers over Android APIs that exist from API level 33 on: one registers a back-invoked
 * callback, the other builds package-info flags.
 */
package app.settings2;

import android.content.pm.PackageManager;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class BackCompat {

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        // Priority 0 is the default priority, so system or higher-priority callbacks registered
        // elsewhere still take precedence.
        dispatcher.registerOnBackInvokedCallback(0, callback); // PRIORITY_DEFAULT
    }

    public static PackageManager.PackageInfoFlags newPackageInfoFlags() {
        // Value 0 asks for no optional package details.
        return PackageManager.PackageInfoFlags.of(0L);
    }
}
