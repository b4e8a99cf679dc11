/*
 * Runs write-off over already loaded records with a raw parameter map, and finds the minimum book
 * dates for a list of account-period parameter maps.
 */
package kd.fi.cal.mservice.api.writeoff;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @description: 核销对外服务
 */
public interface WriteOffService {

    void writeOff(DynamicObject[] records, Map param);

    Map<String, Object> getMinBookdateByAccountPeriodId(List<Map<String, Object>> params);
}
