/*
 * Entry point for business-bill actions sent to cost accounting, running as service type "B". The
 * id-based doService hands write-off actions to WfHelper. For other actions it loads the bills,
 * with a field list chosen by action, and passes them to the array-based doService. That method
 * drops stop-sync bills for audit and unaudit. It then runs actions listed in the
 * "sync_no_mq_type" DB parameter synchronously and publishes all others through PublishMqContext.
 * The synchronous path runs CalProcessHandle with retries off and filters its errors according to
 * the INV0005 parameter.
 */
package kd.fi.cal.mservice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cal.business.process.ErrorMsg;
import kd.fi.cal.business.service.CalProcessHandle;
import kd.fi.cal.business.wf.WfHelper;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.ScmParamsHelper;
import kd.fi.cal.common.helper.StopSyncBizBillHelper;
import kd.fi.cal.mservice.mq.PublishMqContext;
import kd.sdk.annotation.SdkDeprecated;

public class CalBizServiceImpl extends AbstractService {

    /**
     * The service type set here is passed on to PublishMqContext and to the stop-sync helper.
     */
    @SdkDeprecated
    public CalBizServiceImpl() {
        setServiceType("B");
    }

    @SdkDeprecated
    public Map doService(String actionName, Map params, DynamicObject[] bizBills) throws Exception {
        bizBills = filterStopSycBill(actionName, params, bizBills);

        // 获取不需要发mq的动作列表
        String actions = CalDbParamServiceHelper.getString("sync_no_mq_type", "");
        // The parameter is a comma-separated list that is not trimmed. For example,
        // "audit,unaudit" gives {"audit","unaudit"}. The default "" gives {""}, so no real action
        // matches and every action goes through MQ.
        Set<String> actionNames = new HashSet<>(Arrays.asList(actions.split(",")));
        // 不需要发mq:同步
        // 需要发mq:异步
        if (actionNames.contains(actionName)) {
            this.doServiceSync(actionName, params, bizBills);
        } else {
            PublishMqContext mqPublishContext = new PublishMqContext(actionName, params, bizBills, this.getServiceType());
            mqPublishContext.publish();
        }
        // Returns null on both paths, so a synchronous run's error map is not handed back to the
        // caller.
        return null;
    }

    @Override
    public Map doService(String actionName, Map params, Set<Long> bizBillIds, String entityName) throws Exception {
        StringBuilder selects = new StringBuilder();
        DynamicObject[] bizBills;
        // Audit, unaudit and resync load only header fields needed for processing instead of the
        // full bill.
        boolean isAuditUnAuditOrResync = ActionEnum.UN_AUDIT.getValue().equals(actionName) || ActionEnum.AUDIT.getValue().equals(actionName) || ActionEnum.RESYNC.getValue().equals(actionName);
        boolean isWF = ActionEnum.PUR_WRITEOFF.getValue().equals(actionName) || ActionEnum.SALE_WRITEOFF.getValue().equals(actionName);
        if (isAuditUnAuditOrResync) {
            //查询出核算组织的字段名称
            String orgFieldName = MetadataServiceHelper.getDataEntityType(entityName).getMainOrg();
            selects.append("id").append(",").append("billno").append(",").append("billstatus").append(",").append("auditor").append(",")
                    .append("modifytime").append(",").append("auditdate").append(",");
            String bizTimeName = "biztime";
            String bookDateName = "bookdate";
            // biztime and bookdate are selected only when the entity defines them, so the select
            // never names a field the entity lacks.
            boolean isContainBizDate = EntityMetadataCache.getDataEntityType(entityName).getProperties().containsKey(bizTimeName);
            boolean isContainBookDate = EntityMetadataCache.getDataEntityType(entityName).getProperties().containsKey(bookDateName);
            if (isContainBizDate) {
                selects.append(bizTimeName).append(",");
            }
            if (isContainBookDate) {
                selects.append(bookDateName).append(",");
            }
            selects.append(orgFieldName);
        } else if (isWF) {
            // Purchase and sales write-offs are run through the workflow helper by id and return
            // at once; they never reach the array-based doService.
            new WfHelper().invokeBatchWfByIds(actionName, entityName, bizBillIds);
            return null;
        } else if (ActionEnum.REESTIMATE.getValue().equals(actionName)) {
            selects.append("id,org,entry.id,entry.e_srcbillid,isadjust,billno,bookdate,bizdate");
        }
        // Actions that set no field list load complete bills by id with the full entity type.
        if (selects.length() > 0) {
            bizBills = BusinessDataServiceHelper.load(entityName, selects.toString(), new QFilter("id", "in", bizBillIds).toArray());
        } else {
            bizBills = BusinessDataServiceHelper.load(bizBillIds.toArray(), MetadataServiceHelper.getDataEntityType(entityName));
        }

        doService(actionName, params, bizBills);

        return null;
    }

    @Override
    public Map doServiceSync(String actionName, Map params, DynamicObject[] bizBills) throws Exception {
        return invokeCalService(actionName, params, bizBills);
    }

    @Override
    public Map doServiceSync(List<Object[]> syncParams) throws Exception {
        // Results of all items are merged, so a later item's message overwrites an earlier one for
        // the same bill id.
        Map<Long, String> result = new HashMap<>(16);
        if (syncParams == null || syncParams.isEmpty()) {
            return result;
        }
        for (Object[] item : syncParams) {
            // Each item must be laid out as action name, parameter map and bill array, in that
            // order.
            result.putAll(invokeCalService((String) item[0], (Map) item[1], (DynamicObject[]) item[2]));
        }
        return result;
    }

    private Map<Long, String> invokeCalService(String actionName, Map params, DynamicObject[] bizBills) {
        // 过滤停止同步的业务单据
        bizBills = filterStopSycBill(actionName, params, bizBills);
        Map<Long, String> result = new HashMap<>(16);
        // A non-null params map belongs to the caller and is changed in place by adding the
        // "noretry" entry.
        if (params == null) {
            params = new HashMap<>(16);
        }
        // 同步场景 不需要mq重试
        params.put("noretry", "TRUE");
        CalProcessHandle calProcessHandle = new CalProcessHandle(actionName, params, bizBills);
        calProcessHandle.handle();
        // 判断是否库存业财一体化参数已启用，如果已启用，不返回5类错误信息
        result = filterErrorInfo(result, calProcessHandle);
        return result;
    }

    private DynamicObject[] filterStopSycBill(String actionName, Map params, DynamicObject[] bizBills) {
        // 过滤的前提条件，必须是单据的审核与反审核操作
        boolean isAuditOrUnAudit = ActionEnum.UN_AUDIT.getValue().equals(actionName) || ActionEnum.AUDIT.getValue().equals(actionName);
        if (isAuditOrUnAudit) {
            StopSyncBizBillHelper stophelper = new StopSyncBizBillHelper("inv");
            bizBills = stophelper.doStop4Inv(actionName, params, bizBills, this.getServiceType());
        }

        return bizBills;
    }

    private Map<Long, String> filterErrorInfo(Map<Long, String> result, CalProcessHandle calProcessHandle) {
        // When INV0005 is off, the handle's own result is returned unchanged. When it is on, the
        // result is rebuilt from the error map, leaving out type "5" errors. For example, errors
        // {1: type "5", 2: type "3"} give {2: its message}.
        boolean isBizFinInt = ScmParamsHelper.isEnable("INV0005");
        if (!isBizFinInt) {
            return calProcessHandle.getResult();
        }
        Map<Long, ErrorMsg> errorBillIdMsgMap = calProcessHandle.getErrorBillIdMsgMap();
        for (Map.Entry<Long, ErrorMsg> errBillIdMsgEnt : errorBillIdMsgMap.entrySet()) {
            Long key = errBillIdMsgEnt.getKey();
            ErrorMsg error = errBillIdMsgEnt.getValue();
            if (isBizFinInt && "5".equals(error.getErrorType())) {
                continue;
            }
            // Entries are added to the map passed in, which invokeCalService creates empty for
            // each call.
            result.put(key, error.getErrorMsg());
        }
        return result;
    }

}
