/*
 * Checks WriteOffService.getMinBookdateByAccountPeriodId. The service takes a list of requests,
 * each with account ids, a write-off period, a bill type and a field name. It answers with a
 * status (S or E), a message, and resultdata keyed account@period@billtype@fieldname. Each value
 * is a table name followed by filter conditions: the account must equal the key's account, and the
 * book date must be on or after the earliest date found for it. Before each test, the bookdate
 * table is refilled with seven fixed rows and t_cal_dbparam is emptied.
 */
package kd.fi.cal.mservice.writeoff;

import static kd.fi.cal.mservice.TestDb.map;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.xdb.sharding.sql.FilterType;

class WriteOffServiceTest {

    private static final DBRoute CAL = DBRoute.of("cal");

    /**
     * The list is the single argument of the service method, hence the one-element Object[].
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> minBookdates(List<Map<String, Object>> params) {
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("fi", "cal", "WriteOffService",
                "getMinBookdateByAccountPeriodId", new Object[]{params});
    }

    /**
     * One request: the accounts, write-off period, bill type and field name that together make up
     * each result key.
     */
    private static Map<String, Object> item(List<Long> accountIds, Long periodId, String billType, String fieldName) {
        return map("accountids", accountIds, "writeoffperiodid", periodId, "billtype", billType, "fieldname", fieldName);
    }

    /**
     * Timestamps at midnight, so they equal the dates the service returns exactly.
     */
    private static Timestamp day(String date) {
        return Timestamp.valueOf(date + " 00:00:00");
    }

    @BeforeEach
    void bookdates() {
        // This class clears both tables itself; a leftover query_pur_bookdate_model row would
        // change what the service returns.
        DB.execute(CAL, "delete from t_cal_purwriteoff_bookdate");
        DB.execute(CAL, "delete from t_cal_dbparam");
        // Each row is fid, account, period, book date. The earliest date is 03-02 for 11/201,
        // 04-20 for 11/202, 03-09 for 12/201, 04-03 for 12/202 and 03-01 for 13/201.
        Object[][] rows = {{1L, 11L, 201L, "2026-03-15"}, {2L, 11L, 201L, "2026-03-02"}, {3L, 11L, 202L, "2026-04-20"},
                {4L, 12L, 201L, "2026-03-09"}, {5L, 12L, 202L, "2026-04-11"}, {6L, 12L, 202L, "2026-04-03"},
                {7L, 13L, 201L, "2026-03-01"}};
        for (Object[] row : rows) {
            DB.execute(CAL, "insert into t_cal_purwriteoff_bookdate (fid, fcostaccountid, fwriteoffperiodid, fbookdate)"
                    + " values (?, ?, ?, ?)", new Object[]{row[0], row[1], row[2], day((String) row[3])});
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void earliestBookdatePerAccountAndPeriod() {
        // Two requests with two accounts each give four keys. Account 13 is not asked for, so its
        // row never shows up.
        Map<String, Object> result = minBookdates(Arrays.asList(
                item(Arrays.asList(11L, 12L), 201L, "cal_costrecord", "writeoffperiod"),
                item(Arrays.asList(11L, 12L), 202L, "cal_costrecord_subentity", "writeoffdate")));
        // The message means the data was fetched successfully.
        assertEquals("S", result.get("status"));
        assertEquals("获取数据成功。", result.get("message"));
        Map<String, Object> data = (Map<String, Object>) result.get("resultdata");
        assertEquals(4, data.size());
        // Account 12, period 202, with the bill type and field name of the second request.
        Object[] descriptor = (Object[]) data.get("12@202@cal_costrecord_subentity@writeoffdate");
        // The table is t_cal_calcostrecord even for the subentity bill type.
        assertEquals("t_cal_calcostrecord", descriptor[0]);
        Object[] conditions = (Object[]) descriptor[1];
        // The first condition: the account equals 12.
        assertArrayEquals(new Object[]{"fcostaccountid", FilterType.eq, 12L}, (Object[]) conditions[0]);
        // The second condition: the book date is at least the earliest of 04-11 and 04-03, which
        // is 04-03.
        assertArrayEquals(new Object[]{"fbookdate", FilterType.ge, day("2026-04-03")}, (Object[]) conditions[1]);
        Object[] firstPeriod = (Object[]) ((Object[]) data.get("11@201@cal_costrecord@writeoffperiod"))[1];
        // For 11/201 the earliest of 03-15 and 03-02 is 03-02.
        assertEquals(day("2026-03-02"), ((Object[]) firstPeriod[1])[2]);
    }

    @Test
    void emptyOrUnusableParamsGiveStatusE() {
        Map<String, Object> empty = minBookdates(Collections.emptyList());
        assertEquals("E", empty.get("status"));
        // The message says the parameters must not be empty.
        assertEquals("参数不允许为空。", empty.get("message"));
        // Bill type im_purinbill and field bookdate are both outside the pairs the success test
        // uses, so both requests are dropped.
        Map<String, Object> skipped = minBookdates(Arrays.asList(
                item(Arrays.asList(11L), 201L, "im_purinbill", "writeoffperiod"),
                item(Arrays.asList(11L), 201L, "cal_costrecord", "bookdate")));
        assertEquals("E", skipped.get("status"));
        // With no usable request left, the answer is that the cost account book must not be empty,
        // not the empty-parameters message.
        assertEquals("成本账簿不允许为空。", skipped.get("message"));
    }

    @Test
    void noMatchingRowsOrQueryModelZeroGiveNoData() {
        // Account 99 has no bookdate rows.
        Map<String, Object> none = minBookdates(Collections.singletonList(
                item(Arrays.asList(99L), 201L, "cal_costrecord", "writeoffperiod")));
        assertEquals("S", none.get("status"));
        // Status stays S, but resultdata is left out entirely rather than given as an empty map.
        assertFalse(none.containsKey("resultdata"));
        DB.execute(CAL, "insert into t_cal_dbparam (fkey, fvalue) values (?, ?)",
                new Object[]{"query_pur_bookdate_model", "0"});
        // With query_pur_bookdate_model set to 0, even account 11, which has rows, returns
        // nothing.
        Map<String, Object> modelZero = minBookdates(Collections.singletonList(
                item(Arrays.asList(11L), 201L, "cal_costrecord", "writeoffperiod")));
        assertEquals("S", modelZero.get("status"));
        // assertNull passes whether resultdata is absent or mapped to null, a looser check than
        // containsKey above.
        assertNull(modelZero.get("resultdata"));
    }
}
