package kd.fi.cal.mservice.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核算服务：业务单据的核算检查（类型 A）与核算处理（类型 B）
 */
public interface ICalService {

    /**
     * 处理单据动作（按服务类型同步执行或发送 MQ）
     */
    Map doService(String actionName, Map params, DynamicObject[] bizBills) throws Exception;

    /**
     * 按单据 id 处理单据动作
     */
    Map doService(String actionName, Map params, Set<Long> bizBillIds, String entityName) throws Exception;

    /**
     * 同步处理单据动作，返回单据 id 到错误信息
     */
    Map doServiceSync(String actionName, Map params, DynamicObject[] bizBills) throws Exception;

    /**
     * 同步处理多组单据动作，每组为 [动作, 参数, 单据]
     */
    Map doServiceSync(List<Object[]> syncParams) throws Exception;

    /**
     * 按单据 id 加载单据后处理单据动作
     */
    Map doServiceByIds(String actionName, Map params, Set<Long> bizBillIds, String entityName) throws Exception;
}
