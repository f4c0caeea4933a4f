/*
 * Delivers one fixed Location to each location listener a listener holder notifies; the location
 * is captured at construction and failed delivery is ignored.
 */
package app.location;

import android.location.Location;

public final class LocationChangedNotifier implements com.google.android.gms.common.api.internal.ListenerHolder.Notifier {
    public final Location location;

    @Override
    public final void notifyListener(Object obj) {
        ((com.google.android.gms.location.LocationListener) obj).onLocationChanged(location);
    }

    @Override
    public final void onNotifyListenerFailed() {
    }

    public LocationChangedNotifier(Location location) {
        this.location = location;
    }
}
