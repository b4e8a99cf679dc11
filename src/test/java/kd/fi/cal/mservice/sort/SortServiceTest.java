/*
 * Checks two services reached through DispatchServiceHelper under app fi/cal.
 * CalGroupRecordService returns group records as a cache id, whose rows TestDb.cachedRows reads
 * back. SortService.sortAndReturn takes a set of cost account ids and period 202612. It returns a
 * map of node count, strongly connected component count and sort entries, and it writes
 * t_cal_sortresult, t_cal_sortresultentry and t_cal_sortloop_info. Each test reloads the listed
 * tables from both scripts, so rows a test changes with DB.execute are restored before the next
 * one runs.
 */
package kd.fi.cal.mservice.sort;

import static kd.fi.cal.mservice.TestDb.cachedRows;
import static kd.fi.cal.mservice.TestDb.map;
import static kd.fi.cal.mservice.TestDb.ids;
import static kd.fi.cal.mservice.TestDb.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import kd.fi.cal.mservice.TestDb;

/**
 * 成组关系（CalGroupRecordService）与智能排序（SortService），数据见 cal-sort.sql、cal-sortgroups.sql：
 * 链 A(101) -> B(102) -> C(103)，环 C(103) -> D(104) -> C(103)
 */
public class SortServiceTest {

    static final DBRoute CAL = DBRoute.of("cal");

    /**
     * The tables TestDb.reset reloads before each test, both here and in SortMsgConsumerTest,
     * which is why the field is public.
     */
    public static final String[] TABLES = {"t_org_org", "t_bd_material", "t_bd_periodtype", "t_bd_period",
            "t_cal_costaccount", "t_cal_accountingsys", "t_cal_accountingsysentry", "t_cal_systemctrl",
            "t_cal_systemctrlentry", "t_cal_calcostrecord", "t_cal_calcostrecordentry", "t_cal_grouprecord",
            "t_cal_grouprecordentry", "t_cal_sortresult", "t_cal_sortresultentry", "t_cal_sortloop_info",
            "t_cal_dbparam", "t_cal_caldimension", "t_cal_commonsetting"};

    @BeforeEach
    void loadData() {
        TestDb.reset(TABLES, "cal-sort.sql", "cal-sortgroups.sql");
    }

    /**
     * Routes a call to the named service and method of app fi/cal, passing args to that method in
     * order.
     */
    static Object call(String service, String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("fi", "cal", service, method, args);
    }

    /**
     * Builds the sort input: the account id set and the fixed period 202612. With no ids it gives
     * an empty set, which emptyInputLeavesStoredResultsAlone relies on.
     */
    private static Map<String, Object> params(Long... acctIds) {
        return map("costAccountIds", ids(acctIds), "periodId", 202612L);
    }

    @Test
    void groupRecordsOfAnAccountComeWithTheirWholeGroups() {
        // Asks for account 101 only, with a null value in place of its materials.
        Map<Long, Object> acct2Materials = map(101L, null);
        // The last argument is the comma list of fields that the cached rows carry.
        String cacheId = (String) call("CalGroupRecordService", "getGroupRecordDS", acct2Materials,
                "groupid,type,costrecordentryid,costaccount");

        // Whole groups come back even though only 101 was asked for. Because 101 is in group 6001,
        // 102's entry 70121 is included. Because 101 is in group 6005, 104's entry 70511 is
        // included.
        assertEquals(Arrays.asList("6001,0,70111,101", "6001,1,70121,102", "6005,0,70511,104", "6005,1,70521,101"),
                cachedRows(cacheId, "groupid", "type", "costrecordentryid", "costaccount"));
        Map<String, Object> paramMap = new HashMap<>();
        // The WithParam variant fills paramMap as an out-parameter rather than only returning the
        // cache id.
        call("CalGroupRecordService", "getGroupRecordDSWithParam", acct2Materials, "groupid", paramMap);
        // The flag is set and is true for this data.
        assertEquals(true, paramMap.get("is23not13Group"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void sortOrdersTheChainAndFlagsTheLoop() {
        Map<String, Object> result = (Map<String, Object>) call("SortService", "sortAndReturn",
                params(101L, 102L, 103L, 104L));

        // Four nodes collapse into three components: 101 and 102 stand alone, and 103 and 104 form
        // one because of the loop C -> D -> C.
        assertEquals(4, result.get("totalNodes"));
        assertEquals(3, result.get("totalSCCs"));
        List<String> entries = new ArrayList<>();
        for (Map<String, Object> entry : (List<Map<String, Object>>) result.get("sortEntries")) {
            // Flattens each entry to dimensionKey:groupseq:isLoop, where the key starts with the
            // account id.
            entries.add(entry.get("dimensionKey") + ":" + entry.get("groupseq") + ":" + entry.get("isLoop"));
        }
        // Once the sorted set contains a loop, every entry has isLoop true, not only 103 and 104.
        // chainWithoutLoopIsNotFlagged shows the opposite case.
        assertEquals(Arrays.asList("101_501_0__:1:true", "102_501_0__:2:true", "103_501_0__:3:true",
                "104_501_0__:4:true"), entries);
        // The stored rows keep the same order, with isLoop saved as 1.
        assertEquals(Arrays.asList("101,1,1", "102,2,1", "103,3,1", "104,4,1"),
                rows("select fcostaccountid, fgroupseq, fisloop from t_cal_sortresult order by fgroupseq"));
        // The loop is stored once per direction: 103 to 104 and 104 to 103.
        assertEquals(Arrays.asList("103,104", "104,103"),
                rows("select fscostaccountid, ftcostaccountid from t_cal_sortloop_info order by fscostaccountid"));
    }

    @Test
    void sortResultEntriesKeepTheirCalculationDimensionValues() {
        // Registers warehouse as calculation dimension 91 and points every cost record entry at
        // it, so each result entry gets a fwarehouseid.
        DB.execute(CAL, "insert into t_cal_caldimension (fid, fcaldimension) values (91, 'warehouse')");
        DB.execute(CAL, "update t_cal_calcostrecordentry set fcaldimensionid = 91");
        call("SortService", "sortAndReturn", params(101L, 102L, 103L, 104L));
        // Four values, 71 to 74, one per sorted account.
        assertEquals(Arrays.asList("71", "72", "73", "74"),
                rows("select fwarehouseid from t_cal_sortresultentry order by fwarehouseid"));
    }

    @Test
    void dimensionFieldMissingOnTheCostRecordIsLeftOut() {
        // Sets a divide basis that names a field the cost record doesn't have; sorting must still
        // succeed.
        DB.execute(CAL, "insert into t_cal_commonsetting (fid, fdividebasis) values (1, 'nosuchfield')");
        call("SortService", "sortAndReturn", params(101L));
        // The result is the same as sorting 101 with no setting at all: 101, then 102.
        assertEquals(Arrays.asList("101", "102"), rows("select fcostaccountid from t_cal_sortresult order by fgroupseq"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void chainWithoutLoopIsNotFlagged() {
        // Account 101 alone covers only the chain step 101 -> 102, which has no loop.
        Map<String, Object> result = (Map<String, Object>) call("SortService", "sortAndReturn", params(101L));

        List<String> entries = new ArrayList<>();
        for (Map<String, Object> entry : (List<Map<String, Object>>) result.get("sortEntries")) {
            entries.add(entry.get("dimensionKey") + ":" + entry.get("groupseq") + ":" + entry.get("isLoop"));
        }
        // The entries get group sequences 1 and 2 with isLoop false.
        assertEquals(Arrays.asList("101_501_0__:1:false", "102_501_0__:2:false"), entries);
        assertTrue(rows("select fid from t_cal_sortloop_info").isEmpty());
    }

    @Test
    void emptyInputLeavesStoredResultsAlone() {
        // A stored result for 101 that both calls below must leave untouched.
        DB.execute(CAL, "insert into t_cal_sortresult (fid, fcostaccountid, fsortlistid) values (1, 101, 9)");

        // An empty id set gives an empty map.
        assertTrue(((Map<?, ?>) call("SortService", "sortAndReturn", params())).isEmpty());
        // With no group entries left, even 101 yields an empty map.
        DB.execute(CAL, "delete from t_cal_grouprecordentry");
        assertTrue(((Map<?, ?>) call("SortService", "sortAndReturn", params(101L))).isEmpty());
        // The old row is still the only one, so neither call cleared or replaced the stored
        // results.
        assertEquals(Collections.singletonList("101"), rows("select fcostaccountid from t_cal_sortresult"));
    }
}
