/*
 * Calls voucherSynProcess through the dispatch helper against rows loaded from a SQL fixture, then
 * checks both the per-item results and the cost-record and voucher rows afterwards. Each result is
 * flattened to billNo|status|msg, with status 1 for success and 0 for refusal, so one list
 * assertion covers a whole batch. Operate type 0 writes outside vouchers onto cost records, 1
 * removes them, and type 2 with complete items is refused with the required-parameter message.
 */
package kd.fi.cal.mservice;

import static kd.fi.cal.mservice.TestDb.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 存货核算外凭证同步（AcaVoucherSynService），数据见 aca-voucher-syn.sql
 */
class AcaVoucherSynServiceTest {

    @BeforeEach
    void loadData() {
        // Each test starts from the four tables reloaded from the fixture, so the
        // create-then-delete test does not depend on test order.
        TestDb.reset(new String[]{"t_bd_period", "t_cal_calcostrecord", "t_cal_voucher", "t_gl_voucher"},
                "aca-voucher-syn.sql");
    }

    /** Items of billNo, bizBillId, voucherNum and voucherId (null leaves the key out). */
    private static List<Map<String, String>> items(String... values) {
        List<Map<String, String>> items = new ArrayList<>();
        String[] keys = {"billNo", "bizBillId", "voucherNum", "voucherId"};
        // Values must come in groups of four. A group of PI-1, 6001, EX-10 and null gives one item
        // with no voucherId key.
        for (int i = 0; i < values.length; i += 4) {
            Map<String, String> item = new HashMap<>();
            for (int k = 0; k < 4; k++) {
                if (values[i + k] != null) {
                    item.put(keys[k], values[i + k]);
                }
            }
            items.add(item);
        }
        return items;
    }

    @SuppressWarnings("unchecked")
    private static List<String> syn(String operateType, Long costAccountId, List<Map<String, String>> items) {
        List<String> results = new ArrayList<>();
        for (Map<String, String> result : (List<Map<String, String>>) DispatchServiceHelper.invokeBizService("fi", "cal",
                "AcaVoucherSynService", "voucherSynProcess", operateType, costAccountId, items)) {
            // Missing keys print as null, as in null|0|… when the service refuses a whole batch
            // without naming a bill.
            results.add(result.get("billNo") + "|" + result.get("status") + "|" + result.get("msg"));
        }
        return results;
    }

    @Test
    void outsideVouchersAreCreatedAndDeletedOnTheCostRecords() {
        // On create, PI-1 succeeds, PI-3 already has a voucher, and PI-4 has no cost record.
        // Results follow input order.
        assertEquals(Arrays.asList("PI-1|1|凭证反写成功", "PI-3|0|当前单据已生成凭证，不允许重复生成。",
                "PI-4|0|未找到对应的核算成本记录。"), syn("0", 11L, items("PI-1", "6001", "EX-10", "910",
                "PI-3", "6003", "EX-12", "911", "PI-4", "6004", "EX-13", "911")));
        // Record 201 now carries the outside voucher number and id, and record 202 is untouched.
        assertEquals(Arrays.asList("201,1,1,EX-10,910", "202,0,0, ,0"), rows("select fid, fisvoucher, fisfivoucher,"
                + " ffivouchernum, ffivoucherid from t_cal_calcostrecord where fid in (201, 202) order by fid"));
        // A link row is added for record 201 with source E and period fields filled in from the
        // period fixture.
        assertEquals(Arrays.asList("201,910,EX-10,E,3,202603,2026"), rows("select fcostrecordid, fvoucherid, fvouchernum,"
                + " fvouchersource, fperiod, fperiodid, fyear from t_cal_voucher where fcostrecordid = 201"));

        // On delete, PI-1 removes the voucher just made and PI-5 is refused because its voucher
        // was not made by cost write-back. PI-2 reports that it has no voucher yet but still gets
        // status 1, and PI-9 has no cost record.
        assertEquals(Arrays.asList("PI-1|1|删除凭证成功", "PI-5|0|存货核算中当前凭证不为成本反写生成，不支持删除。",
                "PI-2|1|当前核算成本记录未生成凭证。", "PI-9|0|未找到对应的核算成本记录。"), syn("1", 11L, items(
                "PI-1", "6001", "EX-10", null, "PI-5", "6005", "GL-5", null, "PI-2", "6002", "X", null, "PI-9", "6009", "X", null)));
        // Record 201 is reset to no voucher, with a blank number and id 0, while record 205 keeps
        // its voucher.
        assertEquals(Arrays.asList("201,0,0, ,0", "205,1,1,GL-5,905"), rows("select fid, fisvoucher, fisfivoucher,"
                + " ffivouchernum, ffivoucherid from t_cal_calcostrecord where fid in (201, 205) order by fid"));
        // Only the link rows of records 203 and 205 remain, which shows that the link for 201 was
        // removed.
        assertEquals(Arrays.asList("203", "205"), rows("select fcostrecordid from t_cal_voucher order by 1"));
    }

    @Test
    void aVoucherIdOfNoGeneralLedgerVoucherIsRefused() {
        // Voucher id 999 has no general ledger voucher, so the item is refused.
        assertEquals(Arrays.asList("PI-2|0|未找到对应的总账凭证。"), syn("0", 11L, items("PI-2", "6002", "EX-99", "999")));
        // A refused item leaves its cost record unmarked.
        assertEquals(Arrays.asList("0,0,0"), rows("select fisvoucher, fisfivoucher, ffivoucherid from t_cal_calcostrecord"
                + " where fid = 202"));
    }

    @Test
    void missingRequiredKeysStopAtTheFirstBadItem() {
        // The second item lacks voucherId. The whole batch then gets a single result with no bill
        // number, and even the valid PI-1 is not written.
        assertEquals(Arrays.asList("null|0|凭证反写时，凭证ID不能为空。"),
                syn("0", 11L, items("PI-1", "6001", "EX-10", "910", "PI-2", "6002", "EX-11", null)));
        // Delete accepts a missing voucherId but not a missing bizBillId.
        assertEquals(Arrays.asList("null|0|必填参数不能为空，请检查参数。"),
                syn("1", 11L, items("PI-1", null, "EX-10", null)));
        // Operate type 2 is refused even when every key is present.
        assertEquals(Arrays.asList("null|0|必填参数不能为空，请检查参数。"),
                syn("2", 11L, items("PI-1", "6001", "EX-10", "910")));
        // None of the refused calls above wrote an outside voucher onto record 201.
        assertEquals(Arrays.asList("0,0"), rows("select fisfivoucher, ffivoucherid from t_cal_calcostrecord where fid = 201"));
    }
}
