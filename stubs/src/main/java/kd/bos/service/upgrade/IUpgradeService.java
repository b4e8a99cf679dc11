// Stands in for the platform's upgrade hook: called by the upgrade before it runs an app's SQL file.
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
