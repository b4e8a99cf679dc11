/*
 * Checks a reconciliation request map and returns the data set cache ids for its bills. A null or
 * empty map, or a missing billType, org or period, throws a localized KDBizException. An empty
 * billIds set is not an error and yields the empty data set cache id. Cost record bill types go to
 * CostRecordAccount4Frm, adjustment and standard-cost-difference types go to
 * AdjustStdDiffAccount4Frm, and any other type goes to the static AbstractAccount4Frm.getCacheId.
 */
package kd.fi.cal.mservice;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cal.business.account.AbstractAccount4Frm;
import kd.fi.cal.business.account.AdjustStdDiffAccount4Frm;
import kd.fi.cal.business.account.CostRecordAccount4Frm;
import kd.fi.cal.mservice.api.CalAccount4FrmService;

/**
 * @Description 核算对账服务接口
 */
public class CalAccount4FrmServiceImpl implements CalAccount4FrmService {
    /**
     * The logger is keyed on the interface class, so log output appears under the interface's
     * name.
     */
    private static final Log logger = LogFactory.getLog(CalAccount4FrmService.class);

    @Override
    public Set<String> getAccountDapDataSetCacheId(Map<String, Object> paramMap) {
        logger.info(String.valueOf(paramMap));
        if (paramMap == null || paramMap.isEmpty()) {
            logger.error("核算对账接口传入数据为空，传入数据为：" + paramMap);
            String msg = ResManager.loadKDString("核算对账接口传入数据为空，传入数据为：“%1$s”", "CalAccount4FrmServiceImpl_0", "fi-cal-mservice");
            msg = String.format(msg, paramMap);
            throw new KDBizException(msg);
        }
        // The casts require org and period to hold Long values and billIds a Set; a value of
        // another type throws ClassCastException before the null checks run.
        String billType = (String) paramMap.get("billType");
        Long orgId = (Long) paramMap.get("org");
        Long periodId = (Long) paramMap.get("period");
        Set<Long> billIds = (Set<Long>) paramMap.get("billIds");
        if (billType == null || orgId == null || periodId == null) {
            logger.error("核算对账接口传入数据有误，传入数据为：" + paramMap);
            String msg = ResManager.loadKDString("核算对账接口传入数据有误，传入数据为：“%1$s”", "CalAccount4FrmServiceImpl_1", "fi-cal-mservice");
            msg = String.format(msg, paramMap);
            throw new KDBizException(msg);
        }
        // An empty or absent id set only logs an error and returns the empty data set cache id,
        // unlike the required keys, which throw.
        if (billIds == null || billIds.isEmpty()) {
            logger.error("核算对账接口传入数据为空，传入数据为：" + paramMap);
            return AbstractAccount4Frm.getEmptyDataSetCacheId();
        }
        logger.info("billType:" + billType + ";orgId:" + orgId + ";periodId:" + periodId + "billIds.size:" + billIds.size());

        AbstractAccount4Frm account = null;
        // For example, billType "cal_stdcostdiffbill" builds AdjustStdDiffAccount4Frm, and
        // "cal_costrecord" builds CostRecordAccount4Frm; each gets the whole parameter map.
        if ("cal_costrecord_subentity".equals(billType) || "cal_costrecord".equals(billType)) {
            account = new CostRecordAccount4Frm(paramMap);
        } else if ("cal_costadjust_subentity".equals(billType) || "cal_stdcostdiffbill".equals(billType) || "cal_costadjustbill".equals(billType)) {
            account = new AdjustStdDiffAccount4Frm(paramMap);
        }
        // Unrecognized bill types do not fail; the static lookup is given the raw parameter map.
        if (account == null) {
            return AbstractAccount4Frm.getCacheId(paramMap);
        } else {
            return account.getCacheId();
        }
    }

}
