// Stand-in for Google Play services' internal (shaded) immutable list (not in any published
// library): a read-only list; a partial view shares a larger backing array.
package app.location;

import java.util.AbstractList;

public abstract class ImmutableList<E> extends AbstractList<E> implements ImmutableCollection<E> {
    @Override
    public ImmutableList<E> asList() {
        return this;
    }

    public abstract boolean isPartialView();
}
