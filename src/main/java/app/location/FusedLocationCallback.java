/*
 * Binder callback receiving location result batches and a signal that updates have ended.
 */
package app.location;

import android.os.IInterface;

import com.google.android.gms.location.LocationResult;

public interface FusedLocationCallback extends IInterface {

    void onLocationResult(LocationResult locationResult);

    void onUpdatesFinished();
}
