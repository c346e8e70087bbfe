package kd.bos.entity.botp.runtime;

/**
 * Stand-in for the platform: the entity a conversion table id stands for.
 */
public class TableDefine {

    private final String entityNumber;

    public TableDefine(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
