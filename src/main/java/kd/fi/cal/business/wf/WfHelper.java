/*
 * Batch entry point for write-off accounting: one load of all ids by the entity's metadata, then
 * one handle call on the whole array with no parameters.
 */
package kd.fi.cal.business.wf;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cal.business.service.CalProcessHandle;

/**
 * 核销：按核销记录 id 加载核销记录，交核算处理执行采购、销售核销
 */
public class WfHelper {

    public void invokeBatchWfByIds(String actionName, String entityName, Set<Long> billIds) {
        DynamicObject[] records = BusinessDataServiceHelper.load(billIds.toArray(),
                MetadataServiceHelper.getDataEntityType(entityName));
        new CalProcessHandle(actionName, null, records).handle();
    }
}
