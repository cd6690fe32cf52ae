package cz.px.ks.definiton;

/**
 * Output field of a service; dbName is the column it is written to in a download table.
 */
public class OutputFieldDefinition {

    private final String name;
    final int poradi;
    public final String dbName;
    private final FieldType type;
    private final boolean optional;

    public OutputFieldDefinition(String name, int poradi, String dbName, FieldType type, boolean optional) {
        this.name = name;
        this.poradi = poradi;
        this.dbName = dbName;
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
}
