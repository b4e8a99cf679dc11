/*
 * Drives CalBizService through DispatchServiceHelper.invokeBizService and checks which cost
 * records and balances it leaves for purchase inbound bills, and which bill ids it returns as
 * errors. Every test starts from the same reset tables and data script. Each test then calls the
 * service in one of two ways: synchronously with loaded DynamicObject bills through doServiceSync,
 * or by id through doService, which can publish to the fi.cal.mservice queues. Results are read
 * back only by SQL. Some parameters are switched mid-test by inserting t_cal_dbparam rows, so the
 * order of steps inside a test matters.
 */
package kd.fi.cal.mservice;

import static kd.fi.cal.mservice.TestDb.ids;
import static kd.fi.cal.mservice.TestDb.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 业务单据核算（CalBizService）：同步生成、删除成本记录，经 MQ 核算，停止同步，数据见 cal-bizbills.sql
 */
class CalBizServiceTest {

    /**
     * Route for the direct SQL writes that switch parameters or add stop settings during a test.
     */
    private static final DBRoute CAL = DBRoute.of("cal");

    /**
     * Every table these tests read or write. CalCheckServiceTest resets with this same list, so
     * editing it changes that class too.
     */
    static final String[] TABLES = {"t_org_org", "t_bd_material", "t_bd_periodtype", "t_bd_period",
            "t_cal_costaccount", "t_cal_accountingsys", "t_cal_accountingsysentry", "t_cal_systemctrl",
            "t_cal_systemctrlentry", "t_im_purinbill", "t_im_purinbillentry", "t_cal_calcostrecord",
            "t_cal_calcostrecordentry", "t_cal_stopsyncsetting", "t_cal_dbparam", "t_ap_verifyrecord", "t_ap_busbill",
            "t_ap_busbillentry", "t_bd_currency", "t_cal_calpolicy", "t_cal_costelement", "t_cal_costsubelement",
            "t_cad_subelement", "t_cad_elementdetail", "t_cal_costrecord_detail", "t_cal_balance", "t_cal_balance_detail"};

    @BeforeEach
    void loadData() {
        // Runs before every test, so parameter and stop-setting rows inserted by one test do not
        // carry over into the next.
        TestDb.reset(TABLES, "cal-bizbills.sql");
    }

    private static Object call(String method, Object... args) {
        // The varargs become the service method's own arguments in order. The result comes back
        // untyped and each caller casts it.
        return DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", method, args);
    }

    private static DynamicObject[] bills(Long... ids) {
        // Loads full im_purinbill objects, the form doServiceSync takes as its third argument.
        return BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType("im_purinbill"));
    }

    /** bizbillid,costaccount,period,entry count of each cost record, by bill */
    private static List<String> records() {
        // The left join keeps a record with no entries, counted as 0. For example,
        // "1001,101,202612,2" means bill 1001, account 101, period 202612, two entries.
        return rows("select r.fbizbillid, r.fcostaccountid, r.fperiodid, count(e.fentryid) from t_cal_calcostrecord r"
                + " left join t_cal_calcostrecordentry e on e.fid = r.fid"
                + " group by r.fbizbillid, r.fcostaccountid, r.fperiodid order by r.fbizbillid");
    }

    @Test
    void syncAuditCreatesCostRecordsAndReportsEachFailedBill() {
        // A null second argument passes no options. The result maps each failed bill id to its
        // message.
        Map<?, ?> result = (Map<?, ?>) call("doServiceSync", "audit", null, bills(1001L, 1002L, 1003L, 1004L));

        // Only 1001 and 1002 get records. 1003 and 1004 come back as failures, and 1004's message
        // includes its bill number.
        assertEquals(Arrays.asList("1001,101,202612,2", "1002,102,202612,1"), records());
        assertEquals(ids(1003L, 1004L), result.keySet());
        assertTrue(((String) result.get(1004L)).contains("PI-1004"));
        // 库存业财一体化启用时不返回 5 类错误（组织没有成本账簿）；已生成成本记录的单据仍报错
        DB.execute(CAL, "insert into t_cal_dbparam (fkey, fvalue) values ('INV0005', 'true')");
        // With the parameter now set, 1003 is no longer an error. 1001 is still reported because
        // it already has a record, and the count stays at 2, so nothing is duplicated or added.
        result = (Map<?, ?>) call("doServiceSync", "audit", new HashMap<>(), bills(1001L, 1003L));
        assertEquals(ids(1001L), result.keySet());
        assertEquals(2, records().size());
    }

    /** costaccount,owner,material,qty,cost of each balance row */
    private static List<String> balances() {
        // The inner join drops a balance that has no detail row. Rows are ordered by account, then
        // material.
        return rows("select b.fcostaccountid, b.fownerid, b.fmaterialid, b.fperiodendqty, d.fsub_periodendactualcost"
                + " from t_cal_balance b join t_cal_balance_detail d on d.fid = b.fid order by 1, 3");
    }

    @Test
    void auditedRecordsPassTheCostCheckTakeACostUpdateAndLeaveTheBalancesOnUnaudit() {
        // Auditing both bills creates the balances that the cost check and the update below rely
        // on.
        call("doServiceSync", "audit", null, bills(1001L, 1002L));
        assertEquals("true", ((Map<?, ?>) DispatchServiceHelper.invokeBizService("fi", "cal", "DiffActCostIsSameCheckService",
                "checkActCostIsSame", 77L, 1L, 101L, ids(501L, 502L))).get("success"));
        assertEquals(Arrays.asList("101,11,501,10,100", "101,11,502,4,60", "102,12,501,5,55"), balances());

        // Builds one update request: a cost of 120 for a single cost sub element on entry 10011 of
        // account 101. The sub element id is used exactly as written.
        Map<String, Object> cost = new HashMap<>();
        cost.put("costsubelement", 773175233367685120L);
        cost.put("cost", new BigDecimal("120"));
        Map<String, Object> param = new HashMap<>();
        param.put("costaccount", 101L);
        param.put("bizbillentryid", 10011L);
        param.put("costinfo", Collections.singletonList(cost));
        // An empty map back means no entry was refused.
        assertEquals(Collections.emptyMap(), DispatchServiceHelper.invokeBizService("fi", "cal",
                "CostRecordCostUpdateService", "updateCostByCostSubElement", Collections.singletonList(param)));
        // The entry and its detail row both carry the new 120.
        assertEquals(Arrays.asList("120,120"), rows("select e.factualcost, d.factualcost from t_cal_calcostrecordentry e"
                + " join t_cal_costrecord_detail d on d.fentryid = e.fentryid where e.fbizbillentryid = 10011"));
        // Only account 101's material 501 row moves from 100 to 120. Material 502 and account 102
        // are untouched.
        assertEquals(Arrays.asList("101,11,501,10,120", "101,11,502,4,60", "102,12,501,5,55"), balances());

        // Unauditing 1001 removes both account 101 balance rows, while account 102's row from 1002
        // stays.
        call("doServiceSync", "unaudit", null, bills(1001L));
        assertEquals(Arrays.asList("102,12,501,5,55"), balances());
    }

    @Test
    void syncListRunsEachActionInTurn() {
        // Each Object[] holds the same three arguments as a single doServiceSync call. The list is
        // run in order.
        List<Object[]> syncParams = new ArrayList<>();
        syncParams.add(new Object[]{"audit", null, bills(1001L, 1002L, 1004L)});
        syncParams.add(new Object[]{"unaudit", null, bills(1001L)});
        syncParams.add(new Object[]{"resync", null, bills(1002L)});

        // Trace: audit creates records for 1001 and 1002 and fails 1004. Unaudit then removes
        // 1001, and resync rebuilds 1002. So only 1002 is left.
        Map<?, ?> result = (Map<?, ?>) call("doServiceSync", syncParams);

        assertEquals(Arrays.asList("1002,102,202612,1"), records());
        // 每组的错误都返回，不只是最后一组的
        assertEquals(ids(1004L), result.keySet());
    }

    @Test
    void auditThroughMqAccountsBothBills() {
        // The count is taken first because earlier tests may already have published to this queue.
        // Only the increase is checked.
        int published = MQFactory.get().getPublished("fi.cal.mservice").size();

        // One message covers both bills. Their records are present by the time the call returns.
        call("doService", "audit", new HashMap<>(), ids(1001L, 1002L), "im_purinbill");

        assertEquals(published + 1, MQFactory.get().getPublished("fi.cal.mservice").size());
        assertEquals(Arrays.asList("1001,101,202612,2", "1002,102,202612,1"), records());
        // 列在 sync_no_mq_type 中的动作在本线程处理，不发消息
        DB.execute(CAL, "insert into t_cal_dbparam (fkey, fvalue) values ('sync_no_mq_type', 'unaudit,audit')");
        call("doService", "unaudit", new HashMap<>(), ids(1001L), "im_purinbill");
        // The count is unchanged from before, so the unaudit published nothing, yet bill 1001's
        // record is gone.
        assertEquals(published + 1, MQFactory.get().getPublished("fi.cal.mservice").size());
        assertEquals(Arrays.asList("1002,102,202612,1"), records());
    }

    @Test
    void orgsWithAQueueOffsetGoToTheirQueueInPages() {
        // All three parameters are set before the counts are taken. The assertions below show how
        // they split the three bills.
        DB.execute(CAL, "insert into t_cal_dbparam (fkey, fvalue) values ('process_mq_count', '2'),"
                + " ('process_mq_offset', '12:2'), ('page_size_int', '1')");
        int main = MQFactory.get().getPublished("fi.cal.mservice").size();
        int second = MQFactory.get().getPublished("fi.cal.mservice_2").size();

        call("doService", "audit", new HashMap<>(), ids(1001L, 1002L, 1004L), "im_purinbill");

        // With one bill per page, three messages go out: two on the main queue and one on
        // fi.cal.mservice_2. Bill 1004 still produces no record.
        assertEquals(main + 2, MQFactory.get().getPublished("fi.cal.mservice").size());
        assertEquals(second + 1, MQFactory.get().getPublished("fi.cal.mservice_2").size());
        assertEquals(Arrays.asList("1001,101,202612,2", "1002,102,202612,1"), records());
    }

    @Test
    void stoppedSyncBillIsSkipped() {
        // A stop row with fisstop '1' for material 502. Bill 1001, which has a 502 entry, gets no
        // record at all, while 1002 is unaffected.
        DB.execute(CAL, "insert into t_cal_stopsyncsetting (fid, fcalorgid, fstorageorgunitid, fstoptype, fwarehouseid,"
                + " fmaterialid, fisstop, fstoptime) values (8001, 1, 0, 'D', 0, 502, '1', '2026-12-01')");

        call("doServiceSync", "audit", null, bills(1001L, 1002L));

        assertEquals(Arrays.asList("1002,102,202612,1"), records());
    }

    @Test
    void writeOffMarksTheWrittenOffEntryAndReportsRecordsWithoutCostRecords() {
        // Loads the write-off and payable bill data on top of the reset data, for this test only.
        DB.execute(CAL, "runscript from 'classpath:/cal-bizwf.sql'");

        // Entry 90012 is tagged with write-off 3001. Entry 90011 keeps 0 but its record gains the
        // write-off period 202612. Entry 90021 and its record are untouched.
        call("doService", "purwriteoff", new HashMap<>(), ids(3001L), "ap_verifyrecord");

        assertEquals(Arrays.asList("90011,0,202612", "90012,3001,202612", "90021,0,0"), rows("select e.fentryid,"
                + " e.fwriteoffid, r.fwriteoffperiodid from t_cal_calcostrecordentry e join t_cal_calcostrecord r"
                + " on r.fid = e.fid order by e.fentryid"));
        // Verify record 3003 has no cost records, so the synchronous call reports it by its bill
        // number.
        Map<?, ?> errors = (Map<?, ?>) call("doServiceSync", "purwriteoff", null, BusinessDataServiceHelper.load(
                new Object[]{3003L}, MetadataServiceHelper.getDataEntityType("ap_verifyrecord")));
        assertTrue(((String) errors.get(3003L)).contains("AP-VR-3003"));
    }

    @Test
    void reEstimateThroughMqRebuildsTheSourceBillsCostRecords() {
        DB.execute(CAL, "runscript from 'classpath:/cal-bizwf.sql'");

        // Re-estimating payable bill 5001 rewrites the source bills' entries, giving entry 10011 a
        // cost of 120.
        call("doService", "reestimate", new HashMap<>(), ids(5001L), "ap_busbill");

        assertEquals(Arrays.asList("10011,120", "10012,60", "10021,55"), rows("select fbizbillentryid, factualcost"
                + " from t_cal_calcostrecordentry order by fbizbillentryid"));
    }
}
