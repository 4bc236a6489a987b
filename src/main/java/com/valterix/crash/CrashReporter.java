/*
 * Forwards logs and exceptions to Crashlytics, which init registers through Fabric with an
 * Activity. Every method does nothing unless CompatUtils reports API 8 or higher, which is never
 * the case on devices where the SDK_INT field is missing.
 */
package com.valterix.crash;

import android.app.Activity;

import com.crashlytics.android.Crashlytics;
import com.valterix.compat.CompatUtils;

import io.fabric.sdk.android.Fabric;

public class CrashReporter {

    public static void init(Activity activity) {
        if(CompatUtils.isAtLeastApi8()) {
            Fabric.with(activity, new Crashlytics());
        }
    }

    public static void log(String str) {
        if(CompatUtils.isAtLeastApi8()) {
            Crashlytics.getInstance().core.log(str);
            // After the string is passed on, a fixed RuntimeException is also passed to Crashlytics.logException.
            Crashlytics.logException(new RuntimeException("Exception for log's sake"));
        }
    }

    public static void logWithKey(String key, String value) {
        if(CompatUtils.isAtLeastApi8()) {
            // The key is stored as the user identifier, and the value is logged as a plain
            // message.
            Crashlytics.setUserIdentifier(key);
            Crashlytics.log(value);
        }
    }

    public static void logException(Throwable e) {
        if(CompatUtils.isAtLeastApi8()) {
            Crashlytics.logException(e);
        }
    }
}
