/*
 * Exercises the cal cost record cost update service and the settlement repricing step on the data
 * in costrecord-update.sql. Callers hand in cost per sub-element, bill amounts mapped through
 * field rules, or repricing batches per business object. The service writes entry costs, cost
 * detail rows and, unless told not to, the old or the new balance model chosen by the
 * t_cal_dbparam switches. Refusals come back per business entry id, or with key -1 for problems
 * with the whole request; only a sub-element that is not synced aborts the call with an exception.
 * The repricing step answers through a registered callback whose JSON payload carries a status and
 * error code per bill or entry.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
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
import kd.fi.cal.mservice.kdtx.ec.IsmCostRecordUpdateECService;

/**
 * 核算成本记录成本更新服务（CostRecordCostUpdateService）及组织间结算成本更新步骤，数据见 costrecord-update.sql
 */
class CostRecordCostUpdateServiceTest {

    /**
     * Tables reset and reloaded from costrecord-update.sql before each test, including the
     * callback registry and the parameter table the switches are read from.
     */
    private static final String[] TABLES = {"t_bd_currency", "t_cal_calpolicy", "t_cal_costaccount", "t_bd_period",
            "t_cal_systemctrl", "t_cal_systemctrlentry", "t_bd_exrate", "t_cad_costelement", "t_cad_subelement",
            "t_cad_elementdetail", "t_cal_costelement", "t_cal_costsubelement", "t_meta_entityobject",
            "t_cal_calbillrule", "t_cal_calbillrulefieldmap", "t_cal_commonsetting", "t_im_purinbill",
            "t_cal_calcostrecord", "t_cal_calcostrecordentry", "t_cal_costrecord_detail", "t_cal_balance",
            "t_cal_balance_detail", "t_cal_bal", "t_cal_customevent", "t_kdtx_ecregister", "t_cal_dbparam"};

    /**
     * The cost account that costParam puts into every request unless a test replaces it.
     */
    private static final Long ACCOUNT = 3000000001L;

    @BeforeEach
    void loadData() {
        TestDb.reset(TABLES, "costrecord-update.sql");
    }

    /**
     * Invokes one CostRecordCostUpdateService method in the fi cloud, cal app.
     */
    private static Object call(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("fi", "cal", "CostRecordCostUpdateService", method, args);
    }

    /**
     * Builds one request for a business entry; the varargs come in threes (sub-element, price,
     * cost), so a count that is not a multiple of 3 ends in an index error.
     */
    private static Map<String, Object> costParam(Long bizBillEntryId, Object... subElementCosts) {
        List<Map<String, Object>> costInfos = new ArrayList<>();
        for (int i = 0; i < subElementCosts.length; i += 3) {
            costInfos.add(map("costsubelement", subElementCosts[i], "price", subElementCosts[i + 1],
                    "cost", subElementCosts[i + 2]));
        }
        return map("costaccount", ACCOUNT, "bizbillentryid", bizBillEntryId, "costinfo", costInfos);
    }

    @Test
    void updateCostBySubElementWritesEntriesDetailsAndBalancesAndRefusesTheVoucheredRecord() {
        // Entry 5000000011 gets material cost 120 and a second sub-element at unit price 2.5;
        // entry 5000000021 belongs to a bill that already has a voucher.
        Object result = call("updateCostByCostSubElement", Arrays.asList(
                costParam(5000000011L, 7000000001L, null, new BigDecimal("120"), 7000000002L, new BigDecimal("2.5"), null),
                costParam(5000000021L, 7000000001L, null, new BigDecimal("30"))));
        // Only refused entries appear in the result, keyed by business entry id.
        assertEquals(Collections.singletonMap(5000000021L, "“单据（单据编号：IN-002）”已生成凭证不允许更新。"), result);
        // Entry 411 holds 4 units: 120/4 = 30 and 2.5*4 = 10, so the actual cost is 130 at 32.5;
        // entry 421 is untouched.
        assertEquals(Arrays.asList("411,120,30,10,2.5,130,32.5,6,1", "421,0,0,0,0,0,0,null,0"),
                rows("select fentryid, fmaterialcost, funitmaterialcost, ffee, funitfee, factualcost, funitactualcost,"
                        + " fcostpricesource, fdesignatedcost from t_cal_calcostrecordentry where fentryid in (411, 421) order by 1"));
        // Detail 4111 is shown by its own id because it already existed; the new row for the
        // second sub-element has a generated id, so it is shown by entry id.
        assertEquals(Arrays.asList("4111,81,7000000001,120,30", "411,82,7000000002,10,2.5"),
                rows("select case when fdetailid = 4111 then 4111 else fentryid end, fcostelementid, fcostsubelementid,"
                        + " factualcost, funitactualcost from t_cal_costrecord_detail where fentryid = 411 order by 2"));
        // material 900: February's 5 at 50 until March, then 11 (5 + 4 + 2) at 170 material and 10 fee
        assertEquals(Arrays.asList("202402,202403,5", "202403,999999,11"),
                rows("select fperiod, fendperiod, fperiodendqty from t_cal_balance where fmaterialid = 900 order by 1"));
        assertEquals(Arrays.asList("202402,81,50", "202403,81,170", "202403,82,10"),
                rows("select b.fperiod, d.fcostelementid, d.fsub_periodendactualcost from t_cal_balance_detail d"
                        + " join t_cal_balance b on b.fid = d.fid where b.fmaterialid = 900 order by 1, 2"));
        // One custom event is raised for record 41 only, the refused record gets none.
        assertEquals(Collections.singletonList("cal_apicostupdate,41"), rows("select fevent, fcostrecordids from t_cal_customevent"));
    }

    @Test
    void updateCostBySubElementLeavesBalancesWhenAskedWritesInThreadsAndUsesTheNewModelWhenSet() {
        Map<String, Object> commParam = Collections.singletonMap("isupdatebal", Boolean.FALSE);
        // With isupdatebal false only the entry changes and no balance row is written.
        call("updateCostByCostSubElement", Collections.singletonList(costParam(5000000011L, 7000000001L, null, BigDecimal.TEN)), commParam);
        assertEquals(Collections.singletonList("10"), rows("select factualcost from t_cal_calcostrecordentry where fentryid = 411"));
        assertEquals(Collections.singletonList("0"), rows("select count(*) from t_cal_balance"));

        // Switches the update to its threaded mode for the rest of this test.
        DB.execute(DBRoute.of("cal"), "insert into t_cal_dbparam (fkey, fvalue) values ('update_calcrd_ismulthrd', '2')");
        Map<String, Object> otherAccount = costParam(5000000101L, 7000000001L, null, BigDecimal.ONE);
        // Moves the third request to a second account, which is handled in a pass of its own.
        otherAccount.put("costaccount", 3000000002L);
        call("updateCostByCostSubElement", Arrays.asList(costParam(5000000011L, 7000000001L, null, new BigDecimal("12")),
                costParam(5000000014L, 7000000002L, null, new BigDecimal("8")), otherAccount), commParam);
        // the split child 481 of entry 441 takes its share by quantity (1 of 2), once although a second account follows
        assertEquals(Arrays.asList("411,12,12,0", "441,8,0,8", "481,4,0,4", "501,1,1,0"), rows("select fentryid, factualcost, fmaterialcost,"
                + " ffee from t_cal_calcostrecordentry where fentryid in (411, 441, 481, 501) order by 1"));
        // its two detail rows are updated once each, not added to
        assertEquals(Arrays.asList("4811,0", "4812,4"), rows("select fdetailid, factualcost from t_cal_costrecord_detail where fentryid = 481 order by 1"));
        // Entry 441 moves its 8 from the first sub-element row to a row for sub-element
        // 7000000002, leaving 0 on detail 4411.
        assertEquals(Collections.singletonList("0,8"), rows("select d1.factualcost a, d2.factualcost b from t_cal_costrecord_detail d1"
                + " join t_cal_costrecord_detail d2 on d2.fentryid = d1.fentryid and d2.fcostsubelementid = 7000000002 where d1.fdetailid = 4411"));
        // Clears the thread switch so the new-balance run below is not also threaded.
        DB.execute(DBRoute.of("cal"), "delete from t_cal_dbparam");

        DB.execute(DBRoute.of("cal"), "insert into t_cal_dbparam (fkey, fvalue) values ('new_balance', 'true')");
        call("updateCostByCostSubElement", Collections.singletonList(costParam(5000000011L, 7000000001L, null, new BigDecimal("20"))));
        // With new_balance on, the cost goes to t_cal_bal instead: March carries 11 units at 70,
        // the 50 brought from February plus the 20 of this update.
        assertEquals(Arrays.asList("202402,202403,5,50,50", "202403,999999,11,70,20"),
                rows("select fperiod, fendperiod, fbaseqty_bal, factualcost_bal, factualcost from t_cal_bal"
                        + " where fmaterialid = 900 order by 1"));
        assertEquals(Collections.singletonList("0"), rows("select count(*) from t_cal_balance"));
    }

    @Test
    void updateCostBySubElementRefusals() throws ParseException {
        // An empty request list returns null rather than an empty map.
        assertNull(call("updateCostByCostSubElement", new ArrayList<>()));
        Map<String, Object> fifo = costParam(5000000051L, 7000000001L, null, BigDecimal.ONE);
        Map<String, Object> past = costParam(5000000031L, 7000000001L, null, BigDecimal.ONE);
        // A start date is read per request, and a record before it counts as a past bill.
        past.put("startdate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-01"));
        Map<?, ?> result = (Map<?, ?>) call("updateCostByCostSubElement", Arrays.asList(fifo, past));
        assertEquals("“单据（编号：IN-005）第1行分录”的计价方法为实时移动或先进先出不允许更新。", result.get(5000000051L));
        assertEquals("“IN-003”为往期单据不允许更新。", result.get(5000000031L));
        // When every request is refused no custom event is raised.
        assertEquals(Collections.singletonList("0"), rows("select count(*) from t_cal_customevent"));

        // A sub-element marked as not synced fails the whole call with an exception rather than a
        // per-entry message.
        DB.execute(DBRoute.of("cal"), "update t_cad_subelement set fsyncflag = '0' where fid = 7000000002");
        KDBizException e = assertThrows(KDBizException.class, () -> call("updateCostByCostSubElement",
                Collections.singletonList(costParam(5000000011L, 7000000002L, null, BigDecimal.ONE))));
        assertEquals("存在未同步存货核算的成本子要素，请检查成本子要素基础数据。", e.getMessage());
    }

    @Test
    void getRecordCostReadsAuditedRootRecordsAndMarksUncalculatedOnes() {
        // costaccountids may be a single id; only the two given business entries are looked up.
        List<?> result = (List<?>) call("getRecordCost", map("bizbillentryids", ids(5000000014L, 5000000051L),
                "costaccountids", ACCOUNT));
        assertEquals(2, result.size());
        Map<Long, Map<?, ?>> byEntry = new HashMap<>();
        for (Object item : result) {
            byEntry.put((Long) ((Map<?, ?>) item).get("bizbillentryid"), (Map<?, ?>) item);
        }
        assertEquals(44L, byEntry.get(5000000014L).get("recordId"));
        // Compared with compareTo so that the scale of the returned decimal does not matter.
        assertEquals(0, new BigDecimal("56").compareTo((BigDecimal) byEntry.get(5000000014L).get("actualcost")));
        assertNull(byEntry.get(5000000014L).get("errorreason"));
        // An entry whose record has not been through outbound costing comes back with an error
        // reason instead of a cost.
        assertEquals("核算成本记录未参与出库核算。", byEntry.get(5000000051L).get("errorreason"));
        // An empty id set returns null.
        assertNull(call("getRecordCost", Collections.singletonMap("bizbillentryids", new HashSet<>())));
    }

    @Test
    void updateRecordCostMapsBillAmountsConvertsCurrencyAndRefuses() {
        // The amounts are given by bill field name, and the rules for im_purinbill map curamount
        // onto the material cost.
        Object result = call("updateRecordCost", "im_purinbill", Arrays.asList(
                new HashMap<>(Map.of("bizbillid", 5000000001L, "bizbillentryid", 5000000011L, "curamount", "100")),
                new HashMap<>(Map.of("bizbillid", 5000000001L, "bizbillentryid", 5000000014L, "curamount", "40"))));
        // An empty map means every entry was accepted.
        assertEquals(Collections.emptyMap(), result);
        // 100 USD at 7.1 is 710 CNY; record 44 keeps its fee 6
        assertEquals(Arrays.asList("411,710,177.5,710,6", "441,40,20,46,6"),
                rows("select fentryid, fmaterialcost, funitmaterialcost, factualcost, fcostpricesource"
                        + " from t_cal_calcostrecordentry where fentryid in (411, 441) order by 1"));
        assertEquals(Arrays.asList("4111,710", "4411,40"),
                rows("select fdetailid, factualcost from t_cal_costrecord_detail where fdetailid in (4111, 4411) order by 1"));

        // Problems with the request as a whole are reported under key -1: first a blank business
        // object, then one with no field mapping.
        assertEquals(Collections.singletonMap(-1L, "业务对象不允许为空。"), call("updateRecordCost", "", new ArrayList<>()));
        assertEquals(Collections.singletonMap(-1L, "业务单据没有配置映射关系。"), call("updateRecordCost", "im_saloutbill",
                Collections.singletonList(Map.of("bizbillid", 1L, "bizbillentryid", 2L))));
        // One refused entry stops the batch, so entry 411 keeps 710 instead of taking the 1 sent
        // with it.
        Map<?, ?> refused = (Map<?, ?>) call("updateRecordCost", "im_purinbill", Arrays.asList(
                new HashMap<>(Map.of("bizbillid", 5000000002L, "bizbillentryid", 5000000021L, "curamount", "30")),
                new HashMap<>(Map.of("bizbillid", 5000000001L, "bizbillentryid", 5000000011L, "curamount", "1"))));
        assertEquals(Collections.singletonMap(5000000021L, "“单据（单据编号：IN-002）”已生成凭证不允许更新。"), refused);
        assertEquals(Collections.singletonList("710"), rows("select fmaterialcost from t_cal_calcostrecordentry where fentryid = 411"));
    }

    @Test
    void repricingCheckGivesACodePerEntry() {
        // A LinkedHashMap keeps the business objects in the order given; each carries bill ids
        // and, where needed, entry ids.
        Map<String, Map<String, Set<Long>>> checkData = new LinkedHashMap<>();
        checkData.put("im_purinbill", Map.of("billid", ids(5000000001L, 5000000002L, 5000000003L,
                5000000005L, 5000000007L), "entryids", ids(5000000011L, 5000000021L, 5000000031L,
                5000000051L, 5000000071L)));
        checkData.put("im_otherinbill", Map.of("billid", Collections.singleton(9L)));
        // The check answers with a JSON string whose code is 200 when the request itself is valid,
        // even if every bill fails.
        JSONObject response = JSON.parseObject((String) call("checkCostRecordUpdateValidate", checkData));
        assertEquals(200, response.getIntValue("code"));
        Map<String, String> codes = new HashMap<>();
        JSONArray results = response.getJSONObject("data").getJSONArray("checkResults");
        for (int i = 0; i < results.size(); i++) {
            JSONObject item = results.getJSONObject(i);
            // Keyed by status and error code (a success has a null code), with the bill and entry
            // id lists joined as the value.
            codes.put(item.getString("status") + "_" + item.getString("errorCode"), item.getString("billIds") + item.getString("entryIds"));
        }
        Map<String, String> expected = new HashMap<>();
        expected.put("SUCCESS_null", "[5000000001][5000000011]");
        expected.put("FAILED_E105", "[5000000002][]");
        expected.put("FAILED_E106", "[5000000003][]");
        expected.put("FAILED_E104", "[5000000005][5000000051]");
        expected.put("FAILED_E109", "[5000000007][5000000071]");
        // A business object without rules fails with E102 for its bill and no entries.
        expected.put("FAILED_E102", "[9][]");
        assertEquals(expected, codes);
        // fieldMappings lists, per business object, the bill fields the update can take.
        assertEquals("[\"curamount\"]", response.getJSONObject("data").getJSONObject("fieldMappings").getString("im_purinbill"));
        // E106 names the current period's start, not the start of the record's own period
        assertTrue(response.toString().contains("记账日期“2024-02-10”小于当前会计期间开始日期“2024-03-01”"), response.toString());
        // An empty request gets code 400.
        assertEquals(400, JSON.parseObject((String) call("checkCostRecordUpdateValidate", new HashMap<>())).getIntValue("code"));
    }

    /**
     * Builds the step parameter: log id 88 ends up in the callback's business info, and the
     * timestamp is what marks a repeated batch as stale.
     */
    private static CommonParam stepParam(long timestamp, Map<String, List<Map<String, Object>>> executeData) {
        CommonParam param = new CommonParam();
        param.put("logId", 88L);
        param.put("timestamp", timestamp);
        param.put("executeData", executeData);
        return param;
    }

    /**
     * entryAmounts comes from alternating pairs of business entry id and amount map.
     */
    private static Map<String, Object> bill(long billId, Object... entryAmounts) {
        return map("billId", billId, "entryAmounts", map(entryAmounts));
    }

    @Test
    void repricingStepWritesSettlementCostsReversesBalancesAndRegistersTheCallback() throws Exception {
        // Three bills: 5000000001 is priced, 5000000002 has a voucher and 5000000003 is a past
        // bill, so they should end as SUCCESS, E105 and E106.
        Map<String, List<Map<String, Object>>> executeData = Collections.singletonMap("im_purinbill", Arrays.asList(
                bill(5000000001L, 5000000011L, Map.of("currency", 6L, "curamount", new BigDecimal("100"))),
                bill(5000000002L, 5000000021L, Map.of("currency", 1L, "curamount", new BigDecimal("30"))),
                bill(5000000003L, 5000000031L, Map.of("currency", 1L, "curamount", BigDecimal.ONE))));
        // The step is run directly, not through the service.
        new IsmCostRecordUpdateECService().execute(stepParam(1710000000000L, executeData), null);
        // Entry 411's 4 units give a unit material cost of 100/4 = 25, and the detail row follows.
        assertEquals(Collections.singletonList("411,100,25,100"),
                rows("select fentryid, fmaterialcost, funitmaterialcost, factualcost from t_cal_calcostrecordentry where fentryid = 411"));
        assertEquals(Collections.singletonList("100,25"), rows("select factualcost, funitactualcost from t_cal_costrecord_detail where fdetailid = 4111"));
        // The open March balance of material 900 now carries 150 for its 11 units.
        assertEquals(Collections.singletonList("202403,11,150"), rows("select b.fperiod, b.fperiodendqty, d.fsub_periodendactualcost"
                + " from t_cal_balance b join t_cal_balance_detail d on d.fid = b.fid where b.fmaterialid = 900 and b.fendperiod = 999999"));
        // Exactly one callback is registered for the batch; its columns come back comma-joined,
        // with the JSON parameter last.
        List<String> registered = rows("select fname, fservice, fbusinesstype, fbusinessinfo, fasync, fparam from t_kdtx_ecregister");
        assertEquals(1, registered.size());
        assertTrue(registered.get(0).startsWith("ism_settlepriceconfirm,SettlePriceConfirmECService,SettlePriceConfirmECCaller,ism_tasklog#88,1,"));
        // The payload is parsed from the first ",{", the start of the JSON parameter.
        JSONArray results = JSON.parseObject(registered.get(0).substring(registered.get(0).indexOf(",{") + 1))
                .getJSONObject("callbackData").getJSONArray("executeResults");
        Map<String, String> codes = new HashMap<>();
        for (int i = 0; i < results.size(); i++) {
            codes.put(results.getJSONObject(i).getString("status") + "_" + results.getJSONObject(i).getString("errorCode"),
                    results.getJSONObject(i).getString("entryIds"));
        }
        // E106 rejects the whole bill, so its entry list is empty.
        assertEquals(Map.of("SUCCESS_null", "[5000000011]", "FAILED_E105", "[5000000021]", "FAILED_E106", "[]"), codes);
        assertTrue(registered.get(0).contains("记账日期“2024-02-10”小于当前会计期间开始日期“2024-03-01”"), registered.get(0));

        // the same timestamp again is stale; an unsupported object, an empty amount map and a missing rate fail
        // record 49: one entry has no currency, so the record is not saved and its other entry is no success
        DB.execute(DBRoute.of("cal"), "insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid,"
                + " fperiodid, fbookdate, fisvoucher, fissplit, flocalcurrencyid, fbizbillid, fbizentityobjectid) values"
                + " (49, 'IN-009', 'C', 3000000001, 100, 202403, '2024-03-10', '0', '0', 1, 5000000009, 'im_purinbill')");
        DB.execute(DBRoute.of("cal"), "insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty,"
                + " fbizbillentryid, faccounttype) values (491, 49, 1, 900, 1, 5000000091, 'A'), (492, 49, 2, 900, 1, 5000000092, 'A')");
        // The second batch reuses the first timestamp for 5000000001 and adds an empty amount map,
        // record 49 and an unsupported business object.
        Map<String, List<Map<String, Object>>> again = new HashMap<>();
        again.put("im_purinbill", Arrays.asList(bill(5000000001L, 5000000011L, Map.of("currency", 6L, "curamount", BigDecimal.ONE)),
                bill(5000000003L, 5000000031L, new HashMap<>()), bill(5000000009L, 5000000091L,
                        Map.of("curamount", BigDecimal.ONE), 5000000092L, Map.of("currency", 1L, "curamount", BigDecimal.ONE))));
        again.put("im_otherinbill", Collections.singletonList(bill(9L, 99L, Map.of("currency", 1L))));
        // Called through the service with log id 7, so its callback is found under ism_tasklog#7
        // and not mixed with the step above.
        call("updateCostRecordCostByIsm", 7L, 1710000000000L, again);
        String payload = rows("select fparam from t_kdtx_ecregister where fbusinessinfo = 'ism_tasklog#7'").get(0);
        // E102 is the same code given to the object without rules in the check test above.
        assertTrue(payload.contains("\"errorCode\":\"E304\"") && payload.contains("\"errorCode\":\"E301\"")
                && payload.contains("\"errorCode\":\"E102\""), payload);
        // Record 49 fails with E204 and no SUCCESS result is reported for its bill.
        assertTrue(payload.contains("\"errorCode\":\"E204\"") && !payload.contains("\"SUCCESS\",\"billIds\":[5000000009]"), payload);
        // The stale run leaves entry 411 at the 100 from the first batch.
        assertEquals(Collections.singletonList("100"), rows("select fmaterialcost from t_cal_calcostrecordentry where fentryid = 411"));
        // A null timestamp is rejected with code 400.
        assertEquals(400, JSON.parseObject((String) call("updateCostRecordCostByIsm", 7L, null, again)).getIntValue("code"));
    }
    @Test
    void repricingToZeroCostKeepsTheQuantityInTheNewBalance() throws Exception {
        // The new balance model is switched on before the step runs.
        DB.execute(DBRoute.of("cal"), "insert into t_cal_dbparam (fkey, fvalue) values ('new_balance', 'true')");
        DB.execute(DBRoute.of("cal"), "insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid,"
                + " fperiodid, fbookdate, fisvoucher, fissplit, flocalcurrencyid, fcalbilltype, fbizbillid, fbizentityobjectid) values"
                + " (49, 'IN-009', 'C', 3000000001, 100, 202403, '2024-03-10', '0', '0', 1, 'IN', 5000000009, 'im_purinbill')");
        // Material 903 has 3 units at actual cost 0, so the repricing below leaves the cost at
        // zero.
        DB.execute(DBRoute.of("cal"), "insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty,"
                + " fbizbillentryid, faccounttype, factualcost) values (491, 49, 1, 903, 3, 5000000091, 'A', 0)");
        new IsmCostRecordUpdateECService().execute(stepParam(1710000000000L, Collections.singletonMap("im_purinbill",
                Collections.singletonList(bill(5000000009L, 5000000091L, Map.of("currency", 1L, "curamount", BigDecimal.ZERO))))), null);
        // Even at zero cost, a t_cal_bal row is written that keeps the 3 units, on sub-element
        // 7000000001.
        assertEquals(Collections.singletonList("202403,999999,3,0,7000000001"), rows("select fperiod, fendperiod, fbaseqty_bal,"
                + " factualcost_bal, fcostsubelementid from t_cal_bal where fmaterialid = 903"));
    }

    @Test
    void repricingLeavesTheDetailRowsOfARecordThatFailsPartWay() throws Exception {
        // record 49: entry 5000000092 (detail 4921) is priced, then 5000000091 without a currency fails the record
        DB.execute(DBRoute.of("cal"), "insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid,"
                + " fperiodid, fbookdate, fisvoucher, fissplit, flocalcurrencyid, fbizbillid, fbizentityobjectid) values"
                + " (49, 'IN-009', 'C', 3000000001, 100, 202403, '2024-03-10', '0', '0', 1, 5000000009, 'im_purinbill')");
        DB.execute(DBRoute.of("cal"), "insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty,"
                + " fbizbillentryid, faccounttype) values (491, 49, 1, 900, 1, 5000000091, 'A'), (492, 49, 2, 900, 1, 5000000092, 'A')");
        DB.execute(DBRoute.of("cal"), "insert into t_cal_costrecord_detail (fdetailid, fentryid, fcostelementid,"
                + " fcostsubelementid, fmaterialid, fbaseqty, factualcost) values (4921, 492, 81, 7000000001, 900, 1, 0)");
        // Record 49 fails on its entry without a currency, while bill 5000000001 in the same batch
        // is priced.
        new IsmCostRecordUpdateECService().execute(stepParam(1710000000000L, Collections.singletonMap("im_purinbill", Arrays.asList(
                bill(5000000001L, 5000000011L, Map.of("currency", 6L, "curamount", new BigDecimal("100"))),
                bill(5000000009L, 5000000091L, Map.of("curamount", BigDecimal.ONE),
                        5000000092L, Map.of("currency", 1L, "curamount", BigDecimal.ONE))))), null);
        // Detail 4111 of the priced bill takes 100, and detail 4921 of the failed record stays at
        // 0.
        assertEquals(Arrays.asList("4111,100", "4921,0"),
                rows("select fdetailid, factualcost from t_cal_costrecord_detail where fdetailid in (4111, 4921) order by 1"));
    }
}
