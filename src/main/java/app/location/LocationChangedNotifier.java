package app.location;

import android.location.Location;

/**
 * Forwards one location to each registered location listener.
 */
public final class LocationChangedNotifier implements api.ListenerHolder.Notifier {
    public final Location location;

    @Override
    public final void notifyListener(Object obj) {
        ((locationapi.LocationListener) obj).onLocationChanged(location);
    }

    @Override
    public final void onNotifyComplete() {
    }

    public LocationChangedNotifier(Location location) {
        this.location = location;
    }
}
