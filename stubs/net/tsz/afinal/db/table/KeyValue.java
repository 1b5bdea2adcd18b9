// Stand-in for the afinal library (net.tsz.afinal): one column name and the value to write to it.
package net.tsz.afinal.db.table;

public class KeyValue {
    private final String key;
    private final Object value;

    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
