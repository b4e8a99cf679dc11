// Stands in for the cost-accounting-data app's material/sub-element service: every material is costed under the
// default material sub-element (cad_subelement of type 001 marked default, linked to its element in
// cad_elementdetail).
package kd.macc.cad.mservice;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SubElementAndMatService {

    /** Material id -> {cost element id, sub-element id}; empty when no default material sub-element is set. */
    public Map<Long, Long[]> getSubElementByOrg(Long orgId, Set<Long> materialIds, Date date, boolean onlyMaterial) {
        Map<Long, Long[]> result = new HashMap<>();
        QFilter filter = new QFilter("subelement.type", "=", "001");
        filter.and("subelement.defaultvalue", "=", true);
        DynamicObject detail = QueryServiceHelper.queryOne("cad_elementdetail", "element,subelement", filter.toArray());
        if (detail != null) {
            for (Long materialId : materialIds) {
                result.put(materialId, new Long[]{detail.getLong("element"), detail.getLong("subelement")});
            }
        }
        return result;
    }
}
