// Stands in for the platform's message of an operation on one data entity.
package kd.bos.entity.operate.result;

public class OperateInfo implements IOperateInfo {

    private final String message;

    public OperateInfo(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
