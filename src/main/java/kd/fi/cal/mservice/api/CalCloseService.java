/*
 * Declares a close-date lookup by owner id and a period lookup for bills of a given entity.
 */
package kd.fi.cal.mservice.api;

import java.util.Map;
import java.util.Set;

/**
 * 关账日期、单据结账期间服务
 */
public interface CalCloseService {

    Map<String, Map<Long, Object[]>> getOwnerCloseDate(Set<Long> ownerIds);

    Map<Long, Map<Boolean, String>> queryBillPeriod(String billEntity, Set<Long> bills);
}
