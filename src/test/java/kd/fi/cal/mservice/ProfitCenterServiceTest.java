/*
 * Drives the profit center services and the repricing step against rows that are reloaded from
 * profitcenter.sql before each test. Most tests call a service by name through the dispatch helper
 * and parse its JSON answer. The repricing step is also run directly through its
 * eventual-consistency service, whose outcome is read back from the callback it registers in
 * t_kdtx_ecregister. Per-entry results, in both the check answer and that callback, are reduced by
 * byCode to a map from "status_errorCode" to ids, so each assertion can say which entries got
 * which code.
 */
package kd.fi.cal.mservice;

import static kd.fi.cal.mservice.TestDb.map;
import static kd.fi.cal.mservice.TestDb.ids;
import static kd.fi.cal.mservice.TestDb.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cal.mservice.kdtx.ec.IsmProfitCostRecordUpdateECService;

/**
 * 利润中心服务（ProfitCenterService）与利润中心重取价格（ProfitCenterRePriceService 及其最终一致性步骤），数据见 profitcenter.sql
 */
class ProfitCenterServiceTest {

    /**
     * TestDb.reset empties these tables before loading the script, so a table the script fills but
     * that is absent here would keep rows from an earlier test.
     */
    private static final String[] TABLES = {"t_org_org", "t_org_structure", "t_bas_appparam", "t_bd_profitcenter",
            "t_cal_costaccount", "t_cal_costaccountpcentry", "t_cal_settleconstant", "t_cal_settleconstantentry",
            "t_bd_warehouse", "t_bd_location", "t_bd_currency", "t_bd_exrate", "t_cal_calpolicy", "t_bd_period",
            "t_cal_systemctrl", "t_cal_systemctrlentry", "t_cal_costelement", "t_cal_costsubelement", "t_cad_subelement",
            "t_bd_supplier", "t_cal_calcostrecord", "t_cal_calcostrecordentry", "t_cal_costrecord_detail",
            "t_kdtx_ecregister"};

    @BeforeEach
    void loadData() {
        TestDb.reset(TABLES, "profitcenter.sql");
    }

    private static Object call(String service, String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("fi", "cal", service, method, args);
    }

    /** status_errorCode -> entry ids (bill ids where a code reports no entries) */
    private static Map<String, Set<Long>> byCode(JSONArray results) {
        Map<String, Set<Long>> codes = new HashMap<>();
        for (int i = 0; i < results.size(); i++) {
            JSONObject result = results.getJSONObject(i);
            // A result that lists no entry ids is keyed by its bill ids instead, which is why the
            // check test finds E105 and E104 under bill ids 9002 and 9003.
            JSONArray ids = result.getJSONArray("entryIds").isEmpty() ? result.getJSONArray("billIds")
                    : result.getJSONArray("entryIds");
            // A null errorCode becomes the text "null", so successes land under "SUCCESS_null"; a
            // second result with the same status and code replaces the first instead of merging
            // with it.
            codes.put(result.getString("status") + "_" + result.getString("errorCode"),
                    new HashSet<>(ids.toJavaList(Long.class)));
        }
        return codes;
    }

    @Test
    void enableWalksUpTheOrgStructureToTheAccountingOrg() {
        // The answer maps every requested org id to a boolean, so an org that cannot be enabled
        // shows up as false instead of being left out.
        assertEquals(Map.of(101L, true, 102L, true, 103L, true, 201L, false, 301L, false),
                call("ProfitCenterService", "batchEnableProfitCenter", Arrays.asList(101L, 102L, 103L, 201L, 301L)));
        assertEquals(Map.of(101L, true, 201L, false, 202L, false),
                call("ProfitCenterService", "batchEnableCalProfitCenter", Arrays.asList(101L, 201L, 202L)));
    }

    @Test
    void defaultProfitCenterComesFromTheAccountingOrgsParameter() {
        // The id and number come back as strings, not longs, so the expected map holds "501"
        // rather than 501L.
        assertEquals(Map.of("id", "501", "number", "PC01", "name", "华东利润中心"),
                call("ProfitCenterService", "getDefaultProfitCenter", 102L));
        // An org without a default profit center yields an empty map, not null.
        assertEquals(Collections.emptyMap(), call("ProfitCenterService", "getDefaultProfitCenter", 201L));
    }

    /**
     * Builds one request row; below, eid is passed as an Integer, a String and a Long, and all
     * three become Long keys 1, 2 and 3 in the answer.
     */
    private static Map<String, Object> pair(Long profitcenter, Long cprofitcenter, Object eid) {
        return map("profitcenterid", profitcenter, "cprofitcenterid", cprofitcenter, "eid", eid);
    }

    @Test
    @SuppressWarnings("unchecked")
    void settleParamsComeFromPairThenProfitCenterConstantsThenDefaults() {
        Map<Long, Map<String, Object>> result = (Map<Long, Map<String, Object>>) call("ProfitCenterService",
                "getSettleParamByProfitCenter", Arrays.asList(pair(501L, 502L, 1), pair(502L, 501L, "2"),
                        pair(503L, 501L, 3L), pair(501L, null, 4L)));
        // The fourth row has no counterpart profit center and is left out of the answer; a list
        // holding only such a row is rejected outright further down.
        assertEquals(ids(1L, 2L, 3L), result.keySet());
        Map<String, Object> first = result.get(1L);
        assertEquals(Arrays.asList(103L, 201L, 103L, 901L), Arrays.asList(first.get("calorg"),
                first.get("storageorgunit"), first.get("owner"), first.get("warehouse")));
        // For the first pair every value resolves, location is null and no error message is set.
        assertNull(first.get("location"));
        assertNull(first.get("errormsg"));
        Map<String, Object> second = result.get(2L);
        // The second pair resolves org, warehouse and location but no owner, so owner is null and
        // errormsg names PC02 as the profit center lacking the constant.
        assertEquals(Arrays.asList(201L, 201L, null, 902L, 951L), Arrays.asList(second.get("calorg"),
                second.get("storageorgunit"), second.get("owner"), second.get("warehouse"), second.get("location")));
        assertEquals("利润中心“PC02”内部结算虚单取不到货主，请在”内部结算常量配置“界面设置常量。", second.get("errormsg"));
        // Several problems of one pair are joined by commas into a single errormsg; pair 3 has
        // four, the first about a missing usable cost account book and the last about a missing
        // warehouse.
        String[] problems = ((String) result.get(3L).get("errormsg")).split(",");
        assertEquals(4, problems.length);
        assertTrue(problems[0].contains("没有找到可用的成本账簿") && problems[3].contains("取不到仓库"));

        // Both an empty list and a list whose only row lacks the counterpart throw KDBizException
        // instead of returning an empty map.
        assertThrows(KDBizException.class, () -> call("ProfitCenterService", "getSettleParamByProfitCenter",
                Collections.emptyList()));
        assertThrows(KDBizException.class, () -> call("ProfitCenterService", "getSettleParamByProfitCenter",
                Collections.singletonList(pair(501L, null, 4L))));
    }

    /**
     * Shapes one bill type's part of the check request as its bill id set and its entry id set.
     */
    private static Map<String, Set<Long>> group(Long[] billIds, Long... entryIds) {
        return map("billid", ids(billIds), "entryids", ids(entryIds));
    }

    @Test
    void repriceCheckGivesEachEntryItsCode() {
        Map<String, Map<String, Set<Long>>> checkData = new LinkedHashMap<>();
        checkData.put("im_saloutbill", group(new Long[]{9001L, 9002L, 9003L, 9004L, 9005L, 9006L, 9007L},
                7001L, 7002L, 7003L, 7004L, 7005L, 7006L, 7007L, 7008L));
        // The purchase-in group has entry 7009 but no bill ids, and 7009 still comes back as a
        // success.
        checkData.put("im_purinbill", group(new Long[0], 7009L));
        JSONObject response = JSON.parseObject((String) call("ProfitCenterRePriceService",
                "checkProfitCostReCostValidate", checkData));
        // The check answers 200 even though many entries fail, because failures are reported one
        // by one inside data.checkResults.
        assertEquals(200, response.getIntValue("code"));
        Map<String, Set<Long>> codes = byCode(response.getJSONObject("data").getJSONArray("checkResults"));
        assertEquals(ids(7001L, 7008L, 7009L), codes.get("SUCCESS_null"));
        assertEquals(ids(7002L), codes.get("FAILED_E107"));
        // The E105 message carries the start date of the current accounting period, which the next
        // assertion finds by its text.
        assertEquals(ids(9002L), codes.get("FAILED_E105"));
        assertTrue(response.toString().contains("当前会计期间开始日期“2026-03-01"), response.toString());
        assertEquals(ids(9003L), codes.get("FAILED_E104"));
        assertEquals(ids(7005L), codes.get("FAILED_E106"));
        assertEquals(ids(7006L), codes.get("FAILED_E108"));
        assertEquals(ids(7007L), codes.get("IGNORED_E102"));

        // An empty request map is refused with 400 rather than answered with an empty result list.
        assertEquals(400, JSON.parseObject((String) call("ProfitCenterRePriceService",
                "checkProfitCostReCostValidate", new HashMap<>())).getIntValue("code"));

        // ProfitCenterService fails on org 202's parameter: the check answers 500, not 200 with all entries ignored
        DB.execute(DBRoute.of("sys"), "update t_bas_appparam set fvalue = '\"yes\"' where forgid = 202");
        assertEquals(500, JSON.parseObject((String) call("ProfitCenterRePriceService",
                "checkProfitCostReCostValidate", checkData)).getIntValue("code"));
    }

    /**
     * One entry's settle price, made up of currency id, price and the isdemand flag; the map is
     * changeable so callers can add further keys.
     */
    private static Map<String, Object> price(long currency, String addPrice, boolean isdemand) {
        return map("currency", currency, "addPrice", new BigDecimal(addPrice), "isdemand", isdemand);
    }

    /**
     * One bill of executeData, pairing the bill id with a map from entry id to that entry's price.
     */
    private static Map<String, Object> bill(long billId, Map<Long, Object> settlePrice) {
        return map("billId", billId, "settlePrice", settlePrice);
    }

    @Test
    void repriceStepWritesSettlePricesAndCostsAndRegistersTheCallback() throws Exception {
        Map<String, Object> taxed = price(1L, "10.5", true);
        // The tax-inclusive price, price type and price source given here reappear in 7001's
        // stored row as its settle price 11.865 and the B and FIX in its parameter string.
        taxed.put("addtaxandprice", new BigDecimal("11.865"));
        taxed.put("pricetype", "B");
        taxed.put("settlepricesrc", "FIX");
        Map<Long, Object> first = map(7001L, taxed, 7002L, price(1L, "9", true));
        // 7010 is priced at 2 in currency 6 yet stored as 14.4, so the price is converted before
        // it is written; 7011's empty price map ends as E301.
        Map<Long, Object> last = map(7010L, price(6L, "2", true), 7011L, new HashMap<>());
        CommonParam param = new CommonParam();
        // The callback's business info is built from logId as ism_tasklog#88001, which is how the
        // assertions find it.
        param.put("logId", 88001L);
        param.put("timestamp", 1773900000000L);
        param.put("executeData", Collections.singletonMap("pca_settleprice", Arrays.asList(bill(9001L, first),
                bill(9002L, Collections.singletonMap(7003L, price(1L, "9", true))),
                bill(9006L, Collections.singletonMap(7007L, price(1L, "9", true))),
                bill(9007L, Collections.singletonMap(7008L, price(1L, "2.5", false))),
                bill(9008L, Collections.singletonMap(7009L, price(1L, "6", true))), bill(9009L, last))));

        // The step returns null, so its per-entry results can be read only from the callback it
        // registers.
        assertNull(new IsmProfitCostRecordUpdateECService().execute(param, null));

        // Each row holds entry id, settle price, local settle amount, actual cost, unit actual
        // cost and parameter string. Entries that fail or are ignored, such as 7002 and 7007, keep
        // zero prices and no parameter string. 7008, priced without demand, gets source SCP in its
        // parameter string.
        assertEquals(Arrays.asList("7001,11.865,35.6,35.6,11.865,0,1,B,FIX,1,,1,,,,,,1,,,", "7002,0,0,10,0,",
                "7007,0,0,0,0,", "7008,2.5,10,8,0,0,1,B,SCP,1,,1,,,,,,1,,,", "7009,6,30,30,6,", "7010,14.4,28.8,28.8,14.4,"),
                rows("select fbizbillentryid, fintersettleprice, flocalsettleamount, factualcost, funitactualcost,"
                        + " fcalparamstr from t_cal_calcostrecordentry where fbizbillentryid in (7001, 7002, 7007, 7008,"
                        + " 7009, 7010) order by fbizbillentryid"));
        // The detail rows carry actual costs of 35.6 and 30, the same amounts written for entries
        // 7001 and 7009.
        assertEquals(Arrays.asList("41,35.6", "42,5", "41,30"), rows("select fcostsubelementid, factualcost"
                + " from t_cal_costrecord_detail order by fdetailid"));
        // Only these four records are stamped with a cost update time.
        assertEquals(Arrays.asList("801", "807", "808", "809"), rows("select fid from t_cal_calcostrecord"
                + " where fcostupdatetime is not null order by fid"));

        // The callback is registered for PcaPriceConfirmECService, and its param JSON holds the
        // results under callbackData.executeResults.
        JSONObject callback = JSON.parseObject(rows("select fparam from t_kdtx_ecregister where fservice ="
                + " 'PcaPriceConfirmECService' and fbusinessinfo = 'ism_tasklog#88001'").get(0))
                .getJSONObject("callbackData");
        Map<String, Set<Long>> codes = byCode(callback.getJSONArray("executeResults"));
        // 7001 counts as a success even though 7002 on the same bill 9001 fails, so results are
        // judged per entry.
        assertEquals(ids(7001L, 7008L, 7009L, 7010L), codes.get("SUCCESS_null"));
        assertEquals(ids(7002L), codes.get("FAILED_E107"));
        assertEquals(ids(7007L), codes.get("IGNORED_E102"));
        assertEquals(ids(7011L), codes.get("FAILED_E301"));
        // Here E105 is keyed by entry 7003 because this result lists its entries, unlike the bill
        // id the check test sees.
        assertEquals(ids(7003L), codes.get("FAILED_E105"));
        assertTrue(callback.toString().contains("当前会计期间开始日期“2026-03-01"), callback.toString());

        // 7009 without isdemand fails part-way: its record is not saved, and the entry is E204 only, not also a success
        param.put("logId", 88002L);
        param.put("executeData", Collections.singletonMap("pca_settleprice", Collections.singletonList(
                bill(9008L, Collections.singletonMap(7009L, map("currency", 1L, "addPrice", BigDecimal.ONE))))));
        new IsmProfitCostRecordUpdateECService().execute(param, null);
        // SUCCESS_null is still present with no ids, so a success result is written even when no
        // entry succeeds.
        assertEquals(Map.of("SUCCESS_null", ids(), "FAILED_E204", ids(7009L)), byCode(JSON.parseObject(rows("select fparam"
                + " from t_kdtx_ecregister where fbusinessinfo = 'ism_tasklog#88002'").get(0)).getJSONObject("callbackData")
                .getJSONArray("executeResults")));
    }

    @Test
    void repriceWithoutTradeCostingReportsAMissingRateOnlyAsFailed() throws Exception {
        // Switching record 807 to exchange rate table 3 makes 7008's currency 6 price fail with
        // E204, and unlike the runs above no SUCCESS_null result appears at all.
        DB.execute(DBRoute.of("cal"), "update t_cal_calcostrecord set fexratetableid = 3 where fid = 807");
        CommonParam param = new CommonParam();
        param.put("logId", 88003L);
        param.put("timestamp", 1773900000000L);
        param.put("executeData", Collections.singletonMap("pca_settleprice", Collections.singletonList(
                bill(9007L, Collections.singletonMap(7008L, price(6L, "2", true))))));
        new IsmProfitCostRecordUpdateECService().execute(param, null);
        assertEquals(Map.of("FAILED_E204", ids(7008L)), byCode(JSON.parseObject(rows("select fparam from"
                + " t_kdtx_ecregister where fbusinessinfo = 'ism_tasklog#88003'").get(0)).getJSONObject("callbackData")
                .getJSONArray("executeResults")));
    }

    @Test
    void repriceRefusesAMissingTimestamp() {
        // A null timestamp is refused with 400 even though executeData is not empty.
        JSONObject response = JSON.parseObject((String) call("ProfitCenterRePriceService",
                "updateProfitCostReCostByIsm", 1L, null, Collections.singletonMap("x", Collections.emptyList())));
        assertEquals(400, response.getIntValue("code"));
    }

    @Test
    void repriceStepReportsAFailedSaveAsFailedAndAFailedRunAs500() throws Exception {
        // 7009's price does not fit the amount columns: the save fails, and the entry is E204, not a success
        CommonParam param = new CommonParam();
        param.put("logId", 88004L);
        param.put("timestamp", 1773900000000L);
        param.put("executeData", Collections.singletonMap("pca_settleprice", Collections.singletonList(
                bill(9008L, Collections.singletonMap(7009L, price(1L, "10000000000000", true))))));
        new IsmProfitCostRecordUpdateECService().execute(param, null);
        assertEquals(Map.of("SUCCESS_null", ids(), "FAILED_E204", ids(7009L)), byCode(JSON.parseObject(rows("select fparam"
                + " from t_kdtx_ecregister where fbusinessinfo = 'ism_tasklog#88004'").get(0)).getJSONObject("callbackData")
                .getJSONArray("executeResults")));

        // ProfitCenterService fails on org 202's parameter: the run answers 500, not 200
        DB.execute(DBRoute.of("sys"), "update t_bas_appparam set fvalue = '\"yes\"' where forgid = 202");
        // Calling updateProfitCostReCostByIsm directly returns the JSON code, which is how the 500
        // becomes visible; the eventual-consistency service above returns null.
        assertEquals(500, JSON.parseObject((String) call("ProfitCenterRePriceService", "updateProfitCostReCostByIsm", 88005L,
                1773900000000L, Collections.singletonMap("pca_settleprice", Collections.singletonList(bill(9007L,
                        Collections.singletonMap(7008L, price(1L, "2", true))))))).getIntValue("code"));
    }
}
