/*
 * Syncs general-ledger vouchers back to actual-cost records (cal_costrecord) for one cost account,
 * in either a create or a delete mode. voucherSynProcess validates the request, loads the matching
 * cost records keyed by "costaccount@bizbillid", and hands them to writeBackVoucherToRecord or
 * deleteCalVoucherAndUpdateRecord. Each of those first builds a per-item status map in paramList
 * order, then applies all accepted items in a new transaction in batches of 100. The create path
 * also saves cal_voucher rows that carry source "E", and the delete path only accepts records
 * whose cal_voucher source is "E". Afterwards the domain balance is refreshed for every queried
 * record when DomainBalHelper requires it.
 */
package kd.fi.cal.mservice;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.helper.DomainBalHelper;
import kd.fi.cal.mservice.api.AcaVoucherSynService;

/**
 * 核算成本凭证同步实现:
 * 用于处理核算成本凭证的同步实现
 */
public class AcaVoucherSynServiceImpl implements AcaVoucherSynService {
    private static final Log logger = LogFactory.getLog(AcaVoucherSynServiceImpl.class);
    /**
     * operateType codes: createType writes vouchers back and deleteType removes them. checkParams
     * rejects any other value as long as paramList has at least one item.
     */
    private static final String createType = "0";
    private static final String deleteType = "1";


    /**
     * 凭证同步处理，包括生成、删除操作。
     *
     * param operateType  操作类型，0：增加；1：删除
     * param costAccountId  核算账簿ID
     * param paramList  参数列表，包含需要处理的凭证信息
     * return 返回处理结果消息列表
     */
    public List<Map<String, String>> voucherSynProcess(String operateType, Long costAccountId, List<Map<String, String>> paramList) {
        long start = System.currentTimeMillis();
        logger.info("AcaVoucherSynServiceImpl voucherSynProcess param,operateType==>{},costAccountId==>{},paramList==>{}", operateType, costAccountId, paramList);
        // Holds one status map per paramList item, with billNo, status ("1" accepted, "0"
        // rejected) and msg. If validation fails it holds a single error map instead.
        List<Map<String, String>> returnList = new ArrayList<>(paramList.size());
        // A validation failure rejects the whole batch before any query or write runs.
        if (!checkParams(operateType, costAccountId, paramList, returnList)) {
            return returnList;
        }
        QFilter filter = buildFilter(costAccountId, paramList);
        // Records whose datatype is 'A' are excluded by buildFilter, so such records come back as
        // "not found" for their items.
        DynamicObjectCollection costRecords = QueryServiceHelper.query("cal_costrecord", "id,calorg,costaccount,vouchertype,dischargetype,bizbillid,isfivoucher,fivouchernum,fivoucherid", new QFilter[]{filter});
        Map<String, DynamicObject> costRecordMap = new HashMap<>(costRecords.size());
        //所有受影响的核算成本记录的ID
        Set<Long> allBillIds = new HashSet<>(16);
        for (DynamicObject costRecord : costRecords) {
            // The filter fixes costaccount to costAccountId, so these keys match the lookups built
            // from costAccountId.toString() in the two worker methods. If two records share a
            // bizbillid, the later one replaces the earlier in the map, but both ids stay in
            // allBillIds.
            costRecordMap.put(costRecord.getString("costaccount") + "@" + costRecord.getString("bizbillid"), costRecord);
            allBillIds.add(costRecord.getLong("id"));
        }
        if (createType.equals(operateType)) {
            // Long.parseLong throws NumberFormatException on a non-numeric voucherId; checkParams
            // only checks that the value is present.
            List<Long> voucherIds = paramList.stream().map(r -> Long.parseLong(r.get("voucherId"))).collect(Collectors.toList());
            // Serves two purposes: it checks that each voucherId exists in gl_voucher, and it
            // supplies the period, year, period number and createtime copied into cal_voucher.
            DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher", "id,period,period.periodyear as periodyear,period.periodnumber as periodnumber,createtime", new QFilter[]{new QFilter("id", "in", voucherIds)});
            Map<Long, DynamicObject> voucherMap = new HashMap<>(voucherIds.size());
            for (DynamicObject voucher : vouchers) {
                voucherMap.put(voucher.getLong("id"), voucher);
            }
            writeBackVoucherToRecord(returnList, costAccountId, paramList, costRecordMap, voucherMap);
            // The balance refresh covers every queried record, including those whose items were
            // rejected above.
            boolean needUpdateDomainBal = new DomainBalHelper().needUpdateDomainBal();
            if (needUpdateDomainBal) {
                new BalanceOpInvoker().invokeCostRecordUpdateBalOp(allBillIds, null);
            }
            logger.info("AcaVoucherSynServiceImpl voucherSynProcess time consuming==>{},return result==>{}", System.currentTimeMillis() - start, returnList);
            // The create path returns here, so the balance refresh and logging below run only
            // after the delete path.
            return returnList;
        } else if (deleteType.equals(operateType)) {
            List<Long> recordIds = costRecords.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
            // A record with no cal_voucher row gets no entry in voucherSourceMap, and the delete
            // step then rejects its item.
            DynamicObjectCollection calVoucher = QueryServiceHelper.query("cal_voucher", "costrecordid,vouchersource", new QFilter[]{new QFilter("costrecordid", "in", recordIds)});
            Map<Long, String> voucherSourceMap = new HashMap<>(calVoucher.size());
            for (DynamicObject dynamicObject : calVoucher) {
                // If one cost record has several cal_voucher rows, the last row read decides the
                // source.
                voucherSourceMap.put(dynamicObject.getLong("costrecordid"), dynamicObject.getString("vouchersource"));
            }
            deleteCalVoucherAndUpdateRecord(returnList, costAccountId, paramList, costRecordMap, voucherSourceMap);
        }
        // With an empty paramList, checkParams checks nothing, so an unrecognized operateType also
        // falls through to this point.
        boolean needUpdateDomainBal = new DomainBalHelper().needUpdateDomainBal();
        if (needUpdateDomainBal) {
            new BalanceOpInvoker().invokeCostRecordUpdateBalOp(allBillIds, null);
        }
        logger.info("AcaVoucherSynServiceImpl voucherSynProcess time consuming==>{},return result==>{}", System.currentTimeMillis() - start, returnList);
        return returnList;
    }

    /**
     * 将凭证信息回写到核算成本记录中，并生成实际成本凭证。
     *
     * param returnList 返回参数列表，包含执行结果
     * param costAccountId  核算账簿ID
     * param paramList 参数列表
     * param costRecordMap  成本记录映射
     * param voucherMap  凭证映射
     */
    private void writeBackVoucherToRecord(List<Map<String, String>> returnList, Long costAccountId,
                                          List<Map<String, String>> paramList, Map<String, DynamicObject> costRecordMap,
                                          Map<Long, DynamicObject> voucherMap) {
        List<Object[]> updateParam = new ArrayList<>(paramList.size());
        List<DynamicObject> calVoucherList = new ArrayList<>(paramList.size());
        for (Map<String, String> param : paramList) {
            Map<String, String> returnMap = new HashMap<>(1);
            returnMap.put("billNo", param.get("billNo"));
            // A missing record (wrong bizBillId, other account or excluded datatype) yields status
            // "0". An existing record is rejected if it is already synced or its voucher was not
            // found in gl_voucher.
            DynamicObject record = costRecordMap.get(costAccountId.toString() + "@" + param.get("bizBillId"));
            if (record != null) {
                // 是否已经同步过；0-否；1-是
                if(record.getBoolean("isfivoucher")) {
                    returnMap.put("status", "0");
                    returnMap.put("msg", ResManager.loadKDString("当前单据已生成凭证，不允许重复生成。", "AcaVoucherSynServiceImpl_2", "fi-cal-mservice"));
                } else if (!voucherMap.containsKey(Long.parseLong(param.get("voucherId")))) {
                    returnMap.put("status", "0");
                    returnMap.put("msg", ResManager.loadKDString("未找到对应的总账凭证。", "AcaVoucherSynServiceImpl_10", "fi-cal-mservice"));
                } else {
                    // The element order matches the placeholders of updateSql: voucher id, voucher
                    // number, then record fid.
                    updateParam.add(new Object[]{Long.parseLong(param.get("voucherId")), param.get("voucherNum"), record.getLong("id")});
                    buildCalVoucher(calVoucherList, param, record, voucherMap);
                    returnMap.put("status", "1");
                    returnMap.put("msg", ResManager.loadKDString("凭证反写成功", "AcaVoucherSynServiceImpl_3", "fi-cal-mservice"));
                }
            } else {
                returnMap.put("status", "0");
                returnMap.put("msg", ResManager.loadKDString("未找到对应的核算成本记录。", "AcaVoucherSynServiceImpl_4", "fi-cal-mservice"));
            }
            returnList.add(returnMap);
        }
        // The writes run in a new transaction that is separate from the caller's. The status maps
        // are already in returnList, but an exception is rethrown after rollback, so the caller
        // never receives them.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                if (!updateParam.isEmpty()) {
                    // Lists.partition returns consecutive views of at most 100 rows; for example,
                    // 250 updates run as batches of 100, 100 and 50.
                    List<List<Object[]>> splitList = Lists.partition(updateParam, 100);
                    // Marks both fisfivoucher and fisvoucher as set and stores the GL voucher id
                    // and number. The isfivoucher check above reads the first of these flags to
                    // refuse repeat syncs.
                    String updateSql = "update t_cal_calcostrecord set fisfivoucher = '1',fisvoucher = '1',ffivoucherid = ?,ffivouchernum = ? where fid = ?";
                    for (List<Object[]> list : splitList) {
                        DB.executeBatch(DBRoute.of("cal"), updateSql, list);
                    }
                }
                if (!calVoucherList.isEmpty()) {
                    List<List<DynamicObject>> splitList = Lists.partition(calVoucherList, 100);
                    for (List<DynamicObject> list : splitList) {
                        // Saves the cal_voucher rows in the same transaction, so a failed save
                        // also rolls back the cost-record updates.
                        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
                    }
                }
            } catch (Exception e) {
                tx.markRollback();
                logger.info("实际成本凭证反写发生异常==>{}", e);
                throw e;
            }
        }
    }

    /**
     * 删除凭证并更新成本记录状态。
     *
     * param returnList 返回参数列表，包含执行结果
     * param costAccountId 核算账簿ID
     * param paramList 参数列表
     * param costRecordMap  成本记录映射
     * param voucherSourceMap  凭证来源映射
     */
    private void deleteCalVoucherAndUpdateRecord(List<Map<String, String>> returnList, Long costAccountId,
                                                 List<Map<String, String>> paramList, Map<String, DynamicObject> costRecordMap,
                                                 Map<Long, String> voucherSourceMap) {
        List<Object[]> updateParam = new ArrayList<>(paramList.size());
        for (Map<String, String> param : paramList) {
            Map<String, String> returnMap = new HashMap<>(1);
            returnMap.put("billNo", param.get("billNo"));
            DynamicObject record = costRecordMap.get(costAccountId.toString() + "@" + param.get("bizBillId"));
            if (record != null) {
                // 是否已经同步过；0-否；1-是
                if(!record.getBoolean("isfivoucher")) {
                    returnMap.put("status", "1");
                    returnMap.put("msg", ResManager.loadKDString("当前核算成本记录未生成凭证。", "AcaVoucherSynServiceImpl_5", "fi-cal-mservice"));
                } else {
                    String voucherSource = voucherSourceMap.get(record.getLong("id"));
                    // A null source (no cal_voucher row) also fails this test. Only rows carrying
                    // the "E" value that buildCalVoucher writes may be deleted here.
                    if(!"E".equals(voucherSource)) {
                        returnMap.put("status", "0");
                        returnMap.put("msg", ResManager.loadKDString("存货核算中当前凭证不为成本反写生成，不支持删除。", "AcaVoucherSynServiceImpl_6", "fi-cal-mservice"));
                    } else {
                        // A single-element array, because both SQL statements below take the
                        // record fid as their only parameter.
                        updateParam.add(new Object[]{record.getLong("id")});
                        returnMap.put("status", "1");
                        returnMap.put("msg", ResManager.loadKDString("删除凭证成功", "AcaVoucherSynServiceImpl_7", "fi-cal-mservice"));
                    }
                }
            } else {
                returnMap.put("status", "0");
                returnMap.put("msg", ResManager.loadKDString("未找到对应的核算成本记录。", "AcaVoucherSynServiceImpl_8", "fi-cal-mservice"));
            }
            returnList.add(returnMap);
        }
        try (TXHandle tx = TX.requiresNew()) {
            try {
                if (!updateParam.isEmpty()) {
                    List<List<Object[]>> splitList = Lists.partition(updateParam, 100);
                    // Clears both flags and resets the voucher id to 0 and the number to a single
                    // space, which reverses the create-path update.
                    String updateRecordSql = "update t_cal_calcostrecord set fisfivoucher = '0',fisvoucher = '0',ffivoucherid = 0,ffivouchernum = ' ' where fid = ?";
                    String deleteCalVoucherSql = "delete from t_cal_voucher where fcostrecordid = ?";
                    for (List<Object[]> listParam : splitList) {
                        // Each batch clears the cost records and then deletes their cal_voucher
                        // rows. Both run in one transaction, so a failure on either leaves neither
                        // applied.
                        DB.executeBatch(DBRoute.of("cal"), updateRecordSql, listParam);
                        DB.executeBatch(DBRoute.of("cal"), deleteCalVoucherSql, listParam);
                    }
                }
            } catch (Exception e) {
                tx.markRollback();
                logger.info("实际成本凭证删除发生异常==>{}", e);
                throw e;
            }
        }
    }

    /**
     * 根据提供的参数和记录生成成本凭证。
     *
     * @param calVoucherList 成本凭证列表
     * @param param          包含凭证信息的参数列表
     * @param record         来自参数的成本记录
     * @param voucherMap     凭证映射
     */
    private void buildCalVoucher(List<DynamicObject> calVoucherList, Map<String, String> param, DynamicObject record, Map<Long, DynamicObject> voucherMap) {
        DynamicObject voucher = voucherMap.get(Long.parseLong(param.get("voucherId")));
        // The caller queues only items whose voucherId matches a gl_voucher row.
        if (voucher != null) {
            // Copies the account, org, voucher type and discharge type from the cost record, and
            // the period and creation time from the gl_voucher row. The voucher number comes from
            // the request.
            DynamicObject calVoucher = BusinessDataServiceHelper.newDynamicObject("cal_voucher");
            calVoucher.set("costaccount_id", record.getLong("costaccount"));
            calVoucher.set("calorg_id", record.getLong("calorg"));
            calVoucher.set("costrecordid", record.getLong("id"));
            calVoucher.set("vouchertype", record.get("vouchertype"));
            calVoucher.set("dischargetype", record.getString("dischargetype"));
            calVoucher.set("year", voucher.get("periodyear"));
            calVoucher.set("period", voucher.get("periodnumber"));
            calVoucher.set("periodid", voucher.get("period"));
            calVoucher.set("voucherid", voucher.getLong("id"));
            calVoucher.set("createtime", voucher.get("createtime"));
            calVoucher.set("vouchernum", param.get("voucherNum"));
            calVoucher.set("createmode", 0);
            // deleteCalVoucherAndUpdateRecord only removes vouchers that carry this source value.
            calVoucher.set("vouchersource", "E");
            calVoucherList.add(calVoucher);
        }
    }

    /**
     * return 构建查询核算成本记录的过滤条件
     */
    private QFilter buildFilter(Long costAccountId, List<Map<String, String>> paramList) {
        List<Long> bizBillIds = new ArrayList<>(paramList.size());
        for (Map<String, String> map : paramList) {
            // Throws NumberFormatException on a non-numeric bizBillId; checkParams only checks for
            // null.
            bizBillIds.add(Long.parseLong(map.get("bizBillId")));
        }
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and("bizbillid", "in", bizBillIds);
        // The literal is a char, not a String.
        filter.and("datatype", "!=", 'A');
        return filter;
    }

    /**
     * 检查传入参数的有效性
     *
     * @return 如果参数无效返回false，否则返回true
     */
    private boolean checkParams(String operateType, Long costAccountId, List<Map<String, String>> paramList, List<Map<String, String>> returnList) {
        // A single map is shared across items because the method returns at the first invalid
        // item, so at most one error map is ever added.
        Map<String, String> map = new HashMap<>(1);
        for (Map<String, String> param : paramList) {
            // voucherNum is required for both modes, even though the delete path never reads it.
            // An empty paramList skips the loop and returns true, whatever the operateType or
            // costAccountId.
            if ((!createType.equals(operateType) && !deleteType.equals(operateType)) || costAccountId == null || param.get("billNo") == null || param.get("bizBillId") == null || param.get("voucherNum") == null) {
                map.put("status", "0");
                map.put("msg", ResManager.loadKDString("必填参数不能为空，请检查参数。", "AcaVoucherSynServiceImpl_1", "fi-cal-mservice"));
                returnList.add(map);
                return false;
            }
            // Only the create mode needs voucherId; the delete path finds vouchers through the
            // cost record id.
            if (createType.equals(operateType) && param.get("voucherId") == null) {
                map.put("status", "0");
                map.put("msg", ResManager.loadKDString("凭证反写时，凭证ID不能为空。", "AcaVoucherSynServiceImpl_9", "fi-cal-mservice"));
                returnList.add(map);
                return false;
            }
        }
        return true;
    }
}
