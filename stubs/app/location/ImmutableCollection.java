// Stand-in for Google Play services' internal (shaded) immutable collection type (not in any
// published library): a collection that can be read as an ImmutableList.
package app.location;

import java.util.Collection;

public interface ImmutableCollection<E> extends Collection<E> {
    ImmutableList<E> asList();
}
