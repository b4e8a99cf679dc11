/*
 * Base ICalService implementation that holds a service type string and returns null from all four
 * service methods, so subclasses override only the calls they support.
 */
package kd.fi.cal.mservice;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cal.mservice.api.ICalService;

/**
 * 服务类型下的接口实现
 */
public abstract  class AbstractService implements ICalService {
    /**
     * Only set and read through the accessors below; no service method in this class uses it.
     */
    private String serviceType;


    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    @Override
    public Map doServiceSync(String actionName, Map params, DynamicObject[] bizBills) throws Exception {
        return null;
    }


    @Override
    public Map doServiceSync(List<Object[]> syncParams) throws Exception {
        return null;
    }

    @Override
    public Map doService(String actionName, Map params, Set<Long> bizBillIds, String entityName) throws Exception {
        return null;
    }

    @Override
    public Map doServiceByIds(String actionName, Map params, Set<Long> bizBillIds, String entityName) throws Exception {
        return null;
    }
}
