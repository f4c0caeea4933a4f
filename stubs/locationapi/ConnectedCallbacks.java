// Stand-in for Google Play services' internal listener type notified on a client's connect (not
// in any published library). ClientConnectListener only casts to it, so it has no members.
package locationapi;

public interface ConnectedCallbacks {
}
