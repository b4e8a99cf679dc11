/*
 * Serializable holder for the period string and the period objects that a metrics calculation
 * covers. Its setters return this so calls can be chained, and CalTurnoverRateCalculator reads
 * each period object's number, id, begin date and end date.
 */
package kd.fi.cal.mservice.valuemetrics;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * <叙述计算的日期范围>
 */
public class DateRange implements Serializable {

    private static final long serialVersionUID = 7881584929440648760L;

    private String periodStr;
    private DynamicObjectCollection period;


    public DynamicObjectCollection getPeriod() {
        return period;
    }

    public String getPeriodStr() {
        return periodStr;
    }

    public DateRange setPeriod(DynamicObjectCollection period) {
        this.period = period;
        return this;
    }

    public DateRange setPeriodStr(String periodStr) {
        this.periodStr = periodStr;
        return this;
    }

    public DateRange(String periodStr, DynamicObjectCollection period) {
        this.periodStr = periodStr;
        this.period = period;
    }


}
