package kd.bos.entity;

/**
 * Stand-in for the platform's metadata cache: every entity is a bill form, except the bill-type
 * parameter entities, whose names end in {@link #BILL_TYPE_PARA}.
 */
public class EntityMetadataCache {

    static final String BILL_TYPE_PARA = "_btpara";

    public static MainEntityType getDataEntityType(String name) {
        return name.endsWith(BILL_TYPE_PARA) ? new ParameterEntityType(name) : new BillEntityType(name);
    }
}
