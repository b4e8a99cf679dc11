/*
 * Checks CalChargeOffService, which reverses the cost records behind AP verify records. It writes
 * a negated charge-off record, flags the original, and adjusts balances. The chargeOff helper
 * always passes the same date and reason. Rollback takes the same ids and removes the reversal,
 * restoring both the flags and the balances. Further tests cover refusal while a bill lock is held
 * elsewhere, and validation messages for records that are already charged off or sit in a closed
 * period. Every test starts from two data scripts reset over the shared table list.
 */
package kd.fi.cal.mservice;

import static kd.fi.cal.mservice.TestDb.ids;
import static kd.fi.cal.mservice.TestDb.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 核销记录红冲（CalChargeOffService），数据见 cal-close.sql 与 cal-chargeoff.sql
 */
class CalChargeOffServiceTest {

    /**
     * Also used by CalCloseServiceTest for its reset, so a change here affects both classes.
     */
    static final String[] TABLES = {"t_org_org", "t_bd_periodtype", "t_bd_period", "t_cal_costaccount",
            "t_cal_accountingsys", "t_cal_accountingsysentry", "t_cal_systemctrl", "t_cal_systemctrlentry",
            "t_cal_closeaccount", "t_cal_calcostrecord", "t_cal_calcostrecordentry", "t_cal_costrecord_detail",
            "t_cal_task", "t_cal_settlelog", "t_ap_verifyrecord", "t_ap_verifyrecordentry", "t_bd_material", "t_cal_balance",
            "t_cal_balance_detail"};

    @BeforeEach
    void loadData() {
        TestDb.reset(TABLES, "cal-close.sql", "cal-chargeoff.sql");
    }

    private static Object call(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("fi", "cal", "CalChargeOffService", method, args);
    }

    private static Map<?, ?> chargeOff(Set<Long> ids) {
        // One timestamp fills all three date arguments. The reason text ends up in
        // fchargeoffreason of the new record.
        Timestamp day = Timestamp.valueOf("2026-03-21 00:00:00");
        return (Map<?, ?>) call("chargeOffWriteRecord", ids, day, day, day, "退货红冲");
    }

    /** material,period,qty,cost of each balance row */
    private static List<String> balances() {
        return rows("select b.fmaterialid, b.fperiod, b.fperiodendqty, d.fsub_periodendactualcost from t_cal_balance b"
                + " join t_cal_balance_detail d on d.fid = b.fid order by 1, 2");
    }

    @Test
    void chargeOffReversesTheWriteOffCostRecordsButTheOutsourcedReceiptsAndRollBackRemovesThem() {
        // The result maps each verify record that was charged off to the id of its new cost
        // record. 3003 is missing because nothing was written for it.
        Map<?, ?> result = chargeOff(ids(3001L, 3003L));
        Long newId = (Long) result.get(3001L);
        assertEquals(Collections.singleton(3001L), result.keySet());
        // The new record takes the original number plus "_CO", status C, the charge-off flag,
        // account 11 and period 103, with its voucher fields cleared.
        assertEquals(Arrays.asList("CR-811_CO,C,1,退货红冲,11,103,0, ,0"), rows("select fbillno, fbillstatus, fischargeoff,"
                + " fchargeoffreason, fcostaccountid, fperiodid, fisfivoucher, ffivouchernum, ffivoucherid"
                + " from t_cal_calcostrecord where fid = " + newId));
        // Every quantity and amount is the original value negated. For example, 4001 has qty -10,
        // cost -95, fee -5 and actual -100.
        assertEquals(Arrays.asList("3001,4001,-10,-10,-95,-5,-100,-90,-100,-13,-100", "3001,4002,-2,-4,-38,-2,-40,0,0,0,0"),
                rows("select fwriteoffid, fmaterialid, fqty, fbaseqty, fmaterialcost, ffee, factualcost, fstandardcost,"
                + " fmanufacturecost, ftax, flocalamount from t_cal_calcostrecordentry where fid = " + newId + " order by fseq"));
        // The detail rows are negated as well. 4001's two sub elements, -95 and -5, add up to the
        // entry's -100.
        assertEquals(Arrays.asList("-10,-95", "-10,-5", "-4,-40"), rows("select d.fbaseqty, d.factualcost from"
                + " t_cal_costrecord_detail d join t_cal_calcostrecordentry e on d.fentryid = e.fentryid where e.fid = "
                + newId + " order by e.fseq, d.fseq"));
        // Only the original record 811 is flagged. The other records 812 and 813 are left alone.
        assertEquals(Arrays.asList("811,1", "812,0", "813,0"), rows("select fid, fischargeoffed from t_cal_calcostrecord"
                + " where fid in (811, 812, 813) order by fid"));
        // 4001: CR-812's 3 in February; CR-811's 10 and CR-813's 1 in March, less the 10 charged off
        assertEquals(Arrays.asList("4001,202602,3,30", "4001,202603,4,39", "4002,202603,0,0"), balances());

        // The map value 103 matches the period the charge-off record was written in.
        call("chargeOffWriteRecord4RollBack", ids(3001L), Collections.singletonMap(3001L, 103L));
        assertEquals(Arrays.asList("811,0", "812,0"), rows("select fid, fischargeoffed from t_cal_calcostrecord"
                + " where fbizbillid in (7001, 7002) order by fid"));
        // Four entries carry a write-off id, so the two negated entries are gone.
        assertEquals(Arrays.asList("4"), rows("select count(*) from t_cal_calcostrecordentry where fwriteoffid > 0"));
        // March balances get the charged-off amounts back: 4001 goes from 4 to 14 and from 39 to
        // 139, and 4002 goes from 0 to 4 at 40.
        assertEquals(Arrays.asList("4001,202602,3,30", "4001,202603,14,139", "4002,202603,4,40"), balances());
    }

    @Test
    void chargeOffOfRecordsLockedElsewhereIsRefusedAndWritesNothing() throws InterruptedException {
        // While the lock is held, charging off 3001 and 3002 together throws, and the message
        // names AP-VR-3001.
        TestDb.whileLocked("cal_synclock_ap_verifyrecord_3001", () -> assertEquals("单据AP-VR-3001正在处理中，请稍后再试。",
                assertThrows(KDBizException.class, () -> chargeOff(ids(3001L, 3002L))).getMessage()));
        // Still two records, so nothing was written for 3002 either, even though it was not
        // locked.
        assertEquals(Arrays.asList("2"), rows("select count(*) from t_cal_calcostrecord where fbizbillid in (7001, 7002)"));
        // With the lock released, 3002 alone goes through.
        assertEquals(Collections.singleton(3002L), chargeOff(ids(3002L)).keySet());
    }

    @Test
    void validationRefusesChargedOffAndClosedPeriodRecords() {
        // Null means no problems were found.
        assertNull(call("validateWriteOffRecord", ids(3001L, 3003L)));
        chargeOff(ids(3001L));
        // Messages come one per refused record, in order, joined by CRLF.
        assertEquals("成本记录CR-811已红冲，不能重复红冲。\r\n成本记录CR-812所在期间2026年第2期已结账，不能红冲。",
                call("validateWriteOffRecord", ids(3001L, 3002L)));
    }
}
