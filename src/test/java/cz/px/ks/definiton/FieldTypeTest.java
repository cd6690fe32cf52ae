/*
 * Unit checks of FieldType conversions and of input field extraction, with no database involved.
 * Character fields are padded, timestamps are normalised to six fraction digits, numbers are
 * right-aligned with a plus sign only while NumericType's static plus flag is on, and blank
 * numbers become null. The flag is global, so it is reset after every test.
 */
package cz.px.ks.definiton;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FieldTypeTest {

    /**
     * Resets the static flag so that a test turning it on doesn't change the output of later
     * tests.
     */
    @AfterEach
    void resetNumPlus() {
        NumericType.setNumPlus(false);
    }

    @Test
    void representations() {
        // C fields are left-aligned and space-padded to the declared length, so an empty value
        // becomes five spaces.
        assertEquals("AB   ", FieldType.create("C", 5, 0).toDbRepresentation("AB"));
        assertEquals("     ", FieldType.create("C", 5, 0).toDbRepresentation(""));
        assertEquals("2026-12-18", FieldType.create("D", 10, 0).toDbRepresentation("2026-12-18"));
        FieldType t = FieldType.create("T", 8, 0);
        // T ignores the declared length 8: the representation has 26 characters, with date, a
        // space, time and six fraction digits; both a T separator and a missing fraction are
        // accepted.
        assertEquals(26, t.representationLength());
        assertEquals("2026-12-18 10:11:12.500000", t.toDbRepresentation("2026-12-18T10:11:12.5"));
        assertEquals("2026-12-18 10:11:12.000000", t.toDbRepresentation("2026-12-18 10:11:12"));
    }

    @Test
    void numbersAreRightAlignedWithSign() {
        FieldType n = FieldType.create("N", 9, 2);
        // Width 9 with 2 decimals: 12.5 becomes 12.50, five characters padded with four spaces,
        // and -3 becomes -3.00.
        assertEquals("    12.50", n.toDbRepresentation("12.5"));
        assertEquals("    -3.00", n.toDbRepresentation("-3"));
        NumericType.setNumPlus(true);
        // With the flag set, positive numbers get a leading plus within the same width; scale 0
        // gives no decimal point.
        assertEquals("   +12.50", n.toDbRepresentation("12.5"));
        assertEquals("   +7", FieldType.create("N", 5, 0).toDbRepresentation("7"));
    }

    @Test
    void typedDatabaseValues() {
        assertEquals(new BigDecimal("12.5"), FieldType.create("N", 9, 2).toDbObject("12.5"));
        assertEquals(Date.valueOf("2026-12-18"), FieldType.create("D", 10, 0).toDbObject("2026-12-18"));
        assertEquals(Timestamp.valueOf("2026-12-18 10:11:12.5"), FieldType.create("T", 26, 0).toDbObject("2026-12-18T10:11:12.5"));
        // A blank numeric value becomes SQL null, not zero.
        assertNull(FieldType.create("N", 9, 2).toDbObject(" "));
    }

    @Test
    void inputFieldsAreReadAtTheirOffsets() {
        // Fields are added out of position order and the builder has no endpoint. The B field at
        // position 2 has no slot in the data string below, so CENA's value comes second.
        ServiceDefinition.Builder b = new ServiceDefinition.Builder(new ServiceCode(1000150101L), null);
        InputFieldDefinition price = new InputFieldDefinition("CENA", 3, FieldType.create("N", 9, 2), false);
        InputFieldDefinition blob = new InputFieldDefinition("BLOB", 2, FieldType.create("B", 4, 0), true);
        InputFieldDefinition name = new InputFieldDefinition("JMENO", 1, FieldType.create("C", 4, 0), true);
        b.addInputField(price);
        b.addInputField(blob);
        b.addInputField(name);
        b.build();

        String data = "'AB  ','   +12.50'";
        assertEquals("AB", name.extractFromDbRecord(data));
        // Extraction trims the padding and drops the plus sign but keeps both decimals.
        assertEquals("12.50", price.extractFromDbRecord(data));
        assertFalse(name.isDefaultValue(data));
        assertTrue(name.isDefaultValue("'    ','   +12.50'"));
        // A record that ends before CENA's value counts as default for CENA.
        assertTrue(price.isDefaultValue("'AB  ','"));
    }
}
