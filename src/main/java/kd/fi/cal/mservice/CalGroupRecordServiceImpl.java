/*
 * Serves group-record data sets by cache id. Each call creates a new BizGroupRecordBuilder, which
 * builds the data set for the cost-account-to-material map and the chosen fields; the call then
 * logs the returned id and returns it. Only the second method passes a parameter map to the
 * builder.
 */
package kd.fi.cal.mservice;

import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.mservice.api.CalGroupRecordService;

public class CalGroupRecordServiceImpl implements CalGroupRecordService {
    private static Log log = LogFactory.getLog(CalGroupRecordServiceImpl.class);

    @Override
    public String getGroupRecordDS(Map<Long, Set<Object>> costAccount2MaterialidMap, String selectFields) {
        BizGroupRecordBuilder builder = new BizGroupRecordBuilder();
        String cacheId = builder.getAllGroupRecordDataSetByCostAccountByCache(costAccount2MaterialidMap, selectFields);
        log.info("groupcachedataset："+cacheId);
        return cacheId;
    }

    @Override
    public String getGroupRecordDSWithParam(Map<Long, Set<Object>> costAccount2MaterialidMap, String selectFields,Map<String, Object> paramMap) {
        // The flag is added to the caller's own map, so the caller keeps that entry afterward; a
        // null map throws NullPointerException here.
        paramMap.put("is23not13Group",true);
        BizGroupRecordBuilder builder = new BizGroupRecordBuilder(paramMap);
        String cacheId = builder.getAllGroupRecordDataSetByCostAccountByCache(costAccount2MaterialidMap, selectFields);
        log.info("groupcachedataset："+cacheId);
        return cacheId;
    }
}
