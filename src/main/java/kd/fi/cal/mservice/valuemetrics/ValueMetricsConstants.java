/*
 * Metric numbers matched by MetricsCalculatorFactory; because they are compile-time constants they
 * can serve as switch case labels there.
 */
package kd.fi.cal.mservice.valuemetrics;

public class ValueMetricsConstants {

    // 反结账次数
    public static final String CAL_REVERSECLOSING_Y = "cal_reverseclosing_y";
    public static final String CAL_REVERSECLOSING_M="cal_reverseclosing_m";
    // 周转天数
    public static final String IM_DIO_Y = "im_dio_y";
    public static final String IM_DIO_M = "im_dio_m";
    //首次启用期间
    public static final String CAL_PERIODINFORMATION="cal_periodInformation";
}
