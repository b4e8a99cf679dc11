/*
 * Charges off (reverses) AR and AP write-off records and validates them for charge-off.
 * chargeOffWriteRecord finds the records and picks the sales or purchase write-off action. It then
 * takes a sync lock, fails with the combined lock messages, and runs CalChargeOffHelper inside a
 * new transaction. The rollback variant runs its helper in its own new transaction.
 * validateWriteOffRecord turns a KDBizException from the validator into its message and returns
 * null when validation passes.
 */
package kd.fi.cal.mservice;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.business.process.ErrorMsg;
import kd.fi.cal.business.service.SyncLockHelper;
import kd.fi.cal.chargeoff.CalChargeOffHelper;
import kd.fi.cal.chargeoff.CalChargeOffValidateHelper;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.mservice.api.CalChargeOffService;

public class CalChargeOffServiceImpl implements CalChargeOffService {
    @Override
    public Map<Long, Long> chargeOffWriteRecord(Set<Long> srcWriteOffRecordIds, Date bizDate, Date bookedDate, Date chargeOffDate, String chargeOffReason) {
        Map<Long, Long> result = new HashMap<>(16);
        QFilter q = new QFilter("id", "in", srcWriteOffRecordIds);
        // One filter, excluding bill type "im_mdc_omcmplinbill", is used for both the AR and the
        // AP verify-record queries.
        q.and("billtype", "!=", "im_mdc_omcmplinbill");
        DynamicObject[] arRecords = BusinessDataServiceHelper.load("ar_verifyrecord", "id,org,billdate,billid,billno,billtype,billentryid,entry.e_billid,entry.e_billtype,entry.e_billno", q.toArray());
        DynamicObject[] apRecords = BusinessDataServiceHelper.load("ap_verifyrecord", "id,org,billdate,billid,billno,billtype,billentryid,entry.e_billid,entry.e_billtype,entry.e_billno", q.toArray());
        String actionName = null;
        DynamicObject[] records = null;
        if (arRecords != null && arRecords.length > 0) {
            actionName = ActionEnum.SALE_WRITEOFF.getValue();
            records = arRecords;
        }
        // AP is checked last, so when ids match both AR and AP records, the purchase action and
        // the AP records win, and only the AP records are locked.
        if (apRecords != null && apRecords.length > 0) {
            actionName = ActionEnum.PUR_WRITEOFF.getValue();
            records = apRecords;
        }
        // No matching records returns an empty map without locking or opening a transaction.
        if (records == null || records.length == 0) {
            return new HashMap<>(4);
        }
        // try-with-resources releases the lock after the transaction ends, whether it committed,
        // rolled back or threw.
        try (SyncLockHelper syncLockHelper = new SyncLockHelper(actionName, records)) {
            List<ErrorMsg> lockErrors = syncLockHelper.lock();
            StringBuilder sb = new StringBuilder();
            // A set removes repeated lock messages. They are joined with no separator, in the
            // set's iteration order, into one exception text.
            Set<String> errMsgs = new HashSet<>(16);
            for (ErrorMsg err : lockErrors) {
                errMsgs.add(err.getErrorMsg());
            }
            for (String errMsg : errMsgs) {
                sb.append(errMsg);
            }
            if (sb.length() > 0) {
                throw new KDBizException(sb.toString());
            }
            // requiresNew commits or rolls back apart from any caller transaction. Any Throwable
            // marks it for rollback before being rethrown, and finally always closes it.
            TXHandle tx = TX.requiresNew();
            try {
                // The helper receives the full requested id set, not just the records loaded for
                // locking.
                result = new CalChargeOffHelper().chargeOffWriteRecord(srcWriteOffRecordIds, bizDate, bookedDate, chargeOffDate, chargeOffReason);
            } catch (Throwable throwable) {
                tx.markRollback();
                throw throwable;
            } finally {
                if (tx != null) {
                    tx.close();
                }
            }
            return result;
        }
    }

    @Override
    public void chargeOffWriteRecord4RollBack(Set<Long> srcWriteOffRecordIds, Map<Long, Long> writeOffEndPeriodMap) {
        TXHandle tx = TX.requiresNew();
        try {
            new CalChargeOffHelper().chargeOffWriteRecord4RollBack(srcWriteOffRecordIds, writeOffEndPeriodMap);
        } catch (Throwable throwable) {
            tx.markRollback();
            throw throwable;
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
    }

    @Override
    public String validateWriteOffRecord(Set<Long> srcWriteOffRecordIds) {
        CalChargeOffHelper calChargeOffHelper = new CalChargeOffHelper();
        // The same set is filtered and then used both to load cost records and to validate.
        calChargeOffHelper.filterRecordIds(srcWriteOffRecordIds);
        DynamicObject[] costRecords = calChargeOffHelper.getCostRecordDycs(srcWriteOffRecordIds);
        CalChargeOffValidateHelper validateHelper = new CalChargeOffValidateHelper();
        try {
            validateHelper.validate(srcWriteOffRecordIds, costRecords);
        } catch (KDBizException e) {
            // Only KDBizException is turned into a message; any other exception propagates to the
            // caller.
            return e.getMessage();
        }
        return null;
    }

}
