package app.location;

import android.os.IInterface;

/**
 * Binder callback for fused location results and for the end of updates.
 */
public interface FusedLocationCallback extends IInterface {

    void onLocationResult(LocationResult locationResult);

    void onUpdatesFinished();
}
