/*
 * Supplies the entity name of group records through a static method that returns a constant
 * string.
 */
package kd.fi.cal.common.helper;

/**
 * 成组核算模型
 */
public class AcctGroupModelHelper {

    private AcctGroupModelHelper() {
    }

    /**
     * 成组记录实体
     */
    public static String getGroupRecKey() {
        return "cal_grouprecord";
    }
}
