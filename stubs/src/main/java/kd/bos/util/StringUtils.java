// Stands in for the platform's string utilities: those of kd.bos.dataentity.utils.StringUtils.
package kd.bos.util;

public final class StringUtils extends kd.bos.dataentity.utils.StringUtils {

    private StringUtils() {
    }
}
