/*
 * Declares one sync call: operate type, cost account id and parameter rows in, result rows out.
 */
package kd.fi.cal.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 核算成本凭证同步对外服务：存货核算外生成或删除的凭证同步到核算成本记录
 */
public interface AcaVoucherSynService {

    List<Map<String, String>> voucherSynProcess(String operateType, Long costAccountId, List<Map<String, String>> paramList);
}
