/*
 * Calls the cal dispatch and small services through DispatchServiceHelper and checks the rows they
 * write into the data loaded from cal-jobs.sql. The EAS tasks (balance truncation, inbound bill
 * sync, write-off sync) record their progress in t_cal_extsysupgrade_log under a task key. Several
 * tests call a service twice to show that a repeated run adds nothing. The sub-element, material,
 * supply chain parameter and fee share services are checked on the entries, cost detail rows and
 * balances they change. Every test starts from a fresh load of the same data.
 */
package kd.fi.cal.mservice;

import static kd.fi.cal.mservice.TestDb.map;
import static kd.fi.cal.mservice.TestDb.ids;
import static kd.fi.cal.mservice.TestDb.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 调度任务派发服务（EAS 升级、子要素）与小服务（物料、业财参数、费用分摊），数据见 cal-jobs.sql
 */
class CalUpgradeTaskAndSmallServiceTest {

    /**
     * Every table the services read or write, reset and reloaded from cal-jobs.sql before each
     * test.
     */
    private static final String[] TABLES = {"t_bd_periodtype", "t_bd_period", "t_cal_costaccount", "t_cal_systemctrl",
            "t_cal_systemctrlentry", "t_cal_bal", "t_cal_balance", "t_cal_eas_imbill", "t_org_org", "t_bd_material",
            "t_bd_materialcategory", "t_cal_calcostrecord", "t_cal_calcostrecordentry", "t_cal_costrecord_detail",
            "t_cal_eas_writeoffrecord", "t_cad_costelement", "t_cad_subelement", "t_cad_elementdetail",
            "t_bd_materialcalinfo", "t_cal_extsysupgrade_log", "t_cal_purwriteoff_bookdate", "t_cal_scmbizfinparam",
            "t_cal_feeshare_newrecord", "t_cal_feeshare_newrecordentry", "t_cal_dbparam", "t_bd_currency", "t_cal_calpolicy",
            "t_cal_costelement", "t_cal_costsubelement", "t_cal_balance_detail"};

    /**
     * Invokes the named service method in the fi cloud, cal app, passing the arguments on as they
     * are.
     */
    private static Object call(String service, String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("fi", "cal", service, method, args);
    }

    @BeforeEach
    void loadData() {
        // Reloads the shared data, so a change to cal-jobs.sql changes the expected values of
        // every test in this class.
        TestDb.reset(TABLES, "cal-jobs.sql");
    }

    @Test
    void balTruncateTaskClearsBalancesUnderItsTaskKey() {
        // The returned task key is the only link to this run's log rows, so the log is filtered by
        // it; both balance tables are empty afterwards.
        String taskKey = (String) call("CalEASBalTruncateService", "dispatch");
        assertEquals(Collections.emptyList(), rows("select fid from t_cal_bal union all select fid from t_cal_balance"));
        assertEquals(Arrays.asList("A,已清空余额表：新余额 2 行，旧余额 1 行", "B,任务开始"),
                rows("select fstatus, fmessage from t_cal_extsysupgrade_log where ftaskkey = '" + taskKey + "' order by 1"));
    }

    @Test
    void imBillSyncTakesOnlyBillsOfThePeriodBeforeTheStartPeriodOnce() {
        // The first sync creates cost records only from bills of the period before the start
        // period; the filter fbizbillid > 9000 keeps just the records it created, away from the
        // seeded ones.
        call("CalPrePeriodImBillSyncService", "dispatch");
        List<String> expected = Arrays.asList("EAS-IN-001,11,101,202401,501,4,40", "EAS-IN-001,11,101,202401,503,6,90",
                "EAS-IN-002,12,102,202401,502,3,30");
        String sql = "select h.fbillno, h.fcostaccountid, h.fcalorgid, h.fperiodid, e.fmaterialid, e.fbaseqty, e.factualcost"
                + " from t_cal_calcostrecord h join t_cal_calcostrecordentry e on e.fid = h.fid where h.fbizbillid > 9000 order by h.fbillno, e.fseq";
        assertEquals(expected, rows(sql));
        // Each synced entry gets one detail row that carries its whole actual cost, on element
        // 2001, sub-element 3003 and currency 1.
        assertEquals(Arrays.asList("40,2001,3003,1", "90,2001,3003,1", "30,2001,3003,1"), rows("select d.factualcost,"
                + " d.fcostelementid, d.fcostsubelementid, d.fcurrencyid from t_cal_costrecord_detail d join t_cal_calcostrecordentry e"
                + " on e.fentryid = d.fentryid join t_cal_calcostrecord h on h.fid = e.fid where h.fbizbillid > 9000 order by h.fbillno, e.fseq"));
        // with the records already there: 501 and 503 of book 11, 502 of book 12
        assertEquals(Arrays.asList("11,501,14", "11,503,36", "12,502,8"),
                rows("select fcostaccountid, fmaterialid, fperiodendqty from t_cal_balance order by 1, 2"));
        // The second run finds its own records and creates none, so the record rows stay exactly
        // as they were.
        call("CalPrePeriodImBillSyncService", "dispatch");
        assertEquals(expected, rows(sql));
        // The log shows 2 records created with 2 entries skipped the first time, then 0 created
        // with 5 skipped: the same 2 plus the 3 entries synced before.
        assertEquals(Arrays.asList("生成成本记录 2 张，跳过单据分录 2 行", "生成成本记录 0 张，跳过单据分录 5 行"),
                rows("select fmessage from t_cal_extsysupgrade_log where fstatus = 'A' order by ftime, ftaskkey"));
    }

    @Test
    void writeoffRecordSyncMarksCostRecordsAndBookDates() {
        // Write-off 6001 marks two entries and 6002 marks one, and each header gets its write-off
        // period.
        call("CalPrePeriodWriteoffRecordSyncService", "dispatch");
        assertEquals(Arrays.asList("811,6001,202402", "812,6001,202402", "821,6002,202403"), rows("select e.fentryid,"
                + " e.fwriteoffid, h.fwriteoffperiodid from t_cal_calcostrecordentry e join t_cal_calcostrecord h on h.fid = e.fid order by 1"));
        // One book date row per account, carrying the write-off period and the date.
        assertEquals(Arrays.asList("11,202402,2024-01-15", "12,202403,2024-01-18"),
                rows("select fcostaccountid, fwriteoffperiodid, cast(fbookdate as date) from t_cal_purwriteoff_bookdate order by 1"));
        // Counts the 2 write-off records linked and 1 record for which no cost record was found.
        assertEquals(Collections.singletonList("生成核销记录 2 条，未找到成本记录的核销记录 1 条"),
                rows("select fmessage from t_cal_extsysupgrade_log where fstatus = 'A'"));
    }

    @Test
    void subElementTaskAddsElementDetailsAndSetsDetailRowElements() {
        // The map pairs sub-element with element (3001 to 2002, 3003 to 2001), which becomes two
        // element detail rows; detail rows 911 and 913 take the matching element while 912 keeps
        // 0.
        call("ICalSubElementService", "insertCalSubElement", map(3001L, 2002L, 3003L, 2001L));
        assertEquals(Arrays.asList("2001,3003", "2002,3001"),
                rows("select felementid, fsubelementid from t_cad_elementdetail order by 1, 2"));
        assertEquals(Arrays.asList("911,2002", "912,0", "913,2001"),
                rows("select fdetailid, fcostelementid from t_cal_costrecord_detail order by 1"));
        // An empty map adds no element detail rows, so the count stays at the 2 made above.
        call("ICalSubElementService", "insertCalSubElement", new HashMap<Long, Long>());
        assertEquals(2, rows("select fid from t_cad_elementdetail").size());
    }

    @Test
    void materialCategoryChangeRefreshesStockTypeOfThatOrgsCostRecordsAndBalances() {
        // Entries 811 and 821 change stock type and 812 keeps 0, while every row of both balance
        // tables gets stock type 2.
        call("CalMaterialService", "materialCategoryChangedRefreshCalData", ids(401L, 402L));
        assertEquals(Arrays.asList("811,2", "812,0", "821,2"), rows("select fentryid, fstocktypeid from t_cal_calcostrecordentry order by 1"));
        assertEquals(Arrays.asList("1,2", "2,2", "3,2"),
                rows("select fid, fstocktypeid from t_cal_bal union all select fid, fstocktypeid from t_cal_balance order by 1"));
    }

    @Test
    void scmBizFinParamUpgradeWritesParamsOnceAndMarksDone() {
        // Compared through toString, so the expected text follows the iteration order of the
        // returned map; an account that does not exist gets its own message instead of an
        // exception.
        assertEquals("{11=升级成功, 99=成本账簿不存在}",
                call("ICalScmBizFinParamService", "upgradeByCalAccount", Arrays.asList(11L, 99L)).toString());
        // Organisation 101 reports account 11 as already upgraded by the call above, 102 upgrades
        // both of its accounts, and 103 has no account at all.
        assertEquals("{102={12=升级成功, 13=升级成功}, 101={11=已升级}, 103=组织下没有成本账簿}",
                call("ICalScmBizFinParamService", "upgradeByOrg", Arrays.asList(102L, 101L, 103L)).toString());
        assertEquals(Arrays.asList("101,11", "102,12", "102,13"),
                rows("select fcalorgid, fcostaccountid from t_cal_scmbizfinparam order by 2"));
        // An empty organisation list gives an empty result map.
        assertEquals(Collections.emptyMap(), call("ICalScmBizFinParamService", "upgradeByOrg", new ArrayList<Long>()));
        call("ICalScmBizFinParamService", "markUpgraded");
        assertEquals(Collections.singletonList("true"), rows("select fvalue from t_cal_dbparam where fkey = 'scmbizfinparam_upgraded'"));
    }

    /**
     * Checks that markUpgraded changes an existing row through an update rather than a MERGE
     * statement of the embedded database.
     */
    @Test
    void markUpgradedUpdatesTheRowWithoutTheEmbeddedDatabasesMerge() {
        DB.execute(DBRoute.of("cal"), "insert into t_cal_dbparam (fkey, fvalue) values ('scmbizfinparam_upgraded', 'false')");
        // Statement statistics are switched on only around the call and switched off before the
        // assertions, so a failing assertion does not leave them on.
        DB.execute(DBRoute.of("cal"), "set query_statistics true");
        call("ICalScmBizFinParamService", "markUpgraded");
        List<String> merges = rows("select sql_statement from information_schema.query_statistics where sql_statement like 'merge%'");
        DB.execute(DBRoute.of("cal"), "set query_statistics false");
        assertEquals(Collections.emptyList(), merges);
        assertEquals(Collections.singletonList("true"), rows("select fvalue from t_cal_dbparam where fkey = 'scmbizfinparam_upgraded'"));
    }

    @Test
    void feeShareSplitsTheAmountByQuantityAndIsRecordedOnce() {
        // Shares 100 of fee bill FEE-001 over the entries of inventory bills 7001 and 7002.
        Map<String, Object> params = map("billno", "FEE-001", "amount", new BigDecimal("100"), "invbillids",
                Arrays.asList(7001L, 7002L));
        Map<?, ?> result = (Map<?, ?>) call("CalFeeShareService", "doFeeShare", params);
        assertEquals(true, result.get("success"));
        // The share follows quantity: 811, 812 and 821 hold 10, 30 and 5 of 45, so they get
        // 100*10/45 = 22.22, 66.67 and 11.11, which sum to 100.00.
        assertEquals(Arrays.asList("811,22.22,122.22", "812,66.67,366.67", "821,11.11,61.11"),
                rows("select fentryid, ffee, factualcost from t_cal_calcostrecordentry order by 1"));
        // unit costs, detail rows (the share on the default material sub-element) and balances follow
        assertEquals(Arrays.asList("811,2.222,12.222,122.22", "812,2.2223333333,12.2223333333,366.67", "821,2.222,12.222,61.11"),
                rows("select e.fentryid, e.funitfee, e.funitactualcost, sum(d.factualcost) from t_cal_calcostrecordentry e"
                        + " join t_cal_costrecord_detail d on d.fentryid = e.fentryid group by 1, 2, 3 order by 1"));
        // Each material's balance detail sums to the actual cost of its entry after the share, for
        // example 122.22 for material 501.
        assertEquals(Arrays.asList("501,10,122.22", "502,5,61.11", "503,30,366.67"), rows("select b.fmaterialid,"
                + " b.fperiodendqty, sum(d.fsub_periodendactualcost) from t_cal_balance b join t_cal_balance_detail d"
                + " on d.fid = b.fid group by 1, 2 order by 1"));
        // Bill 7002 now counts as shared and 7003, never shared, does not.
        assertTrue((Boolean) call("CalFeeShareService", "checkInvBillIsShare", 7002L, "IN-7002"));
        assertFalse((Boolean) call("CalFeeShareService", "checkInvBillIsShare", 7003L, "IN-7003"));
        // The same bill number is refused with success false and a message instead of being shared
        // twice.
        Map<?, ?> again = (Map<?, ?>) call("CalFeeShareService", "doFeeShare", params);
        assertEquals("false:费用单据FEE-001已分摊。", again.get("success") + ":" + again.get("message"));
        // A new bill number gets past the already-shared check, and an inventory bill with no cost
        // records then yields the no-quantity message.
        params.put("invbillids", Collections.singletonList(7999L));
        params.put("billno", "FEE-002");
        assertEquals("目标库存单据没有可分摊数量的成本记录。", ((Map<?, ?>) call("CalFeeShareService", "doFeeShare", params)).get("message"));
    }
}
