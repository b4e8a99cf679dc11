/*
 * Declares charge-off of write-off records by source id with dates and reason, its rollback using
 * write-off end periods per record, and a validation returning a string.
 */
package kd.fi.cal.mservice.api;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * 核销记录红冲服务
 */
public interface CalChargeOffService {

    Map<Long, Long> chargeOffWriteRecord(Set<Long> srcWriteOffRecordIds, Date bizDate, Date bookedDate,
                                         Date chargeOffDate, String chargeOffReason);

    void chargeOffWriteRecord4RollBack(Set<Long> srcWriteOffRecordIds, Map<Long, Long> writeOffEndPeriodMap);

    String validateWriteOffRecord(Set<Long> srcWriteOffRecordIds);
}
