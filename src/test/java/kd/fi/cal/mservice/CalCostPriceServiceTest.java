/*
 * Checks CalCostPriceService, which supplies cost prices for org/material/date requests, maps cost
 * record fields to business bill fields, tests priced bills for legality, writes prices back into
 * cost records, and reads period-begin prices into a cache. The script is reloaded before each
 * test, and the t_cal_dbparam switches it relies on are cleared both before and after. Within a
 * test, param() flips a switch so the same request can be run again down another path. Prices are
 * compared as plain text without trailing zeros, and cached results are read through
 * TestDb.cachedRows.
 */
package kd.fi.cal.mservice;

import static kd.fi.cal.mservice.TestDb.cachedRows;
import static kd.fi.cal.mservice.TestDb.map;
import static kd.fi.cal.mservice.TestDb.ids;
import static kd.fi.cal.mservice.TestDb.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 成本取价服务（CalCostPriceService），数据见 costprice.sql
 */
class CalCostPriceServiceTest {

    private static final DBRoute CAL = DBRoute.of("cal");

    @BeforeEach
    void loadData() {
        // Clears leftover cost-price parameters before the script loads, so each test starts from
        // the script's values.
        DB.execute(CAL, "delete from t_cal_dbparam where fkey like 'costprice%' or fkey = 'material_batch_size'");
        DB.execute(CAL, "runscript from 'classpath:/costprice.sql'");
    }

    @AfterEach
    void params() {
        // Also clears new_balance, which only periodBeginPricesCachedFromOldBalance sets.
        DB.execute(CAL, "delete from t_cal_dbparam where fkey like 'costprice%' or fkey in ('material_batch_size', 'new_balance')");
    }

    @SuppressWarnings("unchecked")
    private static <T> T call(String method, Object... args) {
        // The unchecked cast lets callers assign the result to any declared type. A mismatch
        // surfaces as a ClassCastException at that assignment.
        return (T) DispatchServiceHelper.invokeBizService("fi", "cal", "CalCostPriceService", method, args);
    }

    private static void param(String key, String value) {
        // Delete then insert leaves exactly one row for the key, whatever was there before.
        DB.execute(CAL, "delete from t_cal_dbparam where fkey = ?", new Object[]{key});
        DB.execute(CAL, "insert into t_cal_dbparam (fkey, fvalue) values (?, ?)", new Object[]{key, value});
    }

    private static Map<String, Object> entry(long org, long material, String date) {
        return map("org", org, "material", material, "date", date);
    }

    /** key -> "price source" of each result entry, prices without trailing zeros. */
    private static Map<Object, String> prices(Map<Object, Map<String, Object>> result) {
        // Each value becomes the price text followed by the source, such as "12 1". A null price
        // gives "null" followed by the source.
        Map<Object, String> prices = new TreeMap<>();
        for (Map.Entry<Object, Map<String, Object>> entry : result.entrySet()) {
            BigDecimal price = (BigDecimal) entry.getValue().get("price");
            // stripTrailingZeros makes 12.00 read as "12", and toPlainString keeps results like
            // 1.2E+1 in plain form.
            prices.put(entry.getKey(), (price == null ? "null" : price.stripTrailingZeros().toPlainString()) + " "
                    + entry.getValue().get("pricesource"));
        }
        return prices;
    }

    private static Map<Object, Map<String, Object>> interOrgParams() {
        // The LinkedHashMap keeps the requests in order a, b, c.
        Map<Object, Map<String, Object>> params = new LinkedHashMap<>();
        params.put("a", entry(1001, 501, "2026-03-10"));
        params.put("b", entry(1001, 502, "2026-03-10"));
        params.put("c", entry(1002, 502, "2026-03-10"));
        return params;
    }

    @Test
    void interOrgPriceBySchemeSourcesOnBothParameterPaths() {
        Map<Object, String> expected = new TreeMap<>();
        // a: balance (100 + 20) / 10; b: balance -3 / 5 is below zero, so the day average 10 / 5; c: no price
        expected.put("a", "12 1");
        expected.put("b", "2 2");
        expected.put("c", "null null");
        assertEquals(expected, prices(call("getPrice", interOrgParams())));
        // Switches to the other parameter path with a batch size of 2. The results must match the
        // first path.
        param("costprice_scm_new", "true");
        param("costprice_scm_size", "2");
        assertEquals(expected, prices(call("getPrice", interOrgParams())));
    }

    @Test
    void externalPriceKeepsNegativePricesAndUsesTheCallersScheme() {
        Map<Object, Map<String, Object>> params = new LinkedHashMap<>();
        params.put("a", entry(1001, 501, "2026-03-10"));
        params.put("b", entry(1001, 502, "2026-03-10"));
        // Under scheme "W", a prices at 12.5 and b at 2, both from source 2.
        Map<Object, String> external = prices(call("getPrice4ExtSys", "W", params));
        assertEquals("12.5 2", external.get("a"));
        assertEquals("2 2", external.get("b"));
        param("costprice_scm_new", "true");
        // Under "G" on the new path, b keeps its negative balance price of -0.6 from source 1.
        assertEquals("-0.6 1", prices(call("getPrice4ExtSys", "G", params)).get("b"));
        // no enabled scheme for the price object: the batches give nothing
        assertEquals(new HashMap<>(), call("getPrice4ExtSys", "X", params));
    }

    @Test
    void priceEmptyInputs() {
        // Wrapping null in an array passes one null argument rather than no arguments.
        assertNull(call("getPrice", new Object[]{null}));
        // An empty scheme gives null.
        assertNull(call("getPrice4ExtSys", "", interOrgParams()));
    }

    @Test
    void billFieldMapsOfEnabledRules() {
        // Maps cost record fields to business bill fields for each enabled rule.
        Map<String, Map<String, String>> calFields = call("getBillFields", Collections.singleton("cal_costrecord"));
        assertEquals(Collections.singletonMap("cal_costrecord", map("entry.unitmaterialcost", "billentry.price",
                "entry.materialcost", "billentry.amount", "entry.unitactualcost", "billentry.price")), calFields);

        HashSet<String> bizBills = new HashSet<>(Arrays.asList("im_saloutbill", "im_purinbill"));
        // The reverse mapping: each business bill field lists the cost record fields filled from
        // it.
        Map<String, Map<String, ?>> result = call("getBizBillField2CalBillFields", bizBills);
        assertEquals("{billentry.price=[entry.unitactualcost, entry.unitmaterialcost]}", result.get("im_saloutbill").toString());
        assertEquals(2, result.get("im_purinbill").size());
        Map<String, Map<String, String>> bizFields = call("getBizBillFields", bizBills);
        assertEquals("entry.unitactualcost", bizFields.get("im_saloutbill").get("billentry.price"));
        // An empty set gives an empty map.
        assertEquals(new HashMap<>(), call("getBizBillFields", new HashSet<>()));
    }

    @Test
    void legalityOfPricedBills() {
        List<Map<String, Object>> params = new ArrayList<>();
        // 7001 is legal, 7005 sits in a closed period, and 7006 already has a voucher.
        for (long bill : new long[]{7001L, 7005L, 7006L}) {
            params.add(map("bizentityobject", "im_purinbill", "bizbillid", bill));
        }
        Map<String, Object> result = call("checkBizLegality", params);
        // "0" means at least one bill is illegal. The messages are joined by \n.
        assertEquals("0", result.get("result"));
        assertEquals(ids(7005L, 7006L), new HashSet<>((java.util.Collection<?>) result.get("illegalbills")));
        assertEquals("成本记录CR905所在期间已结账。\n成本记录CR906已生成凭证。", result.get("msg"));
        // A list holding only 7001 gives "1", and so does an empty list.
        assertEquals("1", ((Map<?, ?>) call("checkBizLegality", params.subList(0, 1))).get("result"));
        assertEquals("1", ((Map<?, ?>) call("checkBizLegality", new ArrayList<>())).get("result"));
    }

    private static Map<String, Object> priced(long bill, long entry, String price) {
        return map("bizentityobject", "im_purinbill", "bizbillid", bill, "bizbillentryid", entry,
                "price", new BigDecimal(price));
    }

    private static List<String> entries() {
        // A snapshot of four entries, used to compare states before and after a refused update.
        return rows("select fentryid, funitactualcost, factualcost from t_cal_calcostrecordentry"
                + " where fentryid in (9011, 9012, 9021, 9061) order by fentryid");
    }

    @Test
    void updateCostRecordsWithPricesAtTheirCurrencyPrecisionWithDetailRowsAndBalances() {
        // Besides 9011, entry 9021 gets 30 x 14 = 420. Entries 9012 and 9061 are not in the
        // request and keep their values.
        call("updateCalCostRecord", Arrays.asList(priced(7001L, 70011L, "11.55"), priced(7002L, 70021L, "14")));
        // 10 x 11.55 is 116 yen
        assertEquals(Arrays.asList("9011,11.6,116", "9012,0,10", "9021,14,420", "9061,0,40"), entries());
        // Each priced entry gets a detail row under sub element 701.
        assertEquals(Arrays.asList("9011,701,116", "9021,701,420"),
                rows("select fentryid, fcostsubelementid, factualcost from t_cal_costrecord_detail order by 1"));
        // material 501: 2 at 20 in February, then 2 + 10 + 30 + 1 - 5 + 4 at 20 + 116 + 420 + 99 - 50 + 40
        assertEquals(Arrays.asList("202602,202603,2,20", "202603,999999,42,645"), rows("select fperiod, fendperiod,"
                + " fbaseqty_bal, factualcost_bal from t_cal_bal where fmaterialid = 501 and fwarehouseid = 0 order by 1"));
        // This batch includes 7006, which already has a voucher, so it throws.
        assertThrows(KDBizException.class, () -> call("updateCalCostRecord",
                Arrays.asList(priced(7001L, 70011L, "20"), priced(7006L, 70061L, "20"))));
        // Unchanged entries show that 7001's new price of 20 was not applied either.
        assertEquals(Arrays.asList("9011,11.6,116", "9012,0,10", "9021,14,420", "9061,0,40"), entries());
    }

    @Test
    void dayAveragePriceOfInboundRecords() {
        // A noon timestamp still matches that day's records.
        Timestamp day = Timestamp.valueOf("2026-03-10 12:00:00");
        // A null filter adds no condition. Keys take the form "org_material".
        Map<String, BigDecimal> prices = call("getDayAvgPrice", Collections.singleton(1001L), day,
                ids(501L, 502L), null);
        assertEquals(0, new BigDecimal("12.5").compareTo(prices.get("1001_501")));
        assertEquals(0, new BigDecimal("2").compareTo(prices.get("1001_502")));
        assertEquals(2, prices.size());
        // Filtering on bill number CR901 leaves a single record priced at 11.
        Map<String, BigDecimal> one = call("getDayAvgPrice", Collections.singleton(1001L), day,
                Collections.singleton(501L), new QFilter("billno", "=", "CR901"));
        assertEquals(0, new BigDecimal("11").compareTo(one.get("1001_501")));
    }

    @Test
    void periodBeginPricesCachedFromNewBalance() {
        // The arguments are account 11, period 202602, no storage orgs, no material filter,
        // grouped (false). The result is a cache key read by cachedRows.
        String grouped = call("getPeriodBeginCostPriceByCache", 11L, 202602L, null, null, false);
        assertEquals(Arrays.asList("1001,501,10,120", "1001,502,4,-8", "1002,501,2,30"),
                cachedRows(grouped, "calorg", "material", "baseqty", "actualcost"));
        // A batch size of 1 queries the two materials separately, but the rows match a single
        // query.
        param("material_batch_size", "1");
        // Passing true returns one row per cost sub element instead of per material.
        String detail = call("getPeriodBeginCostPriceByCache", 11L, 202602L, Collections.singleton(2001L),
                ids(501L, 502L), true);
        assertEquals(Arrays.asList("501,701,10,100", "501,702,10,20", "502,701,4,-8"),
                cachedRows(detail, "material", "costsubelement", "baseqty", "actualcost"));
        // Account 0 gives null.
        assertNull(call("getPeriodBeginCostPriceByCache", 0L, 202602L, null, null, false));
    }

    @Test
    void periodBeginPricesCachedFromOldBalance() {
        // Switches reads to t_cal_balance and t_cal_balance_detail. The cleanup after each test
        // removes the switch.
        param("new_balance", "false");
        // Row 301 covers 202602 for material 501. Row 302 only starts at 202603, and row 303 ends
        // at 202601.
        DB.execute(CAL, "insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fstorageorgunitid, fmaterialid, fperiod,"
                + " fendperiod, fperiodendqty) values (301, 11, 1001, 2001, 501, 202601, 999999, 5), (302, 11, 1001, 2001, 502,"
                + " 202603, 999999, 7), (303, 11, 1001, 2001, 502, 202601, 202601, 0)");
        DB.execute(CAL, "insert into t_cal_balance_detail (fentryid, fid, fcostelementid, fcostsubelementid,"
                + " fsub_periodendactualcost) values (1, 301, 601, 701, 40), (2, 301, 602, 702, 10), (3, 302, 601, 701, 70)");
        String grouped = call("getPeriodBeginCostPriceByCache", 11L, 202602L, null, Collections.singleton(501L), false);
        // 501 sums its detail rows: qty 5 and cost 40 + 10 = 50.
        assertEquals(Collections.singletonList("501,5,50"), cachedRows(grouped, "material", "baseqty", "actualcost"));
        // With no material filter, 502 still does not appear, because neither of its rows covers
        // 202602.
        String detail = call("getPeriodBeginCostPriceByCache", 11L, 202602L, null, null, true);
        assertEquals(Arrays.asList("501,701,5,40", "501,702,5,10"),
                cachedRows(detail, "material", "costsubelement", "baseqty", "actualcost"));
    }
}
