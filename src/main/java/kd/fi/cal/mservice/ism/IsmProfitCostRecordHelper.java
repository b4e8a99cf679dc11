/*
 * Loads the given cost records and gathers non-zero settlement supplier ids from purchase-in
 * records and settlement customer ids from sales-out records. It then passes both sets and the
 * loaded records to ProfitCenterCommomHelper, which fills the two caller-supplied maps.
 */
package kd.fi.cal.mservice.ism;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cal.common.helper.profitcenter.ProfitCenterCommomHelper;

public class IsmProfitCostRecordHelper {


	/**
	 * 按成本记录分录上的结算供应商/结算客户填充业务单据映射
	 */
	public static void buildSupplierCustomerMaps(Set<Long> costRecordIdSet, Map<Long, Boolean> bizbillIdSupplierMap, Map<Long, Boolean> bizbillIdCustomerMap) {
		// An empty id set returns before loading, leaving both maps untouched.
		if (costRecordIdSet.isEmpty()) {
			return;
		}
		DynamicObject[] recordDycs = BusinessDataServiceHelper.load(costRecordIdSet.toArray(),
				MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity"));
		Set<Long> balanceSupplierIds = new HashSet<>(16);
		Set<Long> balanceCustomerIds = new HashSet<>(16);
		for (DynamicObject recordDyc : recordDycs) {
			String bizentityobjectName = null;
			DynamicObject bizentityobject = recordDyc.getDynamicObject("bizentityobject");
			if (bizentityobject != null) {
				// The business object's id holds the form number compared against below; a record
				// without one collects no ids.
				bizentityobjectName = bizentityobject.getString("id");
			}
			DynamicObjectCollection entrys = recordDyc.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entrys) {
				if ("im_purinbill".equals(bizentityobjectName)) {
					long balancesupplier = entry.getLong("balancesupplier_id");
					// A zero id means the entry has no settlement party, so it is not collected.
					if (balancesupplier != 0) {
						balanceSupplierIds.add(balancesupplier);
					}					
				}
				if("im_saloutbill".equals(bizentityobjectName)) {
					long balancecustomer = entry.getLong("balancecustomer_id");
					if (balancecustomer != 0) {
						balanceCustomerIds.add(balancecustomer);
					}
				}
			}
		}
		
		ProfitCenterCommomHelper.setBizbillIdSupplierCustomerMap(balanceSupplierIds, balanceCustomerIds, recordDycs,
				bizbillIdSupplierMap, bizbillIdCustomerMap);
	}

}
