/*
 * Immutable request number compared by value, so equal numbers from different sources are equal
 * and hash alike. The text constructor strips surrounding blanks and turns null or blank text into
 * zero. Any other text that is not a number throws NumberFormatException from Long.parseLong.
 */
package cz.px.ks.model;

/**
 * Request number; feed records carry the server's own.
 */
public final class Cisprik {

    public static final Cisprik ZERO = new Cisprik(0L);

    private final long value;

    public Cisprik(long value) {
        this.value = value;
    }

    /** A blank text is zero. */
    public Cisprik(String value) {
        this(value == null || value.isBlank() ? 0L : Long.parseLong(value.strip()));
    }

    public long value() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Cisprik && ((Cisprik) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
