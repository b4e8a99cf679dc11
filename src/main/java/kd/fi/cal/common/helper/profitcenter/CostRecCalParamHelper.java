/*
 * Converts one group of price parameters between its comma-joined string and a list of values in
 * PARAM_KEYS order, and reads single values by key name. fromStr2ParamValues and
 * serParamValues2Str are inverses: empty strings become null and null becomes an empty string, so
 * a round trip keeps every position. The two predicates find a key's index in a key list the
 * caller passes, then compare the value at that index with a fixed code.
 */
package kd.fi.cal.common.helper.profitcenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 成本记录分录取价参数串（calparamstr）：一组取价参数按固定键序以“,”连接，多组之间以“##”连接。
 * 键序：isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,
 * costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype；空值写为空串。
 */
public class CostRecCalParamHelper {

    /** 参数串的键序 */
    public static final String PARAM_KEYS = "isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,"
            + "addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype";

    /** 取价类型：利润中心交易取价 */
    public static final String PRICETYPE_PROFIT = "B";

    /** 取价来源：实际成本价 */
    public static final String SETTLEPRICESRC_ACP = "ACP";

    private static final String SEPARATOR = ",";

    private CostRecCalParamHelper() {
    }

    /**
     * 解析单组参数串为按键序排列的值（可修改的列表）；个数与键序不符时返回 null
     */
    public static List<Object> fromStr2ParamValues(String paramStr) {
        // A null or empty string gives an empty list, not null, so a caller can tell an absent
        // string from a malformed one.
        if (paramStr == null || paramStr.isEmpty()) {
            return new ArrayList<>();
        }
        // The -1 limit keeps trailing empty values, so ",,," counts 4 values; without it, trailing
        // nulls would be dropped and the count check below would fail.
        String[] values = paramStr.split(SEPARATOR, -1);
        // PARAM_KEYS has 16 keys, so a valid group has exactly 15 commas; "1,,B" gives 3 values
        // and returns null.
        if (values.length != PARAM_KEYS.split(SEPARATOR).length) {
            return null;
        }
        List<Object> paramValues = new ArrayList<>(values.length);
        for (String value : values) {
            paramValues.add(value.isEmpty() ? null : value);
        }
        return paramValues;
    }

    /**
     * 将按键序排列的值序列化为单组参数串，fromStr2ParamValues 的逆操作
     */
    public static String serParamValues2Str(List<Object> paramValues) {
        if (paramValues == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < paramValues.size(); i++) {
            Object value = paramValues.get(i);
            // A null value writes nothing between the commas: the list [null, "1"] gives ",1".
            sb.append(i == 0 ? "" : SEPARATOR).append(value == null ? "" : value);
        }
        return sb.toString();
    }

    /**
     * 取价类型是否为利润中心交易取价
     */
    public static boolean isProfitPrice(String keys, List<Object> paramValues) {
        return PRICETYPE_PROFIT.equals(getValue(keys, paramValues, "pricetype"));
    }

    /**
     * 取价来源是否为实际成本价
     */
    public static boolean isAcpSettleprice(String keys, List<Object> paramValues) {
        return SETTLEPRICESRC_ACP.equals(getValue(keys, paramValues, "settlepricesrc"));
    }

    private static String getValue(String keys, List<Object> paramValues, String key) {
        // The index comes from the keys argument, not from PARAM_KEYS, so that key list must be in
        // the same order the values were parsed in.
        int index = Arrays.asList(keys.split(SEPARATOR)).indexOf(key);
        // An unknown key, a list that is too short or a null value each give null here, so both
        // predicates then return false.
        if (paramValues == null || index < 0 || index >= paramValues.size() || paramValues.get(index) == null) {
            return null;
        }
        return String.valueOf(paramValues.get(index));
    }
}
