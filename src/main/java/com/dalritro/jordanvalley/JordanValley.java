/*
 * Application start-up. On Android N and later it first replaces the StrictMode VM policy. It then
 * initialises OneSignal with this application and an app id, stores a ContextHolder for the
 * application context on OneSignal, and makes further OneSignal calls.
 */
package com.dalritro.jordanvalley;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.StrictMode;

import com.onesignal.OneSignal;

public class JordanValley extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }

        Context context = getApplicationContext();

        OneSignal.initWithContext(this);
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID");
        // The holder wraps the application context, not this Application object.
        OneSignal.n = new ContextHolder(context);

        if (OneSignal.o) {
            OneSignal.i();
        }

        OneSignal.g();
        OneSignal.I(false, null);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
    }
}
