// Stands in for the platform's message of an operation on one data entity.
package kd.bos.entity.operate.result;

public class OperateInfo implements IOperateInfo {

    private final Object pkValue;
    private final String message;

    public OperateInfo(Object pkValue, String message) {
        this.pkValue = pkValue;
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
