/*
 * Declares fee sharing on a parameter map and a share check for one inventory bill.
 */
package kd.fi.cal.mservice.api;

import java.util.Map;

/**
 * 费用自动分摊服务
 */
public interface CalFeeShareService {

    Map<String, Object> doFeeShare(Map<String, Object> params);

    boolean checkInvBillIsShare(Long billId, String billNo);
}
