/*
 * Turns payables-side voucher events keyed by purchase receipt into events keyed by cost record,
 * and hands them to VoucherWriteBackServiceImpl. batchFiApWriteBack collects all receipt ids and
 * maps cost records to receipts, either from the preset map or by querying cal_costrecord on
 * bizbillid. It then gives each voucher the cost records whose receipt belongs to it.
 */
package kd.fi.cal.mservice;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 凭证及fi-ap回写：应付侧（按采购入库单）生成、删除凭证或更新凭证号后，回写采购入库单的成本记录
 */
public class FiApVoucherWriteBack {

    /** 指定的成本记录id与采购入库单id，设置后只回写这些成本记录 */
    private Map<Long, Long> vouCostRecIdPurInIdMap;

    public void setVouCostRecIdPurInIdMap(Map<Long, Long> vouCostRecIdPurInIdMap) {
        this.vouCostRecIdPurInIdMap = vouCostRecIdPurInIdMap;
    }

    /**
     * @param voucherOperationValue 操作类型 1-生成凭证 2-删除凭证 其他-更新凭证号
     * @param voucherBillMap 凭证和采购入库单id的对应关系
     * @param voucherNumMap 凭证和凭证号对应关系
     */
    public void batchFiApWriteBack(String voucherOperationValue, Map<Long, Set<Long>> voucherBillMap, Map<Long, String> voucherNumMap) {
        Set<Long> purInIds = new HashSet<>(16);
        for (Set<Long> ids : voucherBillMap.values()) {
            purInIds.addAll(ids);
        }
        // A preset map replaces the query entirely; its records are still kept only where their
        // receipt id appears under some voucher.
        Map<Long, Long> costRecPurInMap = vouCostRecIdPurInIdMap;
        if (costRecPurInMap == null) {
            costRecPurInMap = new HashMap<>(16);
            for (DynamicObject costRecord : QueryServiceHelper.query("cal_costrecord", "id,bizbillid",
                    new QFilter[]{new QFilter("bizbillid", QCP.in, purInIds)})) {
                costRecPurInMap.put(costRecord.getLong("id"), costRecord.getLong("bizbillid"));
            }
        }
        Map<Long, Set<Long>> voucherCostRecordMap = new HashMap<>(voucherBillMap.size());
        for (Map.Entry<Long, Set<Long>> entry : voucherBillMap.entrySet()) {
            Set<Long> costRecordIds = new HashSet<>(16);
            for (Map.Entry<Long, Long> costRecPurIn : costRecPurInMap.entrySet()) {
                // A record whose receipt sits under several vouchers is assigned to each of them;
                // a voucher with no matching record gets an empty set.
                if (entry.getValue().contains(costRecPurIn.getValue())) {
                    costRecordIds.add(costRecPurIn.getKey());
                }
            }
            voucherCostRecordMap.put(entry.getKey(), costRecordIds);
        }
        new VoucherWriteBackServiceImpl().batchCostRecordWriteBack(voucherOperationValue, voucherCostRecordMap, voucherNumMap);
    }
}
