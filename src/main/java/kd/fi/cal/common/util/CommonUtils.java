/*
 * Static helpers for batching, the calculation database route, comma trimming and exception text.
 * Both getSplitList overloads read the batch size from a database parameter on every call, fall
 * back to 1000, and split in iteration order. The set form copies each batch into an
 * insertion-ordered set.
 */
package kd.fi.cal.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * 核算通用工具
 */
public class CommonUtils {

    private static final DBRoute CAL_ROUTE = DBRoute.of("cal");

    private CommonUtils() {
    }

    /**
     * 按分批参数（COMMON_SPLITBATCHNUM）的行数拆分列表
     */
    public static <T> List<List<T>> getSplitList(List<T> list) {
        // Returns consecutive views of the original list: 2500 items with a batch size of 1000
        // give parts of 1000, 1000 and 500, and later changes to the list show through them.
        return Lists.partition(list, getSplitBatchNum());
    }

    /**
     * 按分批参数（COMMON_SPLITBATCHNUM）的行数拆分集合
     */
    public static <T> List<Set<T>> getSplitList(Set<T> set) {
        List<Set<T>> splitList = new ArrayList<>();
        // Batches follow the input set's own iteration order, which for a HashSet is not insertion
        // order.
        for (List<T> part : Iterables.partition(set, getSplitBatchNum())) {
            splitList.add(new LinkedHashSet<>(part));
        }
        return splitList;
    }

    public static List<Set<DynamicObject>> getSplitDynList(Set<DynamicObject> set) {
        return getSplitList(set);
    }

    private static int getSplitBatchNum() {
        Integer batchNum = CalDbParamServiceHelper.getInteger(CalDbParamConstant.COMMON_SPLITBATCHNUM);
        // A null, zero or negative parameter falls back to 1000.
        return batchNum == null || batchNum <= 0 ? 1000 : batchNum;
    }

    /**
     * 核算的数据库路由
     */
    public static DBRoute getCalDBRouteKey() {
        return CAL_ROUTE;
    }

    /**
     * 去掉首尾的逗号，如 "A,B," 得 "A,B"；null 得 ""
     */
    public static String trimComma(String text) {
        if (text == null) {
            return "";
        }
        int begin = 0;
        int end = text.length();
        // Only commas are removed, not spaces: ",,A, " becomes "A, ".
        while (begin < end && text.charAt(begin) == ',') {
            begin++;
        }
        while (end > begin && text.charAt(end - 1) == ',') {
            end--;
        }
        // An all-comma string ends with begin equal to end and gives an empty string.
        return text.substring(begin, end);
    }

    /**
     * 异常的日志信息：异常类型、信息及调用栈
     */
    public static String getLogMessage(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
