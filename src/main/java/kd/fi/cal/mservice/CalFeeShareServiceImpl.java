/*
 * Exposes fee sharing: doFeeShare passes its parameter map unchanged to FeeshareVerifyHelper and
 * returns its result, and checkInvBillIsShare tests whether a sharing record exists.
 */
package kd.fi.cal.mservice;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.in.FeeshareVerifyHelper;
import kd.fi.cal.mservice.api.CalFeeShareService;

/**
 * Description: 费用自动分摊服务实现类
 *
 */
public class CalFeeShareServiceImpl implements CalFeeShareService {
    private final static Log logger = LogFactory.getLog(CalFeeShareServiceImpl.class);
    
    /**
     * 费用自动分摊
     */
    public Map<String, Object> doFeeShare(Map<String, Object> params){
        logger.info("自动费用分摊传入参数" + params);
        FeeshareVerifyHelper helper = new FeeshareVerifyHelper();
        return helper.doFeeShare(params);
    }
    
    /**
     * 判断单据是否已经分摊
     * @param billId
     * @param billNo 单据编号
     * @return true：已经分摊，false：未分摊
     */
    public boolean checkInvBillIsShare(Long billId, String billNo){
        // Matches entry.billno against billNo. Returns true when at least one
        // cal_feeshare_newrecord record has such an entry.
        QFilter filter = new QFilter("entry.billno", "=", billNo);
        return QueryServiceHelper.exists("cal_feeshare_newrecord", new QFilter[] {filter});
    }
    
}
