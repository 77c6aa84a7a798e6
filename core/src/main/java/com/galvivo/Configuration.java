package com.galvivo;

import android.content.Context;

/**
 * The application context of the SDK, set by {@link com.galvivo.base.HiveInitializer}.
 */
public class Configuration {
    public static Context context;

    public static Context getContext() {
        return context;
    }
}
