/*
 * Keeps one Context in a final field, in an object that can be handed to OneSignal as a
 * OneSignal.t_2.
 */
package com.dalritro.jordanvalley;

import android.content.Context;

import com.onesignal.OneSignal;

public final class ContextHolder implements OneSignal.t_2 {
    public final Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
