/*
 * Loads profit-center reference data into maps supplied by the caller and decides whether a cost
 * record crosses profit centers. getSettleParamMap and getWareHouseLocationMap return nothing;
 * they only fill the maps passed in, so callers create those maps and read them afterwards. For
 * purchase-in and sales-out bills, setBizbillIdSupplierCustomerMap must run before
 * checkIsOutProfitCenter, because the check reads the supplier and customer maps it fills. A
 * business bill missing from those maps counts as not crossing.
 */
package kd.fi.cal.common.helper.profitcenter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 利润中心公共方法：内部结算常量、库存组织默认仓库与默认仓位、跨利润中心交易判断
 */
public class ProfitCenterCommomHelper {

    /** 内部结算常量配置 */
    public static final String SETTLE_CONSTANT = "cal_settleconstant";

    /** 结算方向：调出（卖方） */
    public static final String DIRECTION_OUT = "A";

    private ProfitCenterCommomHelper() {
    }

    /**
     * 查询利润中心的内部结算常量（启用的），每行为 {targetfieldkey, constants}。
     * 指定了对方利润中心的常量按“利润中心id_对方利润中心id”归入 allSettleParam*Map，其余按利润中心归入 settleParam*Map；
     * 结算方向为调出的归入 Out，其余归入 In。
     */
    public static void getSettleParamMap(Set<Long> profitcenterIds,
                                         Map<String, List<Map<String, Object>>> allSettleParamOutMap,
                                         Map<Long, List<Map<String, Object>>> settleParamOutMap,
                                         Map<String, List<Map<String, Object>>> allSettleParamInMap,
                                         Map<Long, List<Map<String, Object>>> settleParamInMap) {
        // The id set goes straight into the in filter, and only enabled constants are read.
        QFilter filter = new QFilter("profitcenter", "in", profitcenterIds);
        filter.and("enable", "=", Boolean.TRUE);
        // The entry fields are flattened, so the query returns one row per constant entry, and a
        // header with three entries adds three params.
        DynamicObjectCollection rows = QueryServiceHelper.query(SETTLE_CONSTANT,
                "profitcenter,cprofitcenter,direction,entry.targetfieldkey as targetfieldkey,entry.constants as constants",
                filter.toArray());
        for (DynamicObject row : rows) {
            Long profitcenter = row.getLong("profitcenter");
            // A counterpart id of zero means the constant applies to this profit center against
            // any counterpart.
            long cprofitcenter = row.getLong("cprofitcenter");
            // Any direction other than A, including null, counts as transfer-in.
            boolean isOut = DIRECTION_OUT.equals(row.getString("direction"));
            Map<String, Object> param = new java.util.HashMap<>(4);
            param.put("targetfieldkey", row.getString("targetfieldkey"));
            long constants = row.getLong("constants");
            // A constant id of zero is stored as null, so callers can test for an absent constant.
            param.put("constants", constants == 0L ? null : constants);
            if (cprofitcenter != 0L) {
                // Profit center 100 with counterpart 200 gives the key "100_200".
                String key = profitcenter + "_" + cprofitcenter;
                (isOut ? allSettleParamOutMap : allSettleParamInMap).computeIfAbsent(key, k -> new ArrayList<>()).add(param);
            } else {
                (isOut ? settleParamOutMap : settleParamInMap).computeIfAbsent(profitcenter, k -> new ArrayList<>()).add(param);
            }
        }
    }

    /**
     * 库存组织的默认仓库、启用仓位的仓库及仓库的默认仓位
     */
    public static void getWareHouseLocationMap(Map<Long, Long> storgIdWareHouseIdMap, Set<Long> wareHouseIsOpenLocation,
                                               Map<Long, Long> wareHouseLocationIdMap) {
        // Reads every warehouse with no filter; if one org has several default warehouses, the
        // last row read wins.
        for (DynamicObject warehouse : QueryServiceHelper.query("bd_warehouse", "id,org,isdefault,islocation", null)) {
            long warehouseId = warehouse.getLong("id");
            if (warehouse.getBoolean("isdefault")) {
                storgIdWareHouseIdMap.put(warehouse.getLong("org"), warehouseId);
            }
            if (warehouse.getBoolean("islocation")) {
                wareHouseIsOpenLocation.add(warehouseId);
            }
        }
        // Only default locations are read; if a warehouse has several, the last row read is kept.
        QFilter filter = new QFilter("isdefault", "=", Boolean.TRUE);
        for (DynamicObject location : QueryServiceHelper.query("bd_location", "id,warehouse", filter.toArray())) {
            wareHouseLocationIdMap.put(location.getLong("warehouse"), location.getLong("id"));
        }
    }

    /**
     * 是否跨利润中心交易：内部结算虚单；本方与对方利润中心都有且不同；
     * 或采购入库的结算供应商、销售出库的结算客户为内部业务单元
     */
    public static boolean checkIsOutProfitCenter(Long profitcenter, Long cprofitcenter, boolean isvirtualbill,
                                                 String bizentityobject, Map<Long, Boolean> bizbillIdSupplierMap,
                                                 Map<Long, Boolean> bizbillIdCustomerMap, Long bizbillid) {
        // A virtual internal-settlement bill counts as crossing before any id is checked.
        if (isvirtualbill) {
            return true;
        }
        boolean hasPc = profitcenter != null && profitcenter != 0L;
        boolean hasCPc = cprofitcenter != null && cprofitcenter != 0L;
        // Both sides must be present and non-zero; equal ids or a missing side fall through to the
        // bill-type checks.
        if (hasPc && hasCPc && !profitcenter.equals(cprofitcenter)) {
            return true;
        }
        // For purchase-in and sales-out bills only the prefilled map decides, and a bill id absent
        // from the map returns false.
        if ("im_purinbill".equals(bizentityobject)) {
            return Boolean.TRUE.equals(bizbillIdSupplierMap.get(bizbillid));
        }
        if ("im_saloutbill".equals(bizentityobject)) {
            return Boolean.TRUE.equals(bizbillIdCustomerMap.get(bizbillid));
        }
        return false;
    }

    /**
     * 按成本记录的业务单据填充：结算供应商（采购入库）/结算客户（销售出库）是否为内部业务单元
     */
    public static void setBizbillIdSupplierCustomerMap(Set<Long> balanceSupplierIds, Set<Long> balanceCustomerIds,
                                                       DynamicObject[] records, Map<Long, Boolean> bizbillIdSupplierMap,
                                                       Map<Long, Boolean> bizbillIdCustomerMap) {
        // Supplier and customer ids are resolved first, in at most two queries, and each entry is
        // then checked in memory.
        Set<Long> innerSuppliers = getInnerPartners("bd_supplier", balanceSupplierIds);
        Set<Long> innerCustomers = getInnerPartners("bd_customer", balanceCustomerIds);
        for (DynamicObject record : records) {
            DynamicObject bizentityobject = record.getDynamicObject("bizentityobject");
            // A record without a business entity matches neither bill type and adds nothing to
            // either map.
            String bizentity = bizentityobject == null ? null : bizentityobject.getString("id");
            long bizbillid = record.getLong("bizbillid");
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                if ("im_purinbill".equals(bizentity)) {
                    boolean inner = innerSuppliers.contains(entry.getLong("balancesupplier_id"));
                    // Merging with logicalOr marks a bill as inner if any of its entries has an
                    // inner party: entries giving false, true, false leave true.
                    bizbillIdSupplierMap.merge(bizbillid, inner, Boolean::logicalOr);
                }
                if ("im_saloutbill".equals(bizentity)) {
                    boolean inner = innerCustomers.contains(entry.getLong("balancecustomer_id"));
                    bizbillIdCustomerMap.merge(bizbillid, inner, Boolean::logicalOr);
                }
            }
        }
    }

    private static Set<Long> getInnerPartners(String entity, Set<Long> ids) {
        Set<Long> inner = new HashSet<>(16);
        // An empty id set returns at once and runs no query.
        if (ids.isEmpty()) {
            return inner;
        }
        QFilter filter = new QFilter("id", "in", ids);
        for (DynamicObject partner : QueryServiceHelper.query(entity, "id,internal_company", filter.toArray())) {
            // A partner counts as inner when its internal company id is non-zero.
            if (partner.getLong("internal_company") != 0L) {
                inner.add(partner.getLong("id"));
            }
        }
        return inner;
    }
}
