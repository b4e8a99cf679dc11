// Stands in for the platform's operation options: named variables handed to an operation (the stand-in's
// operations read none).
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
    }
}
