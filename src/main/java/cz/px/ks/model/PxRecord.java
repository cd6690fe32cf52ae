/*
 * Named field values kept in a LinkedHashMap, so forEach and toString follow insertion order.
 * putField with an existing name replaces the value and keeps its position. getField is empty for
 * a name never put or put with null, and getMandatoryField turns that into an
 * IllegalArgumentException naming the field. A map given to the constructor is used as is, so
 * later changes to it show in the record.
 */
package cz.px.ks.model;

import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.function.BiConsumer;

/**
 * One record: field values by name, in their order.
 */
public class PxRecord {

    private final LinkedHashMap<String, String> fields;

    public PxRecord() {
        this(new LinkedHashMap<>());
    }

    public PxRecord(LinkedHashMap<String, String> fields) {
        this.fields = fields;
    }

    public void putField(String name, String value) {
        fields.put(name, value);
    }

    public Optional<String> getField(String name) {
        return Optional.ofNullable(fields.get(name));
    }

    public String getMandatoryField(String name) {
        return getField(name).orElseThrow(() -> new IllegalArgumentException("Missing field: " + name));
    }

    public void forEach(BiConsumer<String, String> action) {
        fields.forEach(action);
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
