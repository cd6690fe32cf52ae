package cz.px.ks.definiton;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;

/**
 * Type of a service field and its fixed-width representation in the flat database records.
 */
public class FieldType {

    /** Field types of the API. B, X and Y are left out of flat records and download tables. */
    public enum ID { C, N, D, T, B, X, Y }

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");
    private static final DateTimeFormatter API_TIMESTAMP = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd[ ]['T']HH:mm:ss")
            .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
            .toFormatter();

    final ID id;
    final int length;
    final int decimals;

    /** What a missing value is written as: spaces of the representation length. */
    public final String defaultValue;

    FieldType(ID id, int length, int decimals) {
        this.id = id;
        this.length = length;
        this.decimals = decimals;
        this.defaultValue = " ".repeat(representationLength());
    }

    public static FieldType create(String typ, int delka, int desmis) {
        ID id = ID.valueOf(typ.trim());
        return id == ID.N ? new NumericType(delka, desmis) : new FieldType(id, delka, desmis);
    }

    public boolean is(ID... ids) {
        for (ID i : ids) {
            if (i == id)
                return true;
        }
        return false;
    }

    /** Timestamps are always 26 characters long, other types take their length. */
    public int representationLength() {
        return id == ID.T ? 26 : length;
    }

    /**
     * Fixed-width database text of an API value; a blank value gives the default value, a value
     * that cannot be read as its type is padded as it is.
     */
    public String toDbRepresentation(String apiValue) {
        if (apiValue == null || apiValue.isBlank())
            return defaultValue;
        try {
            return pad(format(apiValue.strip()));
        }
        catch (DateTimeParseException | NumberFormatException e) {
            return pad(apiValue);
        }
    }

    String format(String value) {
        switch (id) {
            case D:
                return LocalDate.parse(value.substring(0, Math.min(10, value.length())), DATE).format(DATE);
            case T:
                return LocalDateTime.parse(value, API_TIMESTAMP).format(TIMESTAMP);
            default:
                return value;
        }
    }

    private String pad(String s) {
        int missing = representationLength() - s.length();
        return missing > 0 ? s + " ".repeat(missing) : s;
    }

    /** API value of a flat database value. */
    String fromDbRepresentation(String dbValue) {
        return dbValue.strip();
    }

    /** Typed JDBC value of an API value, null for a blank one. */
    public Object toDbObject(String apiValue) {
        if (apiValue == null || apiValue.isBlank())
            return null;
        String v = apiValue.strip();
        switch (id) {
            case N:
                return new BigDecimal(v);
            case D:
                return Date.valueOf(format(v));
            case T:
                return Timestamp.valueOf(LocalDateTime.parse(v, API_TIMESTAMP));
            default:
                return v;
        }
    }
}
