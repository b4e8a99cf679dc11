/*
 * Reads single fields from the cal_commonsetting record through queryOne, returning null when no
 * record exists. Comma-separated settings are split into sets of trimmed, non-blank values. The
 * list of business types that skip balance updates is further parsed into Long ids. Every getter
 * runs its own query.
 */
package kd.fi.cal.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 核算公共设置（cal_commonsetting，取第一行）
 */
public class CommonSettingHelper {

    private CommonSettingHelper() {
    }

    /**
     * 核算维度字段，逗号分隔，可为空
     */
    public static String getCalDimensionStr() {
        return getSetting("caldimension");
    }

    /**
     * 分摊依据字段，逗号分隔，可为空
     */
    public static String getDivideBasisStr() {
        return getSetting("dividebasis");
    }

    /**
     * 扩展字段标识
     */
    public static Set<String> getExFieldSet() {
        return getSettingSet("exfields");
    }

    /**
     * 设置为采购类（purbiztype）或委外入库类（ominbiztype）的业务对象编码
     */
    public static Set<String> getBizEntityNumbers(String settingKey) {
        // The caller passes the setting field name, such as purbiztype or ominbiztype, and
        // receives its values as a set, which is empty when the field is unset.
        return getSettingSet(settingKey);
    }

    /**
     * 不更新余额的业务类型id
     */
    public static Set<Long> getNotUpdBalBizType() {
        Set<Long> bizTypes = new HashSet<>(16);
        for (String bizType : getSettingSet("notupdbalbiztype")) {
            // Every entry must be numeric; a non-numeric entry throws NumberFormatException.
            bizTypes.add(Long.valueOf(bizType));
        }
        return bizTypes;
    }

    private static Set<String> getSettingSet(String field) {
        Set<String> values = new HashSet<>(16);
        String text = getSetting(field);
        if (StringUtils.isNotEmpty(text)) {
            for (String value : text.split(",")) {
                // Empty items are dropped, so "a,,b, " gives {a, b}.
                if (StringUtils.isNotEmpty(value.trim())) {
                    values.add(value.trim());
                }
            }
        }
        return values;
    }

    private static String getSetting(String field) {
        DynamicObject setting = QueryServiceHelper.queryOne("cal_commonsetting", field, null);
        return setting == null ? null : setting.getString(field);
    }
}
