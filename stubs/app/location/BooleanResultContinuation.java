// Stand-in for Google Play services' internal continuation of the fused location client's tasks:
// turns a Task<Boolean> into a Task<Void>, failed with an ApiException when the answer is false.
package app.location;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Continuation;

public final class BooleanResultContinuation {
    public static final Continuation<Boolean, Void> TO_VOID = task -> {
        if (!task.getResult()) {
            throw new ApiException(new Status(CommonStatusCodes.ERROR, "the location service answered false"));
        }
        return null;
    };

    private BooleanResultContinuation() {
    }
}
