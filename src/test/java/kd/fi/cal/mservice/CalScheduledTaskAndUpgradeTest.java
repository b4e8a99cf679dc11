/*
 * Runs the scheduled indicator jobs and the permission item upgrade hook against the cal database
 * route, then checks the rows they leave behind. Each test seeds data with a classpath script or
 * inline SQL and starts a job through runScheduled. It then reads result tables with TestDb.rows,
 * whose rows come back as comma-joined column strings. The table reset before each test means
 * every expected list describes what a single run wrote. The upgrade test instead builds the hook
 * from the job client's registrations and calls it twice, adding the missing permission item
 * between the calls.
 */
package kd.fi.cal.mservice;

import static kd.fi.cal.mservice.TestDb.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 定时任务（可观测性指标、产品价值指标）按注册的任务定义运行，引入引出权限项升级按注册的升级服务运行
 */
class CalScheduledTaskAndUpgradeTest {

    /**
     * Tables handed to TestDb.reset before each test, so every case starts from the same contents;
     * a table the jobs write but that is not listed here is outside that reset.
     */
    private static final String[] TABLES = {"t_org_org", "t_bd_periodtype", "t_bd_period", "t_cal_calpolicy",
            "t_cal_costaccount", "t_cal_systemctrl", "t_cal_systemctrlentry", "t_cal_settlelog", "t_cal_calcostrecord",
            "t_cal_calcostrecordentry", "t_cal_bal", "t_gbs_indicatrange", "t_gbs_indicatdata", "t_gbs_indicatschedule",
            "t_cal_task", "t_cal_businesslog", "t_cal_stdcostdiff", "t_cal_stdcostdiffentry", "t_sca_restore_calcreport",
            "t_msmod_wf_nlog", "t_bos_bizmetrics", "t_perm_permitem", "t_perm_permitemupgrade"};

    /**
     * Starts a job the way the scheduler would: a JobInfo that carries only the task define id,
     * dispatched synchronously enough that the assertions right after it can read the results.
     */
    private static void runScheduled(String taskDefineId) {
        JobInfo job = new JobInfo();
        job.setTaskDefineId(taskDefineId);
        JobClient.dispatch(job);
    }

    @BeforeEach
    void clearTables() {
        TestDb.reset(TABLES);
    }

    @Test
    void observableTaskRecordsTheMetricsOfTheThreeCollectors() {
        DB.execute(DBRoute.of("cal"), "runscript from 'classpath:/cal-observable.sql'");
        runScheduled("cal_observable");
        // Ordered by _rowid_, so the expected list is the order in which the job inserted its
        // rows; the repeated metric names are separate rows, each with its own labels.
        assertEquals(Arrays.asList("fi_cal_taskStatusStats,4.0", "fi_cal_failReasonStats,4.0", "fi_cal_avgExecutionTime,60.0",
                "fi_cal_maxExecutionTime,90.0", "fi_cal_diffBillCount,2.0", "fi_cal_diffBillCount,1.0",
                "fi_cal_diffCalcAvgTime,20.0", "fi_cal_diffCalcAvgTime,20.0", "fi_cal_diffCalcMaxTime,30.0",
                "fi_cal_diffCalcMaxTime,20.0", "fi_cal_diffCalcStatusStats,2.0", "fi_cal_diffCalcStatusStats,2.0",
                "fi_cal_feeShareBatchStats,75.0", "fi_cal_feeShareTypeDistribution,4.0"),
                rows("select fmetric, fvalue from t_bos_bizmetrics where fformid = 'cal_observable' order by _rowid_"));
        // The labels are compared as raw text, so these four keys must appear next to each other
        // and in exactly this order.
        assertTrue(rows("select flabels from t_bos_bizmetrics where fmetric = 'fi_cal_feeShareTypeDistribution'").get(0)
                .contains("\"autoManual\":\"1\",\"dataCount\":\"4\",\"flow\":\"2\",\"manual\":\"1\""));
    }

    @Test
    void diffBillCountLabelsEveryPeriodOfTheAccount() {
        DB.execute(DBRoute.of("cal"), "runscript from 'classpath:/cal-observable.sql'");
        // Adds period 202312 and one more diff bill for account 11, created three days ago, next
        // to the seeded bills of 202401.
        DB.execute(DBRoute.of("cal"), "insert into t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber) values (202312, '202312', 1, 2023, 12);"
                + "insert into t_cal_stdcostdiff (fid, fcostaccountid, fperiodid, fcreatetime) values (34, 11, 202312, dateadd('DAY', -3, current_timestamp))");
        runScheduled("cal_observable");
        // The account's row now has value 3, the 1 new bill of 202312 plus the 2 of 202401, and
        // its labels list both counts and both periods in the same order.
        String labels = rows("select flabels from t_bos_bizmetrics where fmetric = 'fi_cal_diffBillCount' and fvalue = 3").get(0);
        assertTrue(labels.contains("\"count\":\"1,2\"") && labels.contains("\"period\":\"202312,202401\""), labels);
    }

    @Test
    void productValueTaskPushesEachRequestedMetricPerOrgAndAll() {
        DB.execute(DBRoute.of("cal"), "runscript from 'classpath:/cal-valuemetrics.sql'");
        runScheduled("cal_productvalue");
        // Sorted by metric, period and organisation; each metric has one row per organisation plus
        // an ALL row, and the reverse closing metric comes in a monthly and a yearly form.
        assertEquals(Arrays.asList("cal_periodInformation,2024-02,ORG1,202401", "cal_periodInformation,2024-02,ORG2,202402",
                "cal_reverseclosing_m,2023-12,ALL,0", "cal_reverseclosing_m,2024-01,ALL,2", "cal_reverseclosing_m,2024-01,ORG1,2",
                "cal_reverseclosing_y,2024,ALL,3", "cal_reverseclosing_y,2024,ORG1,2", "cal_reverseclosing_y,2024,ORG2,1",
                "im_dio_m,2024-01,ALL,204.4932", "im_dio_m,2024-01,ORG1,182.5000", "im_dio_m,2024-01,ORG2,365.0000"),
                rows("select fmetric, fperiod, forgnumber, fvalue from t_gbs_indicatdata order by 1, 2, 3"));
        // The requested ranges are gone after the run, and five schedule rows end with fenable
        // '0'.
        assertEquals(Collections.emptyList(), rows("select fmetric from t_gbs_indicatrange"));
        assertEquals(5, rows("select fmetric from t_gbs_indicatschedule where fenable = '0'").size());
    }

    @Test
    void yearlyTurnoverDaysAverageTheBalancesOfThePeriods() {
        DB.execute(DBRoute.of("cal"), "runscript from 'classpath:/cal-valuemetrics.sql'");
        // Replaces every requested range with a single yearly one for 2024 and adds a 202402
        // balance for account 11 with actual cost 0 and balance 730.
        DB.execute(DBRoute.of("cal"), "delete from t_gbs_indicatrange; insert into t_gbs_indicatrange (fmetric, fperiod) values ('im_dio_y', '2024');"
                + "insert into t_cal_bal (fid, fcostaccountid, fperiodid, fperiod, factualcost, factualcost_bal) values (83, 11, 202402, 202402, 0, 730)");
        runScheduled("cal_productvalue");
        // The expected yearly figures are the same as the January monthly figures asserted in the
        // test above.
        assertEquals(Arrays.asList("im_dio_y,2024,ALL,204.4932", "im_dio_y,2024,ORG1,182.5000", "im_dio_y,2024,ORG2,365.0000"),
                rows("select fmetric, fperiod, forgnumber, fvalue from t_gbs_indicatdata order by 1, 2, 3"));
    }

    @Test
    void productValueTaskWithoutRequestedRangesPushesNothingAndKeepsTheSchedule() {
        // With no seed script there are no requested ranges, so neither indicator data nor
        // schedule rows are written.
        runScheduled("cal_productvalue");
        assertEquals(Collections.emptyList(), rows("select fmetric from t_gbs_indicatdata union all select fmetric from t_gbs_indicatschedule"));
    }

    @Test
    void permItemUpgradeAppendsAllRowsAndReportsRefusedBatches() throws Exception {
        // The hook class name comes from the "upgrade.1" registration and the class is built
        // through its no-argument constructor, the way the upgrade runner would load it.
        IUpgradeService hook = (IUpgradeService) Class.forName(JobClient.registrations().getProperty("upgrade.1"))
                .getDeclaredConstructor().newInstance();
        DB.execute(DBRoute.of("cal"), "insert into t_perm_permitem (fid) values ('47150e89000000ac'), ('4730fc9f000004ae'), ('4730fc9f000003ae')");
        // Only three of the items the script references exist, so the whole batch is refused and
        // the error lists the one unknown id.
        UpgradeResult refused = hook.beforeExecuteSqlWithResult("1.0", "1", "cal", "cal.sql");
        assertFalse(refused.isSuccess());
        assertEquals("unknown permission items: [47156aff000000ac]", refused.getErrorInfo());
        DB.execute(DBRoute.of("cal"), "insert into t_perm_permitem (fid) values ('47156aff000000ac')");
        // The same call succeeds once that item exists, and it reports the level "warning" rather
        // than a plain success.
        UpgradeResult done = hook.beforeExecuteSqlWithResult("1.0", "1", "cal", "cal.sql");
        assertTrue(done.isSuccess());
        assertEquals("warning", done.getEl());
        // The upgrade rows are grouped by the item they refer to: 19 rows for one item and 62 for
        // the other, and no rows for the two remaining ids.
        assertEquals(Arrays.asList("4730fc9f000003ae,19", "4730fc9f000004ae,62"),
                rows("select frefpermitemid, count(*) from t_perm_permitemupgrade group by 1 order by 1"));
    }
}
