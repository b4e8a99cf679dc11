/*
 * Runs the type A business chain for a named action over a set of bills, inside a transaction of
 * its own, and gathers the errors into a map. doServiceByIds loads bills by id without their
 * workflow fields, then doService passes them to doInnerService. Errors tied to a bill id are
 * keyed by that id, and the rest are joined under "error". Any error rolls the transaction back,
 * and locks held in the process context are closed after each call.
 */
package kd.fi.cal.mservice;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cal.business.process.ErrorMsg;
import kd.fi.cal.business.service.CalProcessContext;
import kd.fi.cal.business.service.CalServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 核算检查服务类
 *
 */
public class CalCheckServiceImpl extends AbstractService {

    private static final Log logger = LogFactory.getLog(CalCheckServiceImpl.class);

    public CalCheckServiceImpl(){
        // doService passes this type on to the business chain, which selects the chain to run.
        setServiceType("A");
    }

    public Map doService(String actionName, Map map, DynamicObject[] bills) throws Exception {
        return doInnerService(getServiceType(), actionName, map, bills);
    }

    @Override
    public Map doServiceByIds(String actionName, Map map, Set<Long> ids, String dataEntityType) throws Exception {
        // An empty id set or a null entity name returns an empty map without running the chain,
        // which callers read as no errors.
        if (!ids.isEmpty() && dataEntityType != null) {
            // 加载时排除工作流信息字段
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(dataEntityType);
            // The field names are copied first so that removing the workflow fields does not touch
            // the entity metadata. The sub-entity type built from them loads bills without those
            // fields.
            Set<String> fieldSet = new HashSet<>(entityType.getAllFields().keySet());
            fieldSet.remove("headwfinfo");
            fieldSet.remove("wfinfo");
            EntityType subEntityType = entityType.getSubEntityType(fieldSet);
            DynamicObject[] bizBills = BusinessDataServiceHelper.load(ids.toArray(), subEntityType);
           return doService(actionName, map, bizBills);
        }

        return new HashMap(16);
    }

    /**
     * 内部调用服务方法
     */
    private Map doInnerService(String serviceType, String actionName, Map map, DynamicObject[] bills) throws Exception {

        CalProcessContext calProcessContext = new CalProcessContext();
        calProcessContext.setActionName(actionName);
        // requiresNew keeps the chain's work out of the caller's transaction, and markRollback
        // makes it roll back when this handle closes.
        try (TXHandle tx = TX.requiresNew()) {

            try{

                Map errorMap = new HashMap();

                List<ErrorMsg> errList = CalServiceHelper.doBizChain(serviceType, actionName, map, bills, calProcessContext);

                StringBuilder errorMsg = new StringBuilder();
                if (errList.size() > 0){
                    for (ErrorMsg msg: errList){
                        // A message with a null or 0 id belongs to no bill, so it goes into the
                        // combined text, with each line ending in CRLF.
                        if(msg.getId() == null || msg.getId() == 0){
                            errorMsg.append(msg.getErrorMsg()).append("\r\n");
                        }else{
                            errorMap.put(msg.getId(), msg.getErrorMsg());
                        }
                    }
                }
                if (errorMsg.length() > 0) {
                    errorMap.put("error", errorMsg.toString());
                }

                // Errors do not throw. The map is returned normally, but the chain's writes are
                // still rolled back.
                if (!errorMap.isEmpty()) {
                    tx.markRollback();
                }

                return errorMap;
            }
            catch (Exception ex){
                logger.info(actionName + "核算校验接口调用失败：" + getErrorMsg(ex));
                tx.markRollback(); //标记事务将由此TXHandle结束时回滚。
                throw ex;
            }
            catch(Throwable ex) {
                // The Throwable is wrapped only so that the same log formatter can be used.
                logger.info(actionName + "核算校验接口调用失败Throwable：" + getErrorMsg(new Exception(ex)));
                tx.markRollback(); //标记事务将由此TXHandle结束时回滚。
                throw ex;
                }
        }catch(Exception e)
        {
            logger.info(actionName + "核算校验接口调用失败：" + getErrorMsg(e));
            throw e;
        }
        finally {
            // This runs on success and on failure, so no lock taken during the chain outlives the
            // call.
            removeDLock(calProcessContext);
        }
    }

    private void removeDLock(CalProcessContext calProcessContext) {
        if(calProcessContext == null){
            return;
        }
        Map<String, DLock> lockMap = calProcessContext.getLockMap();
        if (lockMap == null || lockMap.isEmpty()) {
            return;
        }
        for (DLock lock : lockMap.values()) {
            lock.close();
        }
        // Clearing the map after closing each lock keeps a repeated call on the same context from
        // closing them again.
        lockMap.clear();
    }

    public String getErrorMsg(Exception e){
        return CommonUtils.getLogMessage(e);
    }

}
