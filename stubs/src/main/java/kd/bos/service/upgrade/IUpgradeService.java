package kd.bos.service.upgrade;

/**
 * Stand-in for the platform: an upgrade service the platform runs before an upgrade's SQL.
 */
public interface IUpgradeService {

    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        return result;
    }
}
