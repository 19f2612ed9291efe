/*
 * A mutable holder for a long value and an int length.
 */
package app.fetch;

public final class VarintTM {
    public long value;
    public int length;
}
