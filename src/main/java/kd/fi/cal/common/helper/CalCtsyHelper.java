/*
 * Thin instance wrapper over the platform cross-tenant service helper. Callers use one object to
 * check tenant status and to find the sub tenants of a set of organizations.
 */
package kd.fi.cal.common.helper;

import java.util.List;
import java.util.Set;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.servicehelper.ctsy.CtsyServiceHelper;

/**
 * 核算跨租户：是否启用、是否主租户、组织所在的子租户
 */
public class CalCtsyHelper {

    public boolean isEnableCtsy() {
        return CtsyServiceHelper.isEnableCtsy();
    }

    public boolean isMainTenant() {
        return CtsyServiceHelper.isMainTenant();
    }

    /**
     * 组织所在的子租户（不含主租户），没有时为空列表
     */
    public List<CtsyTenant> getCtsyTenants(Set<Long> orgIds) {
        return CtsyServiceHelper.getSubTenants(orgIds);
    }
}
