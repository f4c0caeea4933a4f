// Stand-in for Google Play services' internal listener handler (not in any published library):
// runs a notifier for a host's listener on the host's looper, through a real ListenerHolder.
package host;

import android.os.Looper;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.ListenerHolders;

public final class ListenerHandler {
    private final ListenerHolder<Object> holder;

    public ListenerHandler(Looper looper, Object listener, String listenerType) {
        holder = ListenerHolders.createListenerHolder(listener, looper, listenerType);
    }

    @SuppressWarnings("unchecked")
    public void notifyListeners(ListenerHolder.Notifier notifier) {
        holder.notifyListener(notifier);
    }
}
