/*
 * Mutable holder whose three sets start empty and can be replaced whole through the setters. The
 * getters return the held set itself, so callers can add to it in place.
 */
package kd.fi.cal.business.datacheck;

import java.util.HashSet;
import java.util.Set;

/**
 * 数据检查的范围：核算组织、成本账簿、物料（为空则不限）
 */
public class DataCheckParam {

    private Set<Long> calorg = new HashSet<>();
    private Set<Long> costAccount = new HashSet<>();
    private Set<Long> material = new HashSet<>();

    public Set<Long> getCalorg() {
        return calorg;
    }

    public void setCalorg(Set<Long> calorg) {
        this.calorg = calorg;
    }

    public Set<Long> getCostAccount() {
        return costAccount;
    }

    public void setCostAccount(Set<Long> costAccount) {
        this.costAccount = costAccount;
    }

    public Set<Long> getMaterial() {
        return material;
    }

    public void setMaterial(Set<Long> material) {
        this.material = material;
    }
}
