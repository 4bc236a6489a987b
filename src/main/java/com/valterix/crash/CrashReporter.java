package com.valterix.crash;

import android.app.Activity;

import com.a.a.a_2;
import com.valterix.compat.CompatUtils;

import io.fabric.sdk.android.c;

/**
 * Every method here does nothing unless CompatUtils reports API 8 or higher.
 */
public class CrashReporter {

    public static void init(Activity activity) {
        if(CompatUtils.isAtLeastApi8()) {
            c.a(activity, new a_2());
        }
    }

    public static void log(String str) {
        if(CompatUtils.isAtLeastApi8()) {
            a_2.e().c_3.a(str);
            // After the string is passed on, a fixed RuntimeException is also passed to a_2.a.
            a_2.a(new RuntimeException("Exception for log's sake"));
        }
    }

    public static void logWithKey(String key, String value) {
        if(CompatUtils.isAtLeastApi8()) {
            a_2.b(key);
            a_2.a(value);
        }
    }

    public static void logException(Throwable e) {
        if(CompatUtils.isAtLeastApi8()) {
            a_2.a(e);
        }
    }
}
