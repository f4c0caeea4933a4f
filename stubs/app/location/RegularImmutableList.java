// Stand-in for Google Play services' internal (shaded) array-backed immutable list (not in any
// published library): the first count elements of an array.
package app.location;

public final class RegularImmutableList<E> extends ImmutableList<E> {
    public static final RegularImmutableList<Object> EMPTY_LIST = new RegularImmutableList<>(0, new Object[0]);
    private final int count;
    private final Object[] elements;

    public RegularImmutableList(int count, Object[] elements) {
        this.count = count;
        this.elements = elements;
    }

    @Override
    @SuppressWarnings("unchecked")
    public E get(int index) {
        if (index < 0 || index >= count) throw new IndexOutOfBoundsException("index " + index + ", size " + count);
        return (E) elements[index];
    }

    @Override
    public int size() {
        return count;
    }

    @Override
    public boolean isPartialView() {
        return count < elements.length;
    }
}
