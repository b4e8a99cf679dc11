/*
 * Covers two services. CalCloseService answers close-date and period questions per owner, per
 * accounting org and per bill. ICALCheck4FCMService.getCalSettleStatus takes a JSON request and
 * answers with a JSON settle status. Every test reloads the close data over the charge-off table
 * list. Results are compared as maps and arrays of timestamps, account numbers and names, or as
 * the status letter and message parsed from the JSON reply.
 */
package kd.fi.cal.mservice;

import static kd.fi.cal.mservice.TestDb.ids;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 关账日期、单据结账期间（CalCloseService）与智慧月结结账状态（ICALCheck4FCMService），数据见 cal-close.sql
 */
class CalCloseServiceTest {

    @BeforeEach
    void loadData() {
        // Reuses the charge-off table list but loads only cal-close.sql.
        TestDb.reset(CalChargeOffServiceTest.TABLES, "cal-close.sql");
    }

    private static Object call(String service, String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("fi", "cal", service, method, args);
    }

    private static Timestamp day(String date) {
        return Timestamp.valueOf(date + " 00:00:00");
    }

    @Test
    @SuppressWarnings("unchecked")
    void ownerCloseDateGivesLeafCloseDatesLatestStartAndInitialisedOwners() {
        // The result has three keys, closeDate, startDate and hasInit, each holding a map keyed by
        // owner id.
        Map<String, Map<Long, Object[]>> result = (Map<String, Map<Long, Object[]>>) call("CalCloseService",
                "getOwnerCloseDate", ids(2001L, 2002L, 2003L));
        assertEquals(3, result.get("closeDate").size());
        assertArrayEquals(new Object[]{day("2026-04-30")}, result.get("closeDate").get(2002L));
        // 2001: account 13 has no current period yet, its start period (April) is later than account 11's March
        assertArrayEquals(new Object[]{day("2026-04-01"), "CA-13", "成本账簿13"}, result.get("startDate").get(2001L));
        assertArrayEquals(new Object[]{day("2026-05-01"), "CA-12", "成本账簿12"}, result.get("startDate").get(2002L));
        // 2003 is not in hasInit, so only 2001 and 2002 count as initialised.
        assertEquals(ids(2001L, 2002L), result.get("hasInit").keySet());
    }

    @Test
    @SuppressWarnings("unchecked")
    void acctOrgCloseDateTakesLatestCloseDateOfItsOwners() {
        // Org 1003 is left out of the result, and 1001 and 1002 both take 2026-04-30.
        Map<Long, Object> result = (Map<Long, Object>) call("CalCloseService", "getAcctOrgCloseDate",
                ids(1001L, 1002L, 1003L));
        Map<Long, Object> expected = new HashMap<>();
        expected.put(1001L, day("2026-04-30"));
        expected.put(1002L, day("2026-04-30"));
        assertEquals(expected, result);
    }

    @Test
    void acctOrgCloseDateSkipsAnOwnerWithoutCloseDate() {
        // Adds owner 2004 to accounting system 501, together with a leaf close row whose date is
        // null.
        DB.execute(DBRoute.of("cal"), "insert into t_cal_accountingsysentry (fentryid, fid, fseq, fownerid, fcostaccountid)"
                + " values (5014, 501, 4, 2004, 11)");
        DB.execute(DBRoute.of("cal"), "insert into t_cal_closeaccount (fid, forgid, fownerid, fclosedate, fisleaf)"
                + " values (705, 1001, 2004, null, '1')");
        // Org 1001 still gives 2026-04-30, so the owner with a null date is skipped rather than
        // replacing the date.
        assertEquals(Collections.singletonMap(1001L, day("2026-04-30")), call("CalCloseService", "getAcctOrgCloseDate",
                ids(1001L)));
    }

    @Test
    @SuppressWarnings("unchecked")
    void acctPeriodStartDateTakesLatestCurrentPeriodAndEmptyInputGivesNull() {
        // Owner 2003 is absent. Unlike startDate in getOwnerCloseDate, 2001 takes account 11's
        // current period in March.
        Map<Long, Object[]> result = (Map<Long, Object[]>) call("CalCloseService", "getAcctPeriodStartDate",
                ids(2001L, 2002L, 2003L));
        assertEquals(ids(2001L, 2002L), result.keySet());
        assertArrayEquals(new Object[]{day("2026-03-01"), "CA-11", "成本账簿11"}, result.get(2001L));
        assertArrayEquals(new Object[]{day("2026-05-01"), "CA-12", "成本账簿12"}, result.get(2002L));
        // An empty set gives null, not an empty map.
        assertNull(call("CalCloseService", "getAcctPeriodStartDate", Collections.emptySet()));
    }

    @Test
    void billPeriodIsLatestSettledPeriodOfAuditedRecordsBeforeCurrentPeriod() {
        // Each bill maps one flag to a period name. 9001 is true with "2026年第2期", and the rest are
        // false with null.
        Map<Long, Map<Boolean, String>> expected = new HashMap<>();
        expected.put(9001L, Collections.singletonMap(Boolean.TRUE, "2026年第2期"));
        for (Long bill : ids(9002L, 9003L, 9004L, 9005L)) {
            expected.put(bill, Collections.singletonMap(Boolean.FALSE, null));
        }
        assertEquals(expected, call("CalCloseService", "queryBillPeriod", "im_purinbill",
                ids(9001L, 9002L, 9003L, 9004L, 9005L)));
        // An empty entity name, or an empty id set, gives an empty map.
        assertEquals(Collections.emptyMap(), call("CalCloseService", "queryBillPeriod", "", ids(9001L)));
        assertEquals(Collections.emptyMap(), call("CalCloseService", "queryBillPeriod", "im_purinbill", ids()));
    }

    private static String settleStatus(Object orgId, long periodId, long bookType) {
        // Builds the request by string concatenation. orgId is inserted raw, so passing "\"x\""
        // makes it a JSON string instead of a number.
        String params = "{\"bizAppId\":\"/KIUHEXROK3D\",\"orgId\":" + orgId + ",\"periodId\":" + periodId
                + ",\"subBizAppCode\":" + bookType + "}";
        return (String) call("ICALCheck4FCMService", "getCalSettleStatus", params);
    }

    private static String status(String json) {
        JSONObject result = JSON.parseObject(json);
        // Joins executeStatus and errMsg with a space, so a missing errMsg reads "null".
        return result.getString("executeStatus") + " " + result.getString("errMsg");
    }

    @Test
    void settleStatusIsSuccessWhenCurrentPeriodReachedTheNextPeriod() {
        // Org 1001, period 102, book type 7 is settled. The reply carries executor 88, the end
        // time in epoch millis, and the log view id.
        JSONObject result = JSON.parseObject(settleStatus(1001L, 102L, 7L));
        assertEquals("S", result.getString("executeStatus"));
        assertEquals(88L, result.getLongValue("executor"));
        assertEquals(Timestamp.valueOf("2026-04-01 09:10:00").getTime(), result.getLongValue("executeEndTime"));
        assertEquals("cal_settleaccountlog", result.getString("onlineViewId"));
        assertTrue(result.getJSONArray("billFilters").getString(0).contains("costaccount"));
    }

    @Test
    void settleStatusBranches() {
        // Period 103 is in progress (P). 104 and 105 are not settled (N), with 104 noting a
        // possible unsettle. Period 100 is still initialising. Book type 8 and org 1003 are errors
        // (E).
        assertEquals("P 存货结账进行中", status(settleStatus(1001L, 103L, 7L)));
        assertEquals("N 存货还未结账，可能已被反结账", status(settleStatus(1001L, 104L, 7L)));
        assertEquals("N 存货还未结账", status(settleStatus(1001L, 105L, 7L)));
        assertEquals("N 存货还在初始化期间，无结账信息", status(settleStatus(1001L, 100L, 7L)));
        assertEquals("E 对应的账簿还未结束初始化", status(settleStatus(1001L, 102L, 8L)));
        assertEquals("E 找不到启用的成本主账簿", status(settleStatus(1003L, 102L, 7L)));
        // A different bizAppId, or a non-numeric orgId, gives an empty string instead of JSON.
        assertEquals("", call("ICALCheck4FCMService", "getCalSettleStatus",
                "{\"bizAppId\":\"OTHER\",\"orgId\":1001,\"periodId\":102,\"subBizAppCode\":7}"));
        assertEquals("", settleStatus("\"x\"", 102L, 7L));
    }
}
