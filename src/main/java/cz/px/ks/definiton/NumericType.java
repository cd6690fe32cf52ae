package cz.px.ks.definiton;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number field: right-aligned, with a fixed count of decimals and a sign column.
 */
public class NumericType extends FieldType {

    private static volatile boolean numPlus = false;

    /** When set, positive numbers are written with '+' instead of a space. */
    public static void setNumPlus(boolean numPlus) {
        NumericType.numPlus = numPlus;
    }

    NumericType(int length, int decimals) {
        super(ID.N, length, decimals);
    }

    @Override
    String format(String value) {
        BigDecimal n = new BigDecimal(value).setScale(decimals, RoundingMode.HALF_UP);
        char sign = n.signum() < 0 ? '-' : numPlus ? '+' : ' ';
        String s = sign + n.abs().toPlainString();
        return " ".repeat(Math.max(0, length - s.length())) + s;
    }

    @Override
    String fromDbRepresentation(String dbValue) {
        String v = dbValue.strip();
        return v.startsWith("+") ? v.substring(1) : v;
    }
}
