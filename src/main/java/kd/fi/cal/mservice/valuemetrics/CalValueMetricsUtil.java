/*
 * Reads the value-metrics push switch from the cal database parameters and renders a set of long
 * ids as the body of an SQL IN list.
 */
package kd.fi.cal.mservice.valuemetrics;

import java.util.Iterator;
import java.util.Set;

import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

public class CalValueMetricsUtil {

    public static boolean need2PushSit() {
        return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_VALUE_METRICS_2SIT);
    }

    /**
     * Ids follow the set's iteration order, so {1, 2} becomes " (1,2) "; a null or empty set gives
     * " () ".
     */
    public static String getInLongFromSet(Set<Long> set) {
        if (set == null || set.size() == 0) {
            return " () ";
        }

        StringBuilder in = new StringBuilder();
        in.append(" (");
        Iterator iter = set.iterator();
        while (iter.hasNext()) {
            in.append(iter.next());
            if (iter.hasNext()) in.append(",");
        }
        in.append(") ");
        return in.toString();
    }
}
