/*
 * A serializable carrier for one queued service call. ServiceMsgConsumer reads the action name and
 * params, rebuilds the bills, and picks the handler by service type.
 */
package kd.fi.cal.mservice.mq;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核算服务消息：动作、参数（含序列化的单据 bills）、单据及服务类型
 */
public class ServiceMessageInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps queued messages readable as long as the field set is
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    private String actionName;

    /**
     * May carry a bills string plus a dyctomap flag. Together these decide how the consumer
     * rebuilds the bills.
     */
    private Map params;

    /**
     * When params carries a serialized bills string, the consumer uses these objects only for
     * their entity type.
     */
    private DynamicObject[] bizBills;

    /**
     * A value of "A" selects the check service on the consumer side. Any other value, null
     * included, selects the business service.
     */
    private String serviceType;

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public Map getParams() {
        return params;
    }

    public void setParams(Map params) {
        this.params = params;
    }

    public DynamicObject[] getBizBills() {
        return bizBills;
    }

    public void setBizBills(DynamicObject[] bizBills) {
        this.bizBills = bizBills;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }
}
