/* Stand-in for the host platform (kd.bos), which is not to be had here: only the members this module calls. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;

/** A row: field name to value. */
public class DynamicObject extends LinkedHashMap<String, Object> {
    public long getLong(String field) {
        return ((Number) get(field)).longValue();
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String field) {
        return (BigDecimal) get(field);
    }
}
