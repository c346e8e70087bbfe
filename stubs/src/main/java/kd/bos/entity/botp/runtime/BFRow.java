package kd.bos.entity.botp.runtime;

/**
 * Stand-in for the platform: a conversion link, as its source row.
 */
public class BFRow {

    private final BFRowId sId;

    public BFRow(BFRowId sId) {
        this.sId = sId;
    }

    public BFRowId getSId() {
        return sId;
    }
}
