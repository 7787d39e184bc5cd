/**
 * Growable array list of non-null objects with a public size count. add doubles the backing array
 * (starting at 10) when it is full. remove finds the first equal element and shifts later ones
 * down through removeAt. clear drops every reference and returns to a capacity of 10. The typed
 * getters cast an entry to ItemInfo or Skill, and getInt parses an entry's text as an int.
 */
public final class ObjectList {

    private Object[] items;

    public int size;

    public ObjectList() {
        this(10);
    }

    private ObjectList(int capacity) {
        this(capacity, 0);
    }

    private ObjectList(int capacity, int size) {
        items = new Object[capacity];
        this.size = size;
    }

    public final void add(Object o) {
        // Null is ignored, so every slot below size holds an object and the equals calls in remove
        // and indexOf have a receiver.
        if (o == null) {
            return;
        }
        ensureCapacity(size + 1);
        items[size++] = o;
    }

    private void ensureCapacity(int minCapacity) {
        int length;
        length = items.length;
        if (minCapacity > length) {
            Object[] old;
            int newCapacity;
            old = items;
            // Doubles the capacity, or jumps straight to minCapacity if doubling is not enough;
            // for example, length 10 needing 11 grows to 20. Only the first size slots are copied
            // across.
            if ((newCapacity = length * 2) < minCapacity) {
                newCapacity = minCapacity;
            }
            items = new Object[newCapacity];
            System.arraycopy(old, 0, items, 0, size);
        }
    }

    public final void remove(Object o) {
        if (o == null) {
            return;
        }
        int i = 0;
        while (i < size) {
            // Uses the stored element's equals and removes only the first match; later duplicates
            // stay.
            if (items[i].equals(o)) {
                removeAt(i);
                return;
            }
            ++i;
        }
    }

    public final void removeAt(int index) {
        if (index < 0 || index > size) {
            throw new ArrayIndexOutOfBoundsException(new StringBuffer().append(index).append(" index <> ").append(size).toString());
        }
        int moveCount;
        // Counts the elements after index and shifts them left one slot, then nulls the freed last
        // slot so it keeps no reference. For example, size 5 and index 1 move 3 elements.
        moveCount = size - 1 - index;
        System.arraycopy(items, index + 1, items, index, moveCount);
        items[--size] = null;
    }

    public final void clear() {
        int i = 0;
        while (i < items.length) {
            items[i] = null;
            ++i;
        }
        // The old array is emptied before it is replaced by a new 10-slot array.
        items = new Object[10];
        size = 0;
    }

    public final Object get(int index) {
        if (index < 0 || index > size) {
            throw new ArrayIndexOutOfBoundsException(new StringBuffer().append(index).append(" index <> ").append(size).toString());
        }
        return items[index];
    }

    public final int indexOf(Object o) {
        int i = 0;
        while (i < size) {
            if (items[i].equals(o)) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    public final void copyTo(Object[] dest) {
        // dest must hold at least size elements; only the live prefix is copied.
        System.arraycopy(items, 0, dest, 0, size);
    }

    public final boolean isEmpty() {
        if (size == 0) {
            return true;
        }
        return false;
    }

    public final int getInt(int index) {
        try {
            return Integer.parseInt(getString(index));
        } catch (ClassCastException cce) {
            try {
                return ((Integer)get(index)).intValue();
            } catch (NumberFormatException nfe) {
                throw new NumberFormatException("NumberIllegalFormat");
            }
        }
    }

    private String getString(int index) {
        try {
            return get(index).toString();
        } catch (Exception ex) {
            return "";
        }
    }

    public final ItemInfo getItemInfo(int index) {
        return (ItemInfo)get(index);
    }

    public final Skill getSkill(int index) {
        return (Skill)get(index);
    }

}
