/*
 * Exposes cost-accounting write-off queries; writeOff is empty, and
 * getMinBookdateByAccountPeriodId does the work. It filters the request entries, gathers cost
 * account ids and write-off period ids, queries cal_purwriteoff_bookdate for them, and keeps the
 * earliest book date for each account and period. For each pair it returns a filter descriptor on
 * t_cal_calcostrecord that selects that account from that date on. Outcomes come back as status S
 * or E with a localized message rather than as exceptions, and a cal database parameter can blank
 * the returned data.
 */
package kd.fi.cal.mservice.writeoff;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.mservice.api.writeoff.WriteOffService;

/**
 * @description: 核销对外服务实现类
 */
public class WriteOffServiceImpl implements WriteOffService {
    /**
     * 核销服务
     *
     * @param records
     * @param param
     */
    @Override
    public void writeOff(DynamicObject[] records, Map param) {

    }
    /**
     * 查询成本账簿核销关系最小业务日期
     **/
    @Override
    public Map<String, Object> getMinBookdateByAccountPeriodId(List<Map<String, Object>> params) {
        //返回值
        Map<String, Object> resultMap = new HashMap<>(16);
        // Ids are collected across all entries, so the later query matches any collected account
        // paired with any collected period, not only the pairs that were requested.
        Set<Object> accountIds = new HashSet<>(16);
        Set<Object> writeoffperiodids = new HashSet<>(16);
        String tableName = "t_cal_calcostrecord";
        Map<String, String> accountperiodMap = new HashMap<String, String>(16);
        if (null == params || params.isEmpty()) {
            resultMap.put("status", "E");
            resultMap.put("message", ResManager.loadKDString("参数不允许为空。", "WriteOffServiceImpl_0", "fi-cal-mservice"));
            return resultMap;
        } else {
            Set<String> writeoffTypes = new HashSet<String>();
            writeoffTypes.add("writeoffperiod");
            writeoffTypes.add("writeoffdate");
            Set<String> billtypes = new HashSet<String>();
            billtypes.add("cal_costrecord");
            billtypes.add("cal_costrecord_subentity");
            // An entry is used only if it has accountids, a writeoffperiodid, a billtype of
            // cal_costrecord or cal_costrecord_subentity, and a fieldname of writeoffperiod or
            // writeoffdate; other entries are skipped without error.
            for (Map<String, Object> param : params) {
                Object writeoffperiodid = param.get("writeoffperiodid");
                Object billtype = param.get("billtype");
                Object fieldname = param.get("fieldname");
                if (null == param.get("accountids") || null == writeoffperiodid || null == billtype || StringUtils.isEmpty(String.valueOf(billtype)) || null == fieldname || StringUtils.isEmpty(String.valueOf(fieldname)) || !billtypes.contains(String.valueOf(billtype))) {
                    continue;
                } else {
                    tableName = "t_cal_calcostrecord";
                    if (writeoffTypes.contains(String.valueOf(fieldname))) {
                        // accountids must be a List or the cast fails. A later entry with the same
                        // account and period overwrites the earlier billtype and fieldname.
                        List<Object> accountids = (List<Object>) param.get("accountids");
                        for (Object accountid : accountids) {
                            accountIds.add(accountid);
                            //key为成本账簿id@核销期间id，value为单据类型@字段名
                            accountperiodMap.put(accountid + "@" + writeoffperiodid, billtype + "@" + fieldname);
                        }
                        writeoffperiodids.add(writeoffperiodid);
                    }
                }
            }
            // Account ids are checked before periods, so when no entry is accepted the account-ids
            // message is the one returned.
            if (accountIds.isEmpty()) {
                resultMap.put("status", "E");
                resultMap.put("message", ResManager.loadKDString("成本账簿不允许为空。", "WriteOffServiceImpl_1", "fi-cal-mservice"));
                return resultMap;
            } else if (writeoffperiodids.isEmpty()) {
                resultMap.put("status", "E");
                resultMap.put("message", ResManager.loadKDString("核销期间不允许为空。", "WriteOffServiceImpl_2", "fi-cal-mservice"));
                return resultMap;
            } else {
                QFilter writeoffQfilter = new QFilter("writeoffperiod", "in", writeoffperiodids);
                writeoffQfilter.and("costaccount", "in", accountIds);
                resultMap.put("status", "S");
                resultMap.put("message", ResManager.loadKDString("获取数据成功。", "WriteOffServiceImpl_3", "fi-cal-mservice"));
                //key【成本账簿id+”@”+核销期间id】,value【核销最小时间】
                Map<String, Date> resultBookDate = new HashMap<String, Date>(16);
                Map<String, Object> resultdata = new HashMap<String, Object>(16);
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_purwriteoff_bookdate", "costaccount,writeoffperiod,bookdate", new QFilter[]{writeoffQfilter}, null);) {
                    for (Row row : dataSet) {
                        // The key is rebuilt from the row's long ids, so it finds the request's
                        // mapping only when the passed ids print as the same digits. Account 10
                        // and period 20 give 10@20 and a resultkey such as
                        // 10@20@cal_costrecord@writeoffdate.
                        String key = row.getLong("costaccount") + "@" + row.getLong("writeoffperiod");
                        //resultkey：成本账簿id@核销期间id@单据类型@字段名
                        String resultkey = key + "@" + accountperiodMap.get(key);
                        Date bookdate = row.getDate("bookdate");
                        //key相同时比较，取小值
                        Date minBookdate = resultBookDate.get(key);
                        // Keeps the earliest date per key: rows dated the 5th and then the 3rd
                        // leave the 3rd. A stored null date is replaced by the next row's date.
                        if (minBookdate == null || bookdate != null && bookdate.before(minBookdate)) {
                            resultBookDate.put(key, bookdate);
                        }
                        // Rewritten on every row with the minimum so far, so after the loop each
                        // resultkey holds the descriptor for the earliest date; resultdata is
                        // added only when at least one row came back.
                        Object[] accountObj = {"fcostaccountid", FilterType.eq, row.getLong("costaccount")};
                        Object[] bookdateObj = {"fbookdate", FilterType.ge, resultBookDate.get(key)};
                        Object[] data = {tableName, new Object[]{accountObj, bookdateObj}};
                        resultdata.put(resultkey, data);
                        resultMap.put("resultdata", resultdata);
                    }
                }
                // With mode 0 the status stays S and the message still reports success, but
                // resultdata is set to null.
                int purbookdatemodel = CalDbParamServiceHelper.getInteger(CalDbParamConstant.QUERY_PUR_BOOKDATE_MODEL);
                if (purbookdatemodel == 0) {
                    //查询模式为0时不返回数据
                    resultMap.put("resultdata",null);
                }
                return resultMap;
            }
        }
    }

}
