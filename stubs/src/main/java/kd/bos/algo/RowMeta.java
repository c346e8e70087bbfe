package kd.bos.algo;

/**
 * Stand-in for the platform: the field names of a {@link DataSet}.
 */
public class RowMeta {

    private final String[] fieldNames;

    public RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames;
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }

    /** The 0-based index of a field, case-insensitive; -1 when there is none. */
    public int indexOf(String name) {
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equalsIgnoreCase(name.trim())) {
                return i;
            }
        }
        return -1;
    }
}
