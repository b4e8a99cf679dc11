// Stands in for the platform's finance string utilities: those of kd.bos.dataentity.utils.StringUtils.
package kd.bos.ext.fi.util;

public final class StringUtils extends kd.bos.dataentity.utils.StringUtils {

    private StringUtils() {
    }
}
