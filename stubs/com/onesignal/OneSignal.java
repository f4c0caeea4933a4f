// Stand-in for OneSignal's push SDK (com.onesignal.OneSignal), which no registry here serves:
// a plain recorder of what JordanValley hands it at start; it sends nothing over the network.
package com.onesignal;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class OneSignal {
    /** The handler type the app sets as n (ContextHolder). */
    public interface t_2 {
    }

    public static t_2 n;
    public static boolean o;
    public static Context context;
    public static String appId;
    /** Every call, by name, in the order made. */
    public static final List<String> calls = new ArrayList<>();

    public static void initWithContext(Context c) {
        context = c.getApplicationContext();
        calls.add("initWithContext");
    }

    public static void setAppId(String id) {
        appId = id;
        calls.add("setAppId");
    }

    public static void i() {
        calls.add("i");
    }

    public static void g() {
        calls.add("g");
    }

    public static void I(boolean flag, Object handler) {
        calls.add("I(" + flag + ")");
    }
}
