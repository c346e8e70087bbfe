package kd.bos.entity.botp.runtime;

/**
 * Stand-in for the platform: one bill row in a conversion link: table, bill and entry.
 */
public class BFRowId {

    private final Long tableId;

    private final Long billId;

    private final Long entryId;

    public BFRowId(Long tableId, Long billId, Long entryId) {
        this.tableId = tableId;
        this.billId = billId;
        this.entryId = entryId;
    }

    public Long getTableId() {
        return tableId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }
}
