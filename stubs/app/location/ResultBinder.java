// Stand-in for Google Play services' internal single-location result binder (not in any published
// library): LocationStatusCallbackStub completes its task with the Status and Location it gets.
package app.location;

import android.location.Location;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class ResultBinder extends LocationStatusCallbackStub {
    public final TaskCompletionSource<Location> completionSource;

    public ResultBinder(TaskCompletionSource<Location> completionSource) {
        this.completionSource = completionSource;
    }
}
