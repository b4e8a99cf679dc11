// Stands in for the platform's operation service: the bill status steps of the standard operations, on the
// entity's billstatus field: submit A -> B, unsubmit B -> A, audit B -> C, unaudit C -> B. A bill in another
// status is refused with a message; other operations are refused as unknown.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.EntityMeta;
import kd.bos.host.Host;

public final class OperationServiceHelper {

    private static final String[][] STEPS = {{"submit", "A", "B"}, {"unsubmit", "B", "A"}, {"audit", "B", "C"},
            {"unaudit", "C", "B"}};

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] ids,
                                                 OperateOption option) {
        EntityMeta meta = EntityMeta.get(entityName);
        String column = meta.fields.get("billstatus").column;
        OperationResult result = new OperationResult();
        String[] step = null;
        for (String[] candidate : STEPS) {
            step = candidate[0].equals(operationKey) ? candidate : step;
        }
        for (Object id : ids) {
            String sql = "update " + meta.table + " set " + column + " = ? where fid = ? and " + column + " = ?";
            if (step != null && Host.execute(sql, new Object[]{step[2], id, step[1]}) > 0) {
                result.getSuccessPkIds().add(id);
            } else {
                result.getAllErrorOrValidateInfo().add(new OperateInfo(step == null
                        ? "unknown operation " + operationKey : "bill " + id + " is not in status " + step[1]));
            }
        }
        if (!result.isSuccess()) {
            result.setMessage(operationKey + " failed for " + result.getAllErrorOrValidateInfo().size() + " bill(s)");
        }
        return result;
    }
}
