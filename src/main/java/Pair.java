/**
 * Holds a count alongside an array of short values, with no behaviour.
 */
public final class Pair {

    public int count;

    public short[] values;

}
