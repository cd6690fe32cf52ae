package cz.px.ks.local;

import cz.px.ks.config.Config;
import cz.px.ks.config.Trace;
import cz.px.ks.definiton.ApiDefinition;
import cz.px.ks.definiton.FieldType;
import cz.px.ks.definiton.InputFieldDefinition;
import cz.px.ks.definiton.OutputFieldDefinition;
import cz.px.ks.definiton.ServiceCode;
import cz.px.ks.definiton.ServiceDefinition;
import cz.px.ks.model.Cisprik;
import cz.px.ks.model.Nako;
import cz.px.ks.model.PxRecord;
import cz.px.ks.model.PxRequest;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Converts between the flat DB string records and API requests and records.
 */
public class Transformer {
    private static final Logger LOG = LogManager.getLogger(Transformer.class);

    private final ApiDefinition definition;
    private final Config config;
    private final char numPlus;

    public Transformer(ApiDefinition definition, Config config) {
        this.definition = definition;
        this.config = config;
        numPlus = config.dbNumPlus() ? '+' : ' ';
    }

    /**
     * Build request and simultaneously validate string data structure
     * @param cisprik cisprik
     * @param kodslu kodslu
     * @param data string data structure
     * @return request, together with an error code if the service is not supported
     */
    Transformation fromDatabase(long cisprik, long kodslu, String data) {
        if (Trace.databaseRead)
            Trace.LOG.trace(String.format("Read from DB: %d:%d '%s'", kodslu, cisprik, (data != null) ? data.stripTrailing() : "-null-"));

        ServiceCode sc = new ServiceCode(kodslu);
        Cisprik cp = new Cisprik(cisprik);
        Optional<ServiceDefinition> def = definition.get(sc);

        // Feed control codes are excluded here. A fake start request has no parameters and is
        // flagged so that ResponseWriter skips DR_IT for it.
        if (sc.codeWithinGroup() == 1 && !sc.isFeedControl()) {
            // first code within a group starts KS: a fake start request is built from service 40003 with the same version
            ServiceCode sc003 = new ServiceCode(40003).withVersion(sc);
            Optional<ServiceDefinition> fakeDef = definition.get(sc003);
            if (fakeDef.isPresent()) {
                PxRequest fakeRequest = new PxRequest(cp, sc003, fakeDef.get().endpoint(), null);
                fakeRequest.setFakeStart(true);
                return new Transformation(fakeRequest);
            }
            else {
                // version not supported => just put error
                PxRequest partialRequest = new PxRequest(cp, sc, null, null);
                return new Transformation(partialRequest, Nako.BAD_KODSLU);
            }
        }

        // A defined service with a feed code still falls through to BAD_KODSLU.
        if (def.isPresent() && sc.isNotFeed()) {
            PxRequest request = new PxRequest(cp, sc, def.get().endpoint(), paramsFromDrInData(def.get(), data));
            return new Transformation(request);
        }

        // bad service
        PxRequest partialRequest = new PxRequest(cp, sc, null, null);
        return new Transformation(partialRequest, Nako.BAD_KODSLU);
    }

    /**
     * Null data is read as empty. An optional field whose data equals its default value is left
     * out of the record. A service without input fields gives null, so the request has no
     * parameters.
     */
    private PxRecord paramsFromDrInData(ServiceDefinition def, String data) {
        if (data == null)
            data = "";

        if (def.containsInputFields()) {
            // data in flat format
            PxRecord r = new PxRecord();
            for (InputFieldDefinition f : def.inputFields()) {
                if (f.type().is(FieldType.ID.B, FieldType.ID.X, FieldType.ID.Y))
                    continue;
                if (f.isOptional() && f.isDefaultValue(data))
                    continue;
                String val = f.extractFromDbRecord(data);
                r.putField(f.name(), val);
            }
            return r;
        }

        // no parameters
        return null;
    }

    /**
     * Each value is single-quoted and joined with "," without spaces, and fields of types B, X and
     * Y are skipped. For example, two fields give "'AB','12'". A simple return value uses only the
     * first output field.
     */
    public String toSingleDbRecord(ServiceDefinition service, PxRecord fields) {
        if (service.isSimpleReturnValue()) {
            // simple return value, stored under an empty key
            OutputFieldDefinition f = service.outputFields().iterator().next();
            return "'" + formatFieldToString(f.type(), fields.getField(""), service.serviceCode(), f.name()) + "'";
        }

        StringBuilder b = new StringBuilder();

        boolean comma = false;

        for (OutputFieldDefinition f : service.outputFields()) {
            if (f.type().is(FieldType.ID.B, FieldType.ID.X, FieldType.ID.Y))
                continue;

            if (comma)
                b.append(",");
            b.append("'");
            b.append(formatFieldToString(f.type(), fields.getField(f.name()), service.serviceCode(), f.name()));
            b.append("'");

            comma = true;
        }

        return b.toString();
    }

    /**
     * Format xml content field to string database format
     * @param f field type
     * @param xmlValue field value
     * @param sc service code, not used
     * @param fName field name, not used
     * @return formatted value, truncated to the representation length, or the default value if missing
     */
    private String formatFieldToString(FieldType f, Optional<String> xmlValue, ServiceCode sc, String fName) {
        if (xmlValue.isPresent()) {
            String s = f.toDbRepresentation(xmlValue.get());
            // Values are cut to the representation length. For example, with length 5, "ABCDEFG"
            // becomes "ABCDE". The default value for a missing field is neither converted nor cut.
            if (s.length() > f.representationLength()) {
                // data too long
                s = s.substring(0, f.representationLength());
            }
            return s;
        }
        else {
            // missing value
            return f.defaultValue;
        }
    }



}
