// Stands in for the platform's data-entity string utilities; hands the work to commons-lang3. The platform's other
// string utilities (kd.bos.util, kd.bos.ext.fi.util) are this class under their own names.
package kd.bos.dataentity.utils;

public class StringUtils {

    protected StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return org.apache.commons.lang3.StringUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(String value) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(value);
    }

    public static boolean isBlank(String value) {
        return org.apache.commons.lang3.StringUtils.isBlank(value);
    }

    public static String join(Object[] array, char separator) {
        return org.apache.commons.lang3.StringUtils.join(array, separator);
    }
}
