/*
 * Builds a small PSE API definition in memory with a DummyEndpoint and the test config, then
 * checks Transformer in both directions. fromDatabase turns a DR_IN code and data string into a
 * request or a nako refusal, and toSingleDbRecord formats a PxRecord as a quoted DR_IT data
 * string. No database connection is opened.
 */
package cz.px.ks.local;

import cz.px.ks.TestEnv;
import cz.px.ks.definiton.ApiDefinition;
import cz.px.ks.definiton.FieldType;
import cz.px.ks.definiton.InputFieldDefinition;
import cz.px.ks.definiton.OutputFieldDefinition;
import cz.px.ks.definiton.ServiceCode;
import cz.px.ks.definiton.ServiceDefinition;
import cz.px.ks.model.EndpointPart;
import cz.px.ks.model.Nako;
import cz.px.ks.model.PxRecord;
import cz.px.ks.remote.DummyEndpoint;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TransformerTest {

    static final DummyEndpoint PSE = new DummyEndpoint(EndpointPart.PSE);
    static Transformer transformer;
    static ServiceDefinition order;
    static ServiceDefinition list;

    /** Fields as name, type, length; output fields for a simple return value or a record layout. */
    static ServiceDefinition service(long code, boolean simple, boolean output, Object... fields) {
        ServiceDefinition.Builder b = new ServiceDefinition.Builder(new ServiceCode(code), PSE);
        b.setSimpleReturnValue(simple);
        // fields is a flat list of triples, so i steps by 3 and serves as the field position, 0,
        // 3, 6; for input fields the last argument is false only at position 0.
        for (int i = 0; i < fields.length; i += 3) {
            FieldType t = FieldType.create((String) fields[i + 1], (Integer) fields[i + 2], 0);
            if (output)
                b.addOutputField(new OutputFieldDefinition((String) fields[i], i, (String) fields[i], t, true));
            else
                b.addInputField(new InputFieldDefinition((String) fields[i], i, t, i > 0));
        }
        return b.build();
    }

    @BeforeAll
    static void definition() throws Exception {
        Map<ServiceCode, ServiceDefinition> pse = new HashMap<>();
        order = service(1000150101L, true, false, "SYMBOL", "C", 4, "POZN", "C", 3);
        list = service(1000150102L, false, true, "SYMBOL", "C", 3, "OBR", "B", 2, "POCET", "N", 4);
        // Also registers a definition without fields for 1000140003, which the fake start of
        // 1000140001 resolves to, a feed record layout for 1000110501, and the feed start
        // 1000110001 with DSPCIS.
        for (ServiceDefinition d : new ServiceDefinition[] {order, list, service(1000140003L, false, false),
                service(1000110501L, false, true, "ID", "N", 5), service(1000110001L, false, false, "DSPCIS", "N", 5)})
            pse.put(d.serviceCode(), d);
        // The first map is empty, so only the PSE services exist.
        transformer = new Transformer(new ApiDefinition(Map.of(), pse), TestEnv.config());
    }

    @Test
    void requestWithOptionalFieldAtDefault() {
        // SYMBOL is padded to 4 characters and POZN is 3 blanks: the symbol comes back trimmed and
        // the blank POZN is absent from the params.
        Transformation t = transformer.fromDatabase(7, 1000150101L, "'CEZ ','   '");
        assertNull(t.nako);
        assertSame(PSE, t.request.apiEndpoint);
        assertEquals(Optional.of("CEZ"), t.request.params.getField("SYMBOL"));
        assertEquals(Optional.empty(), t.request.params.getField("POZN"));
        // Numeric input loses its leading spaces, so '   12' gives 12.
        assertEquals(Optional.of("12"), transformer.fromDatabase(8, 1000110001L, "'   12'").request.params.getField("DSPCIS"));
    }

    @Test
    void firstCodeOfGroupIsFakeStart() {
        // Null data is accepted for the 001 code of group 14, which becomes a fake-start request
        // for 1000140003 with no nako; the same code with prefix 15 is refused.
        Transformation t = transformer.fromDatabase(7, 1000140001L, null);
        assertNull(t.nako);
        assertTrue(t.request.isFakeStart());
        assertEquals(new ServiceCode(1000140003L), t.request.serviceCode);
        assertEquals(Nako.BAD_KODSLU, transformer.fromDatabase(7, 1500140001L, null).nako);
    }

    @Test
    void unknownAndFeedRecordCodesAreRefused() {
        assertEquals(Nako.BAD_KODSLU, transformer.fromDatabase(7, 1000199999L, "").nako);
        // A feed record code is refused as well, but t.request is still built with that service
        // code.
        Transformation t = transformer.fromDatabase(7, 1000110501L, "");
        assertEquals(Nako.BAD_KODSLU, t.nako);
        assertEquals(new ServiceCode(1000110501L), t.request.serviceCode);
    }

    @Test
    void singleDbRecordCutsLongValuesAndSkipsBinaryFields() {
        PxRecord r = new PxRecord();
        r.putField("SYMBOL", "ABCDEF");
        r.putField("OBR", "xx");
        // list has SYMBOL C3, OBR B2 and POCET N4: ABCDEF is cut to three characters, the binary
        // field is left out, and the missing POCET becomes four spaces.
        assertEquals("'ABC','    '", transformer.toSingleDbRecord(list, r));
        PxRecord id = new PxRecord();
        id.putField("", "42");
        // For a simple return value the field sits under the empty name and is formatted with the
        // single output field ID, N5, so 42 becomes '   42'.
        assertEquals("'   42'", transformer.toSingleDbRecord(service(1000190102L, true, true, "ID", "N", 5), id));
    }
}
