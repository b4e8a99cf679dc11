/*
 * Drives CalCostUpdateService through DispatchServiceHelper against a database that costupdate.sql
 * reloads before every test, and checks both the returned maps and the rows the service writes.
 * Stopping and starting bill sync writes t_cal_stopsyncsetting rows per accounting org and
 * material. getMaterialQty reads current quantities from the balance tables, and updateCost stores
 * new standard costs and issues difference or cost-adjust bills per cost book. Results are maps
 * whose "result" is "1" or "0", with "msg" and "resultset" alongside, and qtyRows flattens the
 * result set into sorted strings. Tests that add app parameters remove them in finally blocks.
 */
package kd.fi.cal.mservice;

import static kd.fi.cal.mservice.TestDb.map;
import static kd.fi.cal.mservice.TestDb.ids;
import static kd.fi.cal.mservice.TestDb.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DispatchServiceHelper;

class CalCostUpdateServiceTest {

    private static final DBRoute CAL = DBRoute.of("cal");

    @BeforeEach
    void loadData() {
        // Reloading the script before each test gives every test the same orgs, books, balances
        // and standard costs, whatever earlier tests changed.
        DB.execute(CAL, "runscript from 'classpath:/costupdate.sql'");
    }

    @AfterEach
    void balanceModel() {
        // Removes the balance-model switch after each test, including the 'false' value that one
        // test writes.
        DB.execute(CAL, "delete from t_cal_dbparam where fkey = 'new_balance'");
    }

    @SuppressWarnings("unchecked")
    private static <T> T call(String method, Object... args) {
        // The cast to T is unchecked and erased, so a wrong expected type shows up as a
        // ClassCastException at the caller's assignment, not here.
        return (T) DispatchServiceHelper.invokeBizService("fi", "cal", "CalCostUpdateService", method, args);
    }

    /** org, account, warehouse, material, lot and quantity of each result row, sorted. */
    @SuppressWarnings("unchecked")
    private static List<String> qtyRows(Map<String, Object> result) {
        List<String> rows = new ArrayList<>();
        // A result without "resultset", as on failure, would throw a NullPointerException here, so
        // this is only called on successful results.
        for (Map<String, Object> row : (Set<Map<String, Object>>) result.get("resultset")) {
            // String concatenation prints a missing lot as "null", and stripTrailingZeros with
            // toPlainString makes 8.00 and 8 both read "8".
            rows.add(row.get("accountorgid") + " " + row.get("costaccountid") + " " + row.get("warehouseid") + " "
                    + row.get("materialid") + " " + row.get("lot") + " "
                    + ((BigDecimal) row.get("qty")).stripTrailingZeros().toPlainString());
        }
        // Sorting removes any dependence on the Set's iteration order.
        Collections.sort(rows);
        return rows;
    }

    @Test
    void stopAndStartSyncOfValidOrgs() {
        Set<Long> materials = ids(501L, 502L);
        // Cost type 9001 covers orgs 1001 and 1002, so two materials give four setting rows, all
        // stopped with type D.
        Map<String, String> stopped = call("stopSyncBizBill", 9001L, materials);
        assertEquals("1", stopped.get("result"));
        assertEquals("", stopped.get("msg"));
        // The returned "time" is epoch milliseconds; as a Timestamp it must equal the single
        // distinct stop time stored on every row.
        assertEquals(Collections.singletonList(new Timestamp(Long.parseLong(stopped.get("time"))).toString()),
                rows("select distinct fstoptime from t_cal_stopsyncsetting"));
        String sql = "select fcalorgid, fmaterialid, fstoptype, fisstop from t_cal_stopsyncsetting order by fcalorgid, fmaterialid";
        assertEquals(Arrays.asList("1001,501,D,1", "1001,502,D,1", "1002,501,D,1", "1002,502,D,1"), rows(sql));

        // Starting 501 clears fisstop only on the 501 rows of both orgs and stamps their start
        // time; the 502 rows stay stopped.
        Map<String, String> started = call("startSyncBizBill", 9001L, Collections.singleton(501L));
        assertEquals("1", started.get("result"));
        assertEquals(Arrays.asList("1001,501,D,0", "1001,502,D,1", "1002,501,D,0", "1002,502,D,1"), rows(sql));
        assertEquals(2, rows("select fid from t_cal_stopsyncsetting where fstarttime is not null").size());
    }

    @Test
    void stopSyncFailureAndUnknownCostType() {
        // A null material set makes the call report result "0" instead of throwing.
        Map<String, String> failed = call("stopSyncBizBill", 9001L, null);
        assertEquals("0", failed.get("result"));
        // An unknown cost type finds no orgs: the call still reports "1" but writes nothing.
        Map<String, String> none = call("stopSyncBizBill", 9999L, Collections.singleton(501L));
        assertEquals("1", none.get("result"));
        assertTrue(rows("select fid from t_cal_stopsyncsetting").isEmpty());
    }

    @Test
    void multiFactoryOrgScopesByStorageOrg() {
        // With multi-factory accounting on for org 1001, its scope narrows to storage org 1003,
        // which is set on its cost-type org row and on balances 101 and 103.
        DB.execute(CAL, "insert into t_bas_appparam (fappid, fviewtype, forgid, fkey, fvalue) values"
                + " ('/KIUHEXROK3D', '10', 1001, 'multifactoryaccount', 'true')");
        DB.execute(CAL, "update t_cal_costtypeorg set fstorageorgunitid = 1003 where fid = 1");
        DB.execute(CAL, "update t_cal_bal set fstorageorgunitid = 1003 where fid in (101, 103)");
        try {
            call("stopSyncBizBill", 9001L, Collections.singleton(501L));
            // The setting row of 1001 now carries storage org 1003, while 1002 keeps 0.
            assertEquals(Arrays.asList("1001,1003,501", "1002,0,501"), rows("select fcalorgid, fstorageorgunitid,"
                    + " fmaterialid from t_cal_stopsyncsetting order by fcalorgid"));
            // Only balances under storage org 1003 count for org 1001, so the warehouse 32, lot L2
            // row of the full result drops out.
            assertEquals(Arrays.asList("1001 11 31 501 L1 10", "1001 11 31 502 null 8", "1002 12 33 501 null 4"),
                    qtyRows(call("getMaterialQty", 9001L, new ArrayList<>())));
            // Once the cost-type org row is back to storage org 0, starting 501 reopens only the
            // 1002 row; the 1001 row stored with 1003 stays stopped.
            DB.execute(CAL, "update t_cal_costtypeorg set fstorageorgunitid = 0 where fid = 1");
            call("startSyncBizBill", 9001L, Collections.singleton(501L));
            assertEquals(Arrays.asList("1001,1", "1002,0"), rows("select fcalorgid, fisstop from t_cal_stopsyncsetting"
                    + " order by fcalorgid"));
        } finally {
            // Removing the parameter here keeps multi-factory accounting out of later tests even
            // when an assertion fails.
            DB.execute(CAL, "delete from t_bas_appparam");
        }
    }

    @Test
    void materialQtyOfCurrentBalances() {
        Map<String, Object> all = call("getMaterialQty", 9001L, new ArrayList<>());
        assertEquals("1", all.get("result"));
        // 503 nets to zero per org and material; other invtypes, periods, sub-elements and invalid orgs are left out
        assertEquals(Arrays.asList("1001 11 31 501 L1 10", "1001 11 31 502 null 8", "1001 11 32 501 L2 5",
                "1002 12 33 501 null 4"), qtyRows(all));

        // A filter entry selects by material and lot; the entry for material 0 adds no rows.
        Map<String, Object> lot = call("getMaterialQty", 9001L, Arrays.asList(map("material", 501, "lot", "L2"),
                map("material", 0, "project", null)));
        assertEquals(Collections.singletonList("1001 11 32 501 L2 5"), qtyRows(lot));

        // A non-numeric material fails the whole call: result "0" and no result set.
        Map<String, Object> bad = call("getMaterialQty", 9001L, Collections.singletonList(map("material", "M501")));
        assertEquals("0", bad.get("result"));
        assertEquals(null, bad.get("resultset"));
    }

    @Test
    void materialQtyOfOldBalanceModel() {
        // With new_balance 'false', quantities come from the period-end quantity of t_cal_balance,
        // which carries no lot, and the t_cal_bal rows are ignored; row 203, with quantity 0, is
        // left out.
        DB.execute(CAL, "update t_cal_dbparam set fvalue = 'false' where fkey = 'new_balance'");
        DB.execute(CAL, "insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fwarehouseid, fmaterialid, finvtypeid,"
                + " fperiod, fendperiod, faccounttype, fperiodendqty) values (201, 11, 1001, 31, 501, 1, 202601, 999999, 'D', 6),"
                + " (202, 12, 1002, 33, 502, 1, 202601, 999999, 'D', 2), (203, 12, 1002, 33, 502, 1, 202601, 999999, 'D', 0)");
        Map<String, Object> result = call("getMaterialQty", 9001L, new ArrayList<>());
        assertEquals(Arrays.asList("1001 11 31 501 null 6", "1002 12 33 502 null 2"), qtyRows(result));
    }

    @Test
    void materialQtyDropsGroupsNettingToZeroOverAllocationColumns() {
        // The allocation columns are given as a JSON string naming warehouse, which adds warehouse
        // to the grouping that must net to zero.
        DB.execute(CAL, "insert into t_bas_appparam (fappid, fviewtype, forgid, fkey, fvalue) values"
                + " ('/KIUHEXROK3D', '10', 1001, 'diffalloccols', '\"warehouse\"')");
        // Balance 102 is the warehouse 32, lot L2 row of 501; at -10 it cancels the 10 in
        // warehouse 31, so 501 nets to zero per org but not per warehouse.
        DB.execute(CAL, "update t_cal_bal set fbaseqty_bal = -10 where fid = 102");
        try {
            Map<String, Object> result = call("getMaterialQty", 9001L, new ArrayList<>());
            // by warehouse, 503 no longer nets to zero; 501 in warehouse 31 and 32 stays as well
            assertEquals(Arrays.asList("1001 11 31 501 L1 10", "1001 11 31 502 null 8", "1001 11 31 503 null 5",
                    "1001 11 32 501 L2 -10", "1001 11 32 503 null -5", "1002 12 33 501 null 4"), qtyRows(result));
        } finally {
            DB.execute(CAL, "delete from t_bas_appparam");
        }
    }

    @Test
    void updateCostWritesStandardCostAndBills() {
        Set<Map<String, Object>> maps = new HashSet<>();
        maps.add(map("materialid", 501L, "price", new BigDecimal("12")));
        maps.add(map("materialid", 502L, "price", new BigDecimal("3.5")));
        // Each map gives a material and its new standard price for cost type 9001.
        Map<String, Object> result = call("updateCost", 9001L, maps);
        assertEquals("1", result.get("result"));
        assertNotNull(result.get("effectivetime"));
        // The result set lists the four on-hand rows the update touched.
        assertEquals(4, qtyRows(result).size());
        assertEquals(Arrays.asList("501,12", "502,3.5"),
                rows("select fmaterialid, fprice from t_cal_stdcost where fcosttypeid = 9001 order by fmaterialid"));
        // standard-cost book 11: (12 - 10) x on-hand quantity, and 3.5 x 8 for the new 502; audited
        assertEquals(Arrays.asList("501,31,L1,20,C", "501,32,L2,10,C", "502,31,null,28,C"),
                rows("select e.fmaterialid, e.fwarehouseid, e.flot, e.fdiff_c, b.fbillstatus from t_cal_stdcostdiffentry e"
                        + " join t_cal_stdcostdiff b on b.fid = e.fid order by e.fmaterialid, e.fwarehouseid"));
        // Each sub-element detail carries the same amount as its difference entry, in the same
        // material and warehouse order: 501 had a standard of 10, so 2 x 10 and 2 x 5.
        assertEquals(Arrays.asList("20", "10", "28"), rows("select d.fsub_adjustamt from t_cal_stdcostdiffdetail d"
                + " join t_cal_stdcostdiffentry e on e.fentryid = d.fentryid order by e.fmaterialid, e.fwarehouseid"));
        // actual-cost book 12: a cost-adjust bill of 2 x 4 on the default material element
        assertEquals(Collections.singletonList("12,501,8,A,C"), rows("select b.fcostaccountid, e.fmaterialid,"
                + " e.fadjustamt, b.fdifftype, b.fbillstatus from t_cal_costadjustentry e join t_cal_costadjustbill b"
                + " on b.fid = e.fid"));
        // The 8 from 2 x 4 lands only on sub-element 701; 702 still gets a detail row of 0.
        assertEquals(Arrays.asList("701,8", "702,0"),
                rows("select fcostsubelementid, fadjustamt from t_cal_costadjust_detail order by fcostsubelementid"));
    }

    @Test
    void updateCostRoundsTheAdjustAmountsAtTheBooksCurrencyPrecision() {
        // Precision 0 on every currency makes the bills round amounts to whole units.
        DB.execute(CAL, "update t_bd_currency set famtprecision = 0");
        call("updateCost", 9001L, new HashSet<>(Collections.singletonList(map("materialid", 501L, "price", new BigDecimal("12.3")))));
        // 2.3 x 4 in book 12, 2.3 x 10 and 2.3 x 5 in book 11, at 0 decimals
        assertEquals(Collections.singletonList("9"), rows("select fadjustamt from t_cal_costadjustentry"));
        // 2.3 x 10 = 23 is already whole, 2.3 x 5 = 11.5 becomes 12, and book 12's 9.2 became 9.
        assertEquals(Arrays.asList("12", "23"), rows("select fdiff_c from t_cal_stdcostdiffentry order by 1"));
    }

    @Test
    void updateCostFailureAndEmptyInput() {
        // A map without "price" fails the call with result "0" and a message about a missing
        // material or new standard cost.
        Map<String, Object> failed = call("updateCost", 9001L,
                new HashSet<>(Collections.singletonList(map("materialid", 501L))));
        assertEquals("0", failed.get("result"));
        assertTrue(((String) failed.get("msg")).startsWith("成本更新数据缺少物料或新标准成本"));
        // The failed call leaves the stored standard cost of 501 at 10.
        assertEquals(Collections.singletonList("501,10"), rows("select fmaterialid, fprice from t_cal_stdcost"));
        // the update and the re-read both fail: their messages on two lines
        Map<String, Object> both = call("updateCost", 9001L,
                new HashSet<>(Collections.singletonList(map("materialid", "M501", "price", 12))));
        // Both messages are the NumberFormatException text for "M501", joined with CRLF.
        assertEquals("For input string: \"M501\"\r\nFor input string: \"M501\"", both.get("msg"));

        // An empty set succeeds and issues no difference bill.
        Map<String, Object> empty = call("updateCost", 9001L, new HashSet<>());
        assertEquals("1", empty.get("result"));
        assertTrue(rows("select fid from t_cal_stdcostdiff").isEmpty());
    }

    @Test
    void checkCaldimensioncolsAgainstSetting() {
        // The setting lists material and lot as the calculation dimensions.
        DB.execute(CAL, "insert into t_cal_commonsetting (fid, fcaldimension) values (1, 'material,lot')");
        Map<Long, String> keyCols = map(7L, "lot,project", 8L, "lot", 9L, "");
        // Only id 7 uses a column the setting lacks (project); id 9 is reported in neither case.
        assertEquals(Collections.singleton(7L), call("checkCaldimensioncols", 9001L, keyCols));
        DB.execute(CAL, "delete from t_cal_commonsetting");
        // Without a setting, lot no longer counts as covered, so 8 joins 7.
        assertEquals(ids(7L, 8L), call("checkCaldimensioncols", 9001L, keyCols));
    }

    @Test
    void materialQtyAddsUpRowsDifferingOnlyInADimensionNotReturned() {
        // Row 111 repeats the L1 row of 501 in warehouse 31, but with location 41.
        DB.execute(CAL, "insert into t_cal_bal (fid, fcostaccountid, fcalorgid, fwarehouseid, flocationid, fmaterialid, flot,"
                + " finvtypeid, fperiod, fendperiod, faccounttype, fcostsubelementid, fbaseqty_bal) values"
                + " (111, 11, 1001, 31, 41, 501, 'L1', 1, 202601, 999999, 'D', 701, 10)");
        // Location is not among the returned columns, so both rows add up: 10 + 10 = 20.
        assertEquals(Collections.singletonList("1001 11 31 501 L1 20"), qtyRows(call("getMaterialQty", 9001L,
                Collections.singletonList(map("material", 501L, "lot", "L1")))));
    }

    @Test
    void costAdjustBillOfALaterCallAddsItsAmountToTheEntryOfAnEarlierCall() {
        // The helper is called directly, not through the registry.
        CostAdjustBillServiceHelper helper = new CostAdjustBillServiceHelper();
        // Both calls share one date and the same org, book, currency and material.
        Date day = new Date();
        for (String amount : new String[]{"8", "5"}) {
            helper.buildCostAdjustBill(new HashSet<>(Collections.singletonList(map("calorg", 1002L, "costaccount", 12L,
                    "bizdate", day, "bookdate", day, "currency", 1L, "material", 501L, "adjustamt", new BigDecimal(amount)))));
        }
        // The second call's 5 is added to the first call's 8 in one entry, and the detail of the
        // default sub-element 701 follows to 13, while 702 stays 0.
        assertEquals(Arrays.asList("13,701,13", "13,702,0"), rows("select e.fadjustamt, d.fcostsubelementid, d.fadjustamt"
                + " from t_cal_costadjustentry e join t_cal_costadjust_detail d on d.fentryid = e.fentryid order by 2"));
    }
}
