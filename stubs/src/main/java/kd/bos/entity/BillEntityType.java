package kd.bos.entity;

/**
 * Stand-in for the platform: a bill form's metadata; its bill-type parameter entity is named after it.
 */
public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillTypePara() {
        return getName() + EntityMetadataCache.BILL_TYPE_PARA;
    }
}
