/*
 * Runs the cost cockpit and the actual-cost check through DispatchServiceHelper on a fixture that
 * the before hook rebuilds: TestDb.reset clears the listed tables and DATA refills them. Cockpit
 * calls take one parameter map and answer with "status", "message" and "data". Refusals come back
 * as status "E" with a fixed message, not as exceptions. Data checks store a result with entries
 * per plan, and results reads these back by plan id.
 */
package kd.fi.cal.mservice;

import static kd.fi.cal.mservice.TestDb.map;
import static kd.fi.cal.mservice.TestDb.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * The cost cockpit (CalCockPitService) and the actual-cost check (DiffActCostIsSameCheckService) through the
 * registry, on the data-check framework and its preset check items and tasks.
 */
class CalDataCheckServicesTest {

    private static final DBRoute CAL = DBRoute.of("cal");
    /**
     * The check task of plans 301 and 302; plan 303 has task 0.
     */
    private static final long ACT_COST_TASK = 1701567723173311488L;
    /**
     * TestDb.reset clears these tables before each test; the preset check task table is not among
     * them.
     */
    private static final String[] TABLES = {"t_org_org", "t_bd_material", "t_cal_costaccount", "t_cal_datacheck_plan",
        "t_cal_datacheck_plan_calorg", "t_cal_datacheck_plan_account", "t_cal_datacheck_result",
        "t_cal_datacheck_resultentry", "t_cal_calcostrecord", "t_cal_calcostrecordentry", "t_cal_costrecord_detail",
        "t_cal_closeaccountlog", "t_cal_settlelog"};
    /**
     * CR-401 (org 100, book 12) matches its details: 100 = 60 + 40 and 30 = 30. CR-402 (org 101,
     * book 13) does not: 80 against one detail of 70, and its 0 entry has no details. Org 100 has
     * two successful type A close logs and one failed type B, and book 12's newest settle log is a
     * failed type B.
     */
    private static final String[] DATA = {
        "insert into t_org_org (fid, fnumber, fname) values (100, 'ORG100', '华东'), (101, 'ORG101', '华南'), (200, 'OWN200', '货主甲')",
        "insert into t_bd_material (fid, fnumber, fname) values (501, 'MAT501', '钢板'), (502, 'MAT502', '螺栓')",
        "insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fbooktypeid) values (11, 'CA11', '华东账簿', 100, 1),"
            + " (12, 'CA12', '华东新账簿', 100, 1), (13, 'CA13', '华南账簿', 101, 1)",
        "insert into t_cal_datacheck_plan (fid, fnumber, fchecktaskid) values (301, 'PLAN01', " + ACT_COST_TASK + "),"
            + " (302, 'PLAN03', " + ACT_COST_TASK + "), (303, 'PLAN02', 0)",
        "insert into t_cal_datacheck_plan_calorg (fentryid, fid, fseq, fbasedataid) values (3011, 301, 1, 100), (3021, 302, 1, 101)",
        "insert into t_cal_datacheck_plan_account (fentryid, fid, fseq, fbasedataid) values (3022, 302, 1, 13)",
        "insert into t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid) values (401, 'CR-401', 100, 12),"
            + " (402, 'CR-402', 101, 13)",
        "insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, factualcost) values (4011, 401, 1, 501, 100),"
            + " (4012, 401, 2, 502, 30), (4021, 402, 1, 501, 80), (4022, 402, 2, 502, 0)",
        "insert into t_cal_costrecord_detail (fdetailid, fentryid, fseq, factualcost) values (40111, 4011, 1, 60),"
            + " (40112, 4011, 2, 40), (40121, 4012, 1, 30), (40211, 4021, 1, 70)",
        "insert into t_cal_closeaccountlog (fid, forgid, fownerid, fsuccess, fclosetype, foperationtime) values"
            + " (601, 100, 200, '1', 'A', '2026-11-30 18:00:00'), (602, 100, 200, '1', 'A', '2026-12-01 09:00:00'),"
            + " (603, 100, 200, '0', 'B', '2026-12-02 10:00:00'), (604, 101, 200, '1', 'A', '2026-12-01 09:00:00')",
        "insert into t_cal_settlelog (fid, fcostaccountid, fsuccess, fsettletype, foperationtime) values"
            + " (701, 11, '1', 'A', '2026-11-30 20:00:00'), (702, 12, '1', 'A', '2026-11-30 20:00:00'),"
            + " (703, 12, '0', 'B', '2026-12-03 08:00:00')"};

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cockpit(String method, Map<String, Object> param) {
        // Wrapping the map in an explicit array keeps a null parameter as one null argument rather
        // than a null argument array.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("fi", "cal", "CalCockPitService", method,
                new Object[]{param});
    }

    private static void assertRefused(Map<String, Object> result, String message) {
        // Both the status and the exact message are part of each refusal.
        assertEquals("E", result.get("status"));
        assertEquals(message, result.get("message"));
    }

    /** The stored results of a plan: "status,entrystatus,message" per result entry. */
    private static Set<String> results(long planId) {
        // A set, so the assertion ignores entry order.
        return new HashSet<>(rows("select r.fstatus, e.fentrystatus, e.fmessage from t_cal_datacheck_result r"
                + " join t_cal_datacheck_resultentry e on e.fid = r.fid where r.fcheckplan = " + planId));
    }

    @BeforeEach
    void data() {
        TestDb.reset(TABLES);
        for (String sql : DATA) {
            DB.execute(CAL, sql);
        }
    }

    @Test
    void dataCheckPlanStoresAResultPerFinding() {
        // PLAN01 covers org 100, whose only record CR-401 matches, so one passing result is
        // stored.
        assertEquals("S", cockpit("doDataCheckPlan", map("checkplancode", "PLAN01")).get("status"));
        assertEquals(Collections.singleton("A,D,核算成本记录分录的实际成本等于子要素明细实际成本之和。"), results(301L));
        assertEquals("巡检计划运行成功。", cockpit("doDataCheckPlan", map("checkplancode", "PLAN03")).get("message"));
        // PLAN03 covers org 101 and book 13; CR-402's MAT501 gives 80 against 70, a failing entry
        // naming the bill, the material and both amounts.
        assertEquals(Collections.singleton("B,B,核算成本记录CR-402物料MAT501的实际成本80与子要素明细实际成本合计70不一致。"),
                results(302L));
    }

    @Test
    void dataCheckPlanRefusals() {
        // A missing key and an unknown code share one message, a plan without a task gets another,
        // and plan 303 stores no result.
        assertRefused(cockpit("doDataCheckPlan", map()), "巡检计划运行失败，接口参数为空。");
        assertRefused(cockpit("doDataCheckPlan", map("plan", "PLAN01")), "巡检计划运行失败，巡检计划为空。");
        assertRefused(cockpit("doDataCheckPlan", map("checkplancode", "NOPLAN")), "巡检计划运行失败，巡检计划为空。");
        assertRefused(cockpit("doDataCheckPlan", map("checkplancode", "PLAN02")), "巡检计划运行失败，请先选择检查任务。");
        assertTrue(results(303L).isEmpty());
    }

    @Test
    void everyPresetCheckTaskRunsAsAPlan() {
        // Each preset task is put on plan 301 in turn, and the task id labels a failing assertion.
        for (String taskId : rows("select fid from t_cal_datacheck_task")) {
            DB.execute(CAL, "update t_cal_datacheck_plan set fchecktaskid = " + taskId + " where fid = 301");
            assertEquals("S", cockpit("doDataCheckPlan", map("checkplancode", "PLAN01")).get("status"), taskId);
        }
    }

    @Test
    void checkPlanResultOfNewestPlanAndResult() {
        // A second plan numbered PLAN03, without a task, makes the plan number match two plans.
        DB.execute(CAL, "insert into t_cal_datacheck_plan (fid, fnumber) values (305, 'PLAN03')");
        DB.execute(CAL, "insert into t_cal_datacheck_result (fid, fcheckplan, fchecktime, fstatus) values"
                + " (801, 302, '2026-12-05 10:00:00', 'B'), (802, 305, '2026-12-01 10:00:00', 'B'),"
                + " (803, 305, '2026-12-02 10:00:00', 'C'), (804, 301, '2026-12-02 10:00:00', 'B')");
        Map<String, Object> result = cockpit("getCheckPlanResult", map("checkplancode", "PLAN03"));
        assertEquals("S", result.get("status"));
        assertEquals("A", result.get("data"));
        // Plan 301 has the single stored result 804, whose status B comes back as the data.
        assertEquals("B", cockpit("getCheckPlanResult", map("checkplancode", "PLAN01")).get("data"));
        // A plan with no stored result gives an empty map rather than a refusal.
        assertTrue(cockpit("getCheckPlanResult", map("checkplancode", "PLAN02")).isEmpty());
        // A null parameter and a map without the plan code get different messages.
        assertRefused(cockpit("getCheckPlanResult", null), "获取巡检计划结果失败，接口参数为空。");
        assertRefused(cockpit("getCheckPlanResult", map("x", 1)), "获取巡检计划结果失败，巡检计划为空。");
    }

    @Test
    void closeAccountResultsGroupedWithLatestTime() {
        // Org 100 has three close logs; grouping by close type leaves two rows.
        Map<String, Object> result = cockpit("getCloseAccountResult", map("calorgid", 100L));
        assertEquals("获取关账结果成功。", result.get("message"));
        List<JSONObject> rows = JSON.parseArray((String) result.get("data"), JSONObject.class);
        assertEquals(2, rows.size());
        for (JSONObject row : rows) {
            // Type A reads as close and type B as reverse close, and the success text follows the
            // log's flag.
            boolean close = "A".equals(row.getString("closetype"));
            assertEquals(close ? "关账" : "反关账", row.getString("closetypeStr"));
            assertEquals(close ? "成功" : "失败", row.getString("successStr"));
            // The owner number comes from org 200; the key is spelled as the service writes it.
            assertEquals("OWN200", row.getString("owneNumber"));
            // For type A the later of its two successful logs is reported, with the operation time
            // as epoch milliseconds.
            assertEquals(Timestamp.valueOf(close ? "2026-12-01 09:00:00" : "2026-12-02 10:00:00").getTime(),
                    row.getLongValue("operationtime"));
        }
        // An org with no logs gets only "data" as an empty JSON array, with no status or message.
        assertEquals(Collections.singletonMap("data", "[]"), cockpit("getCloseAccountResult", map("calorgid", 999L)));
        assertRefused(cockpit("getCloseAccountResult", map()), "获取关账结果失败，接口参数为空。");
        assertRefused(cockpit("getCloseAccountResult", map("x", 1)), "获取关账结果失败，核算组织为空。");
    }

    @Test
    void settleAccountResultOfNewestLog() {
        // Book type 1 of org 100 covers books 11 and 12, and the newest settle log is book 12's
        // failed type B.
        Map<String, Object> result = cockpit("getSettleAccountResult", map("calorgid", 100L, "booktypeid", 1L));
        assertEquals("S", result.get("status"));
        JSONObject data = JSON.parseObject((String) result.get("data"));
        assertEquals(12L, data.getLongValue("costaccountId"));
        assertEquals("反结账", data.getString("settletypeStr"));
        assertEquals("失败", data.getString("successStr"));
        DB.execute(CAL, "delete from t_cal_settlelog where fcostaccountid = 12");
        // With book 12's logs gone, book 11's log is not reported in their place; data is an empty
        // JSON object.
        assertEquals(Collections.singletonMap("data", "{}"),
                cockpit("getSettleAccountResult", map("calorgid", 100L, "booktypeid", 1L)));
        // No book of type 2 exists for org 100.
        assertRefused(cockpit("getSettleAccountResult", map("calorgid", 100L, "booktypeid", 2L)), "获取结账结果失败，成本账簿为空。");
        assertRefused(cockpit("getSettleAccountResult", map()), "获取结账结果失败，接口参数为空。");
        // The org is checked before the book type.
        assertRefused(cockpit("getSettleAccountResult", map("booktypeid", 1L)), "获取结账结果失败，“核算组织”为空。");
        assertRefused(cockpit("getSettleAccountResult", map("calorgid", 100L)), "获取结账结果失败，账簿类别为空。");
    }

    @Test
    @SuppressWarnings("unchecked")
    void actualCostSameOnlyWhenEveryEntryMatchesItsDetails() {
        // Each case is plan id, org, book, material and expected answer: 100/12/501 matches 100 =
        // 60 + 40, 101/13/501 fails on 80 against 70, and 101/13/502 has cost 0 and no details.
        Object[][] cases = {{9001L, 100L, 12L, 501L, "true"}, {9002L, 101L, 13L, 501L, "false"},
            {9003L, 101L, 13L, 502L, "true"}};
        for (Object[] c : cases) {
            Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService("fi", "cal",
                    "DiffActCostIsSameCheckService", "checkActCostIsSame",
                    new Object[]{c[0], c[1], c[2], new HashSet<>(Collections.singleton((Long) c[3]))});
            assertEquals(Collections.singletonMap("success", c[4]), result);
        }
        // The failing check stores its results under the first argument, 9002, as plan id.
        assertFalse(results(9002L).isEmpty());
        // The stored org is org 101's name, not its id.
        assertEquals(Collections.singletonList("华南"), rows("select fcalorg from t_cal_datacheck_result where fcheckplan = 9002"));
    }
}
