package cz.px.ks.definiton;

/**
 * Input field of a service and its place in the flat DR_IN data.
 */
public class InputFieldDefinition {

    private final String name;
    final int poradi;
    private final FieldType type;
    private final boolean optional;

    /** 0-based start of the value in the flat data, set when the service definition is built. */
    int start;

    public InputFieldDefinition(String name, int poradi, FieldType type, boolean optional) {
        this.name = name;
        this.poradi = poradi;
        this.type = type;
        this.optional = optional;
    }

    public String name() {
        return name;
    }

    public FieldType type() {
        return type;
    }

    public boolean isOptional() {
        return optional;
    }

    private String rawValue(String data) {
        int end = start + type.representationLength();
        return data.length() < end ? type.defaultValue : data.substring(start, end);
    }

    /** API value of this field in the flat data. */
    public String extractFromDbRecord(String data) {
        return type.fromDbRepresentation(rawValue(data));
    }

    public boolean isDefaultValue(String data) {
        return rawValue(data).equals(type.defaultValue);
    }
}
