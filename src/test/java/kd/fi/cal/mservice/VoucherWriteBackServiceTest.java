/*
 * Checks how voucher write-backs flag and unflag cost records, cost adjust bills and difference
 * bills, with voucher-writeback.sql reloaded before each test. Each call passes an operation code
 * first: "1" puts the voucher on, "3" changes only its number and "2" takes it off again. Many
 * tests run these in that order on the same rows. Outcomes are read back by querying the tables
 * and comparing comma-joined rows.
 */
package kd.fi.cal.mservice;

import static kd.fi.cal.mservice.TestDb.ids;
import static kd.fi.cal.mservice.TestDb.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 凭证回写（VoucherWriteBackService），数据见 voucher-writeback.sql
 */
class VoucherWriteBackServiceTest {

    static final DBRoute CAL = DBRoute.of("cal");
    /**
     * All these tables are emptied and reloaded before each test; t_cal_bal is not among them, so
     * the balance test empties it itself.
     */
    static final String[] TABLES = {"t_org_org", "t_cal_costaccount", "t_bd_period", "t_cal_systemctrl",
            "t_cal_systemctrlentry", "t_cal_calcostrecord", "t_cal_calcostrecordentry", "t_ar_verifyrecord",
            "t_cal_costadjustbill", "t_cal_costadjustentry", "t_cal_diffgroupbill", "t_cal_stdcostdiff",
            "t_gl_voucher", "t_ai_daptracker", "t_cal_voucher", "t_bos_bizmetrics", "t_cal_dbparam"};

    @BeforeEach
    void loadData() {
        TestDb.reset(TABLES, "voucher-writeback.sql");
    }

    private static Object call(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("fi", "cal", "VoucherWriteBackService", method, args);
    }

    @Test
    void costRecordVoucherIsGeneratedRenumberedAndDeleted() {
        // The query strings are kept and rerun after each call, so the same rows are compared
        // after every operation.
        String records = "select fid, fisvoucher, fisfivoucher, ffivouchernum, ffivoucherid from t_cal_calcostrecord"
                + " where fid in (101, 102) order by fid";
        String links = "select fcostrecordid, fvouchertype, fvouchersource, fperiod, fperiodid, fyear from t_cal_voucher"
                + " where fvoucherid = 900 order by fcostrecordid";
        // Puts voucher 900, numbered GL-0900, on records 101 and 102.
        call("costRecordWriteBack", "1", ids(101L, 102L), 900L, "GL-0900");
        assertEquals(Arrays.asList("101,1,1,GL-0900,900", "102,1,1,GL-0900,900"), rows(records));
        // Each record gets one link row in t_cal_voucher with type and source A plus its period
        // and year; a later delete removes exactly these rows.
        assertEquals(Arrays.asList("101,A,A,3,202603,2026", "102,A,A,3,202603,2026"), rows(links));
        // Each write-back also logs a metric row, and only its form id and the start of its labels
        // are compared.
        assertEquals(Collections.singletonList("cal_costrecord_voucher,{\"cost\":"), rows("select fformid,"
                + " substring(flabels, 1, 8) from t_bos_bizmetrics"));

        call("costRecordWriteBack", "3", ids(101L, 102L), 900L, "GL-0900-R");
        assertEquals(Arrays.asList("101,1,1,GL-0900-R,900", "102,1,1,GL-0900-R,900"), rows(records));
        // Renumbering changes the number on the records but leaves the link rows as they were.
        assertEquals(Arrays.asList("101,A,A,3,202603,2026", "102,A,A,3,202603,2026"), rows(links));

        call("costRecordWriteBack", "2", ids(101L, 102L), 900L, "GL-0900-R");
        // Deleting sets the flags and voucher id back to 0, sets the number to a single space
        // rather than null, and removes the link rows.
        assertEquals(Arrays.asList("101,0,0, ,0", "102,0,0, ,0"), rows(records));
        assertEquals(Collections.emptyList(), rows(links));
    }

    @Test
    void tempVoucherFlagsTheSplitChildAndTheRootKeepsItsFlagWhileAChildHasOne() {
        String records = "select fid, fisvoucher, fistempvoucher, ftempvouchernum from t_cal_calcostrecord"
                + " where fid in (121, 122) order by fid";
        call("costRecordWriteBack", "1", ids(121L), 960L, "GL-0960");
        // A voucher on 121 also sets the temp voucher flag on 122, but 122 gets no voucher number,
        // and the link row is typed B.
        assertEquals(Arrays.asList("121,1,1,GL-0960", "122,0,1,null"), rows(records));
        assertEquals(Collections.singletonList("121,B"), rows("select fcostrecordid, fvouchertype from t_cal_voucher"
                + " where fvoucherid = 960"));

        // With 122 flagged for a fee voucher, deleting 121's voucher clears the temp flag on both
        // records; 121's number becomes a space while 122's stays null.
        DB.execute(CAL, "update t_cal_calcostrecord set fisfeevoucher = '1' where fid = 122");
        call("costRecordWriteBack", "2", ids(121L), 960L, "GL-0960");
        assertEquals(Arrays.asList("121,1,0, ", "122,0,0,null"), rows(records));
    }

    @Test
    void aBatchOfVouchersOfSeveralCostAccountsAndTypesWritesEachOnItsOwnAccountAndColumns() {
        String records = "select fid, fisfivoucher, fistempvoucher from t_cal_calcostrecord"
                + " where fid in (102, 103, 104, 105, 121) order by fid";
        Map<Long, Set<Long>> bills = new HashMap<>();
        bills.put(900L, ids(102L));
        bills.put(901L, ids(104L));
        Map<Long, String> numbers = new HashMap<>();
        numbers.put(900L, "GL-0900");
        numbers.put(901L, "GL-0901");
        // The batch form takes one map from voucher id to record ids and another from voucher id
        // to number; records 103 and 105 are not passed yet end up flagged as well.
        call("batchCostRecordWriteBack", "1", bills, numbers);
        call("costRecordWriteBack", "1", ids(121L), 960L, "GL-0960");
        // 121 carries the temp voucher flag rather than fisfivoucher, unlike the others.
        assertEquals(Arrays.asList("102,1,0", "103,1,0", "104,1,0", "105,1,0", "121,0,1"), rows(records));

        bills.put(960L, ids(121L));
        numbers.put(960L, "GL-0960");
        // One delete call covering all three vouchers clears both kinds of flag.
        call("batchCostRecordWriteBack", "2", bills, numbers);
        assertEquals(Arrays.asList("102,0,0", "103,0,0", "104,0,0", "105,0,0", "121,0,0"), rows(records));
    }

    @Test
    void aVoucherWhoseCostRecordsAreGoneLeavesTheTypeOfTheOthers() {
        call("costRecordWriteBack", "1", ids(101L), 900L, "GL-0900");
        call("costRecordWriteBack", "1", ids(121L), 960L, "GL-0960");
        // Record 121 is removed before the delete, yet record 101 is still cleared and the link
        // rows of both vouchers are still removed.
        DB.execute(CAL, "delete from t_cal_calcostrecord where fid = 121");
        call("batchCostRecordWriteBack", "2", Map.of(900L, ids(101L), 960L, ids(121L)),
                Map.of(900L, "GL-0900", 960L, "GL-0960"));
        assertEquals(Collections.singletonList("0,0, "), rows("select fisvoucher, fisfivoucher, ffivouchernum"
                + " from t_cal_calcostrecord where fid = 101"));
        assertEquals(Collections.emptyList(), rows("select fid from t_cal_voucher where fvoucherid in (900, 960)"));
    }

    @Test
    void newBalanceModelRefreshesTheBalancesOfTheVoucheredRecords() {
        // Turning on new_balance and making 101 an IN record with one entry of 10 units at cost
        // 100 makes the write-back add one balance row with that quantity and cost for cost
        // account 11 and material 31.
        DB.execute(CAL, "delete from t_cal_bal");
        DB.execute(CAL, "insert into t_cal_dbparam (fkey, fvalue) values ('new_balance', 'true')");
        DB.execute(CAL, "update t_cal_calcostrecord set fbillstatus = 'C', fcalbilltype = 'IN' where fid = 101");
        DB.execute(CAL, "insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, factualcost)"
                + " values (1011, 101, 1, 31, 10, 100)");
        call("costRecordWriteBack", "1", ids(101L), 900L, "GL-0900");
        assertEquals(Collections.singletonList("11,31,10,100"), rows("select fcostaccountid,"
                + " fmaterialid, fbaseqty_bal, factualcost_bal from t_cal_bal"));
    }

    @Test
    void generatingWithoutTrackerOperationIsRefused() {
        // Clearing the tracker's operation makes generation throw, and record 101 is left without
        // a voucher flag or number.
        DB.execute(CAL, "update t_ai_daptracker set fopr = null");
        KDBizException e = assertThrows(KDBizException.class,
                () -> call("costRecordWriteBack", "1", ids(101L), 900L, "GL-0900"));
        assertEquals("凭证类型为空无法生成凭证。", e.getMessage());
        assertEquals(Collections.singletonList("0, "), rows("select fisfivoucher, ffivouchernum from t_cal_calcostrecord"
                + " where fid = 101"));
    }

    @Test
    void payableVoucherWritesTheCostRecordsOfThePurchaseInOrTheGivenOnes() {
        String records = "select fid, fisfivoucher, ffivouchernum from t_cal_calcostrecord where fid in (101, 102) order by fid";
        // Given purchase-in 5001, the write-back reaches record 101 only, and 102 keeps its blank
        // number.
        call("fiApWriteBack", "1", ids(5001L), 900L, "GL-0900");
        assertEquals(Arrays.asList("101,1,GL-0900", "102,0, "), rows(records));

        Map<Long, Long> costRecPurIn = new HashMap<>();
        costRecPurIn.put(102L, 5001L);
        // With the explicit record map, the renumber reaches 102 and sets its number while its
        // flag stays 0, and 101 keeps the old number.
        call("fiApWriteBackSpCostRecIds", "3", ids(5001L), 900L, "GL-0900-R", costRecPurIn);
        assertEquals(Arrays.asList("101,1,GL-0900", "102,0,GL-0900-R"), rows(records));
    }

    @Test
    void writeOffVoucherGoesOntoItsCostRecordsAndCostAdjustBills() {
        // Write-off 30 reaches records 301 and 302, setting their carry-over flag, number and id,
        // while 303 stays untouched.
        call("writeOffWriteBack", "1", 30L, 920L, "GL-0920");
        assertEquals(Arrays.asList("301,1,1,GL-0920,920", "302,1,1,GL-0920,920", "303,0,0,null,0"),
                rows("select fid, fisvoucher, fiscostcarryover, fcarryovervouchernum, fcarryovervoucherid"
                        + " from t_cal_calcostrecord where fid in (301, 302, 303) order by fid"));
        // Links for write-off vouchers carry type D and source C.
        assertEquals(Arrays.asList("301,D,C", "302,D,C"), rows("select fcostrecordid, fvouchertype, fvouchersource"
                + " from t_cal_voucher where fvoucherid = 920 order by fcostrecordid"));
        // Tracker rows tie voucher 920 to cost adjust bill 401 and to each record.
        assertEquals(Arrays.asList("cal_costadjust_subentity,401", "cal_costrecord_subentity,301",
                "cal_costrecord_subentity,302"), rows("select fbilltype, fsourcebillid from t_ai_daptracker"
                + " where fvoucherid = 920 order by fbilltype, fsourcebillid"));
        assertEquals(Collections.singletonList("1,GL-0920,920"), rows("select fisvoucher, fvouchernum, fvoucherid"
                + " from t_cal_costadjustbill where fid = 401"));

        // Renumbering changes the carry-over number and leaves the fi voucher number blank.
        call("writeOffWriteBack", "3", 30L, 920L, "GL-0920-R");
        assertEquals(Arrays.asList("GL-0920-R, ", "GL-0920-R, "), rows("select fcarryovervouchernum, ffivouchernum"
                + " from t_cal_calcostrecord where fid in (301, 302)"));

        call("writeOffWriteBack", "2", 30L, 920L, "GL-0920-R");
        assertEquals(Arrays.asList("0,0, ", "0,0, "), rows("select fisvoucher, fiscostcarryover, fcarryovervouchernum"
                + " from t_cal_calcostrecord where fid in (301, 302)"));
        assertEquals(Collections.emptyList(), rows("select fid from t_cal_voucher where fvoucherid = 920"));

        // Write-off 31 does not flag record 303.
        call("writeOffWriteBack", "1", 31L, 920L, "GL-0920");
        assertEquals(Collections.singletonList("0"), rows("select fisvoucher from t_cal_calcostrecord where fid = 303"));
    }

    @Test
    void costAdjustAndDiffBillsTakeAndLoseTheVoucher() {
        Map<Long, Set<Long>> bills = new HashMap<>();
        bills.put(930L, ids(501L));
        bills.put(931L, ids(502L));
        Map<Long, String> numbers = new HashMap<>();
        numbers.put(930L, "GL-0930");
        numbers.put(931L, "GL-0931");
        call("batchCostAdjustWriteBack", "1", bills, numbers);
        // Group diff and standard cost diff bills take their number from the shared numbers map by
        // voucher id.
        call("batchGroupDiffBillWriteBack", "1", Collections.singletonMap(930L, ids(601L, 602L)), numbers);
        call("batchDiffBillWriteBack", "1", Collections.singletonMap(931L, ids(651L, 652L)), numbers);
        assertEquals(Arrays.asList("501,1,GL-0930,930", "502,1,GL-0931,931"),
                rows("select fid, fisvoucher, fvouchernum, fvoucherid from t_cal_costadjustbill where fid > 500 order by fid"));
        assertEquals(Arrays.asList("601,1,GL-0930,930", "602,1,GL-0930,930"),
                rows("select fid, fisvoucher, fvouchernum, fvoucherid from t_cal_diffgroupbill order by fid"));
        assertEquals(Arrays.asList("651,1,GL-0931,931", "652,1,GL-0931,931"),
                rows("select fid, fisvoucher, fvouchernum, fvoucherid from t_cal_stdcostdiff order by fid"));

        call("costAdjustWriteBack", "3", ids(501L), 930L, "GL-0930-R");
        // Renumbering a group diff bill with an empty number leaves its stored number as it was.
        call("batchGroupDiffBillWriteBack", "3", Collections.singletonMap(930L, ids(601L)),
                Collections.singletonMap(930L, ""));
        assertEquals(Collections.singletonList("GL-0930-R"), rows("select fvouchernum from t_cal_costadjustbill where fid = 501"));
        assertEquals(Collections.singletonList("GL-0930"), rows("select fvouchernum from t_cal_diffgroupbill where fid = 601"));

        call("costAdjustWriteBack", "2", ids(501L), 930L, "GL-0930-R");
        // Deleting takes the voucher off only the bills passed, so 502 and 652 keep theirs.
        call("batchGroupDiffBillWriteBack", "2", Collections.singletonMap(930L, ids(601L, 602L)), numbers);
        call("batchDiffBillWriteBack", "2", Collections.singletonMap(931L, ids(651L)), numbers);
        assertEquals(Arrays.asList("501,0, ,0", "502,1,GL-0931,931"),
                rows("select fid, fisvoucher, fvouchernum, fvoucherid from t_cal_costadjustbill where fid > 500 order by fid"));
        assertEquals(Arrays.asList("0, ,0", "0, ,0"), rows("select fisvoucher, fvouchernum, fvoucherid from t_cal_diffgroupbill"));
        assertEquals(Arrays.asList("651,0, ,0", "652,1,GL-0931,931"),
                rows("select fid, fisvoucher, fvouchernum, fvoucherid from t_cal_stdcostdiff order by fid"));
        // Each bill type logs one metric per operation, and the character taken from the labels
        // after voucheropvalue is compared as the operation value.
        assertEquals(Arrays.asList("cal_costadjust_voucher,1", "cal_costadjust_voucher,2", "cal_costdiffgroup_voucher,1",
                "cal_costdiffgroup_voucher,2", "cal_stdcostd_voucher,1", "cal_stdcostd_voucher,2"),
                rows("select fformid, substring(flabels, locate('voucheropvalue', flabels) + 17, 1) from t_bos_bizmetrics"
                        + " order by 1, 2"));
    }

    @Test
    void voucherMayNotBeDeletedWhenSystemMadeOrItsPeriodIsClosed() {
        // The single check returns the blocking message, or null when the voucher may be deleted.
        assertEquals("成本记录CR-801所在期间已结账，不能删除凭证。", call("validate4DelCRVoucher", "2", 940L));
        assertNull(call("validate4DelCRVoucher", "2", 941L));
        assertEquals("不能删除系统自动生成的凭证。", call("validate4DelCRVoucher", "2", 942L));
        assertNull(call("validate4DelCRVoucher", "2", 946L));
        Map<Long, String> expected = new HashMap<>();
        expected.put(940L, "成本记录CR-801所在期间已结账，不能删除凭证。");
        expected.put(942L, "不能删除系统自动生成的凭证。");
        expected.put(943L, "暂估凭证所在期间已结账，不能删除凭证。");
        expected.put(945L, "成本记录CR-804所在期间已结账，不能删除凭证。");
        // The batch check returns only the vouchers that may not be deleted, each with its
        // message, so 941, 944 and 946 are absent.
        assertEquals(expected, call("validateBatch4DelCRVoucher", ids(940L, 941L, 942L, 943L, 944L, 945L, 946L)));
        // Cost adjust bill 401 raises no objection, so null comes back.
        assertNull(call("validateDelCRCostAdjust", ids(401L)));
    }
}
