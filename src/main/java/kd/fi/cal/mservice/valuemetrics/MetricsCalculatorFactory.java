/*
 * Maps a value-metric number to the calculator for it; the yearly and monthly variants of a metric
 * share one class and differ only in the number passed along.
 */
package kd.fi.cal.mservice.valuemetrics;

public class MetricsCalculatorFactory {

    public static IProductValueMetricsCalculator getMetricsCalculator(String valueMetricNumber, String periodStr) {
        switch (valueMetricNumber) {
            case ValueMetricsConstants.CAL_REVERSECLOSING_Y:
            case ValueMetricsConstants.CAL_REVERSECLOSING_M:
                return new CalReverseSettleCalculator(valueMetricNumber, periodStr);
            case ValueMetricsConstants.IM_DIO_Y:
            case ValueMetricsConstants.IM_DIO_M:
                return new CalTurnoverRateCalculator(valueMetricNumber, periodStr);
            case ValueMetricsConstants.CAL_PERIODINFORMATION:
                return new CalFirstEnablePeriodCalculator(valueMetricNumber, periodStr);
        }
        // Any unmatched number ends here with IllegalArgumentException; a null number instead
        // throws NullPointerException at the switch.
        throw new IllegalArgumentException("not support ValueMetricNumber:" + valueMetricNumber);
    }
}
