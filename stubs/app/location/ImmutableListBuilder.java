// Stand-in for Google Play services' internal (shaded) immutable list builder (not in any
// published library). ClientIdentity only reads the shared ImmutableList.EMPTY entry and calls
// nothing on it, so it has no members.
package app.location;

public final class ImmutableListBuilder {
}
