// Stands in for the platform's finance string utilities; hands the work to commons-lang3.
package kd.bos.ext.fi.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isNotEmpty(String value) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(value);
    }
}
