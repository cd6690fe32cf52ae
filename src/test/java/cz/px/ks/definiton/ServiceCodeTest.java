/*
 * Pins the digit layout of ServiceCode, as these cases show: the web-service form is S plus the
 * last five digits, and withVersion takes the leading five digits from another code. feedKind
 * follows the sixth and seventh digits, with 11 general, 12 private and 14 none. Codes ending 001
 * or 999 in groups 11 and 12 are feed control.
 */
package cz.px.ks.definiton;

import cz.px.ks.model.FeedKind;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServiceCodeTest {

    @Test
    void partsAndVersion() {
        ServiceCode sc = ServiceCode.from("1000140397");
        assertEquals(397, sc.codeWithinGroup());
        assertEquals("S40397", sc.forWS());
        assertEquals(1000140397, sc.toInt());
        // Example: S40397 takes the prefix 15001 from the version code, giving 1500140397.
        assertEquals(new ServiceCode(1500140397L), ServiceCode.fromWS("S40397").withVersion(new ServiceCode(1500110001L)));
        assertEquals("S00042", new ServiceCode(1000100042L).forWS());
    }

    @Test
    void feedGroups() {
        assertTrue(new ServiceCode(1000110001L).isFeedControl());
        assertTrue(new ServiceCode(1500120999L).isFeedControl());
        assertFalse(new ServiceCode(1000140001L).isFeedControl());
        assertFalse(new ServiceCode(1000110501L).isFeedControl());

        assertFalse(new ServiceCode(1000110501L).isNotFeed());
        assertTrue(new ServiceCode(1000120001L).isNotFeed());
        assertTrue(new ServiceCode(1000150101L).isNotFeed());

        assertEquals(FeedKind.GENERAL_FEED, new ServiceCode(1000110999L).feedKind());
        assertEquals(FeedKind.PRIVATE_FEED, new ServiceCode(1500120001L).feedKind());
        assertEquals(FeedKind.NO_FEED, new ServiceCode(1000140001L).feedKind());
    }
}
