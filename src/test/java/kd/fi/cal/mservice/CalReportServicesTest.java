/*
 * Exercises report formulas, stock reports and reconciliation data sets through
 * DispatchServiceHelper, and each test starts from TestDb.reset of the listed tables plus
 * cal-report-data.sql. formulaValues sends one formula with the shared PARAMS and turns the JSON
 * answer into decimals per param id. The stock reports take parameter objects and answer with JSON
 * strings, which the tests compare as text or parse. reconciliation asks for the data-set cache
 * ids of org 100 in period 202611 and reads the single cached set.
 */
package kd.fi.cal.mservice;

import static kd.fi.cal.mservice.TestDb.cachedRows;
import static kd.fi.cal.mservice.TestDb.map;
import static kd.fi.cal.mservice.TestDb.ids;
import static kd.fi.cal.mservice.TestDb.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.mservice.cal.param.StockAgeReportQueryParam;
import kd.fi.mservice.cal.param.StockGatherSumQueryParam;

/**
 * Report formulas (Cal4BcmRptFormulaService), stock reports (CalNewReportQueryService) and reconciliation data
 * (CalAccount4FrmService) through the registry, on src/test/resources/cal-report-data.sql: org 100 (account 11)
 * and org 101 (account 13), periods 202610-202612, old-model balances, cost records and cost-adjust bills.
 */
class CalReportServicesTest {

    private static final DBRoute CAL = DBRoute.of("cal");
    private static final String[] TABLES = {"t_org_org", "t_bd_material", "t_cal_costaccount", "t_bd_period",
        "t_cal_balance", "t_cal_balance_detail", "t_cal_bal", "t_cal_calcostrecord", "t_cal_calcostrecordentry",
        "t_cal_costadjustbill", "t_cal_costadjustentry", "t_cal_dbparam", "t_ctsy_tenant", "t_ctsy_tenantorg",
        "t_ctsy_apilog", "t_cal_costsubelement"};
    /**
     * Each param lists its values in the order of formulaParamNames, org numbers then material: p1
     * gives ORG100, p3 both orgs with MAT501, and p4 MAT502.
     */
    private static final String PARAMS = "{\"commParam\":{\"org\":\"ORG100\",\"fy\":\"2026\",\"period\":\"11\","
            + "\"formulaParamNames\":[\"calorg.number\",\"material.number\"]},\"param\":{\"p1\":[\"ORG100\",\"\"],"
            + "\"p3\":[\"ORG100,ORG101\",\"MAT501\"],\"p4\":[\"\",\"MAT502\"]}}";

    private static Object call(String service, String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("fi", "cal", service, method, args);
    }

    private static Map<String, BigDecimal> formulaValues(String formula) {
        JSONObject result = JSON.parseObject((String) call("Cal4BcmRptFormulaService", "dispatchCal", formula, PARAMS));
        Map<String, BigDecimal> values = new HashMap<>();
        for (String paramId : result.keySet()) {
            // Every returned value is expected to be of type 1.
            assertEquals(1, result.getJSONObject(paramId).getIntValue("type"));
            // BigDecimal.equals compares scale, so a value such as 135.00 is normalised to 135
            // before the maps are compared.
            values.put(paramId, new BigDecimal(result.getJSONObject(paramId).getBigDecimal("v").stripTrailingZeros().toPlainString()));
        }
        return values;
    }

    private static Map<String, BigDecimal> values(String... paramIdsAndValues) {
        Map<String, BigDecimal> values = new HashMap<>();
        // Arguments come in id and value pairs; an odd count fails with an index out of range.
        for (int i = 0; i < paramIdsAndValues.length; i += 2) {
            values.put(paramIdsAndValues[i], new BigDecimal(paramIdsAndValues[i + 1]));
        }
        return values;
    }

    /** The rows of the single cached data set the reconciliation call answers with: "bill id,amount". */
    @SuppressWarnings("unchecked")
    private static List<String> reconciliation(String billType, Set<Long> billIds) {
        // Org and period are fixed; only the bill type and bill ids vary.
        Set<String> cacheIds = (Set<String>) call("CalAccount4FrmService", "getAccountDapDataSetCacheId",
                map("billType", billType, "org", 100L, "period", 202611L, "billIds", billIds));
        assertEquals(1, cacheIds.size());
        return cachedRows(cacheIds.iterator().next(), "billid", "amount");
    }

    @BeforeEach
    void data() {
        TestDb.reset(TABLES, "cal-report-data.sql");
    }

    @Test
    void formulasGiveClosingQuantityAndAmountPerParam() {
        // p1 = 80 + 55, the org 100 closing quantities of MAT501 and MAT502; p4 = 55; p3 = 80 plus
        // 30 from org 101.
        assertEquals(values("p1", "135", "p3", "110", "p4", "55"), formulaValues("CAL_ENDQTY"));
        // Amounts follow the same sums: 800 + 275 = 1075 and 800 + 330 = 1130.
        assertEquals(values("p1", "1075", "p3", "1130", "p4", "275"), formulaValues("CAL_ENDAMOUNT"));
    }

    @Test
    void crossTenantFormulasPostToSubTenantsOnlyFromTheMainTenant() {
        // One main tenant and two sub tenants, each sub tenant mapped to one org.
        DB.execute(CAL, "insert into t_ctsy_tenant (ftenantid, faccountid, fismain) values ('main', '1001', '1'),"
                + " ('sub1', '2001', '0'), ('sub2', '3001', '0')");
        DB.execute(CAL, "insert into t_ctsy_tenantorg (ftenantid, forgid) values ('sub1', 101), ('sub2', 100)");
        // From the main tenant every value doubles, e.g. p1 is 2 x 135 = 270, and two calls to the
        // dispatchCal URL are logged.
        assertEquals(values("p1", "270", "p3", "220", "p4", "110"), formulaValues("CAL_ENDQTY"));
        assertEquals(Collections.singletonList("2,/v2/cal/dispatchCal"), rows("select count(*), max(furl) from t_ctsy_apilog"));
        // An unsupported formula is thrown as a KDBizException, not returned.
        KDBizException failed = assertThrows(KDBizException.class, () -> formulaValues("CAL_BEGINQTY"));
        assertEquals("不支持的取数公式：CAL_BEGINQTY", failed.getMessage());
        // With no main tenant, the values drop back to the single-tenant ones.
        DB.execute(CAL, "update t_ctsy_tenant set fismain = '0'");
        assertEquals(values("p1", "135", "p3", "110", "p4", "55"), formulaValues("CAL_ENDQTY"));
    }

    @Test
    void formulaCatalogueListsTheComputedFormulas() {
        JSONObject def = JSON.parseObject((String) call("Cal4BcmRptFormulaService", "getFormulaDef"));
        JSONArray formulas = JSON.parseArray(def.getString("formula_def_list"));
        // The catalogue holds exactly the two computed formulas, in this order, under the
        // catalogue CAL_BAL.
        assertEquals(Arrays.asList("CAL_ENDQTY", "CAL_ENDAMOUNT"),
                Arrays.asList(formulas.getJSONObject(0).getString("number"), formulas.getJSONObject(1).getString("number")));
        assertEquals(2, formulas.size());
        assertEquals("CAL_BAL", JSON.parseArray(def.getString("formula_catalog_list")).getJSONObject(0).getString("number"));
    }

    @Test
    void stockGatherReportFromBalancesAndCostRecordsInBothBalanceModels() {
        StockGatherSumQueryParam param = new StockGatherSumQueryParam();
        param.setCalOrgId(100L);
        param.setCostAccountId(11L);
        param.setStartPeriodId(202611L);
        param.setEndPeriodId(202611L);
        // The report is compared as text, so key order and number format are part of what is
        // checked; 501 runs 100 + 40 - 60 = 80.
        String expected = "[{\"material\":501,\"materialnumber\":\"MAT501\",\"materialname\":\"钢板\",\"beginqty\":100,"
                + "\"beginamount\":1000,\"inqty\":40,\"inamount\":400,\"outqty\":60,\"outamount\":600,\"endqty\":80,"
                + "\"endamount\":800},{\"material\":502,\"materialnumber\":\"MAT502\",\"materialname\":\"螺栓\",\"beginqty\":50,"
                + "\"beginamount\":250,\"inqty\":5,\"inamount\":25,\"outqty\":0,\"outamount\":0,\"endqty\":55,\"endamount\":275}]";
        assertEquals(expected, call("CalNewReportQueryService", "queryStockGatherReport", param));
        // Switches to the new balance model, whose rows must give the same figures.
        DB.execute(CAL, "insert into t_cal_dbparam (fkey, fvalue) values ('new_balance', 'true')");
        // 新余额每个成本子要素一行（子要素 7 的行也带数量），数量只取默认材料子要素行（未设置默认子要素时为 0）
        DB.execute(CAL, "insert into t_cal_bal (fid, fcalorgid, fcostaccountid, fmaterialid, fperiod, fendperiod,"
                + " fcostsubelementid, fbaseqty_bal, factualcost_bal) values (1, 100, 11, 501, 202610, 202611, 0, 100, 1000),"
                + " (2, 100, 11, 501, 202611, 999999, 0, 80, 700), (5, 100, 11, 501, 202611, 999999, 7, 80, 100),"
                + " (3, 100, 11, 502, 202610, 202611, 0, 50, 250), (4, 100, 11, 502, 202611, 999999, 0, 55, 275)");
        // 501's closing amount is 700 + 100 from sub-elements 0 and 7, while its closing quantity
        // of 80 is counted once.
        assertEquals(expected, call("CalNewReportQueryService", "queryStockGatherReport", param));
    }

    @Test
    void stockAgeSplitsOnHandQuantityByNewestInbounds() {
        StockAgeReportQueryParam param = new StockAgeReportQueryParam();
        param.setCalOrgId(100L);
        param.setPeriodId(202611L);
        // Bands 30 and 60 give three buckets: 0-30, 31-60 and over 60.
        param.setAgeBands(Arrays.asList(30, 60));
        JSONArray rows = JSON.parseArray((String) call("CalNewReportQueryService", "queryStockAgeReport", param));
        // 501's 80 on hand splits into 40 in the newest band and 40 over 60.
        assertEquals(JSON.parseObject("{\"0-30\":40,\"31-60\":0,\">60\":40}"), rows.getJSONObject(0).getJSONObject("ageqty"));
        // 502's 55 splits into 5, matching the 5 received in the period, and 50 in 31-60.
        assertEquals(JSON.parseObject("{\"0-30\":5,\"31-60\":50,\">60\":0}"), rows.getJSONObject(1).getJSONObject("ageqty"));
        assertEquals(55, rows.getJSONObject(1).getIntValue("qty"));
    }

    @Test
    void reconciliationAmountsPerBillOfTheOrgAndPeriod() {
        // Of bills 401 to 404, only 401 and 402 have amounts for org 100 in this period.
        assertEquals(Arrays.asList("401,425", "402,600"),
                reconciliation("cal_costrecord_subentity", ids(401L, 402L, 403L, 404L)));
        assertEquals(Arrays.asList("601,10"), reconciliation("cal_costadjustbill", ids(601L, 602L)));
        assertEquals(Arrays.asList("7001,425"), reconciliation("im_purinbill", ids(7001L, 7003L)));
        // An empty id set still yields one cache id, whose data set has no rows.
        assertTrue(reconciliation("im_purinbill", new HashSet<>()).isEmpty());
    }

    @Test
    void reconciliationRefusesMissingKeys() {
        // An empty map is refused with a KDBizException whose message quotes the input.
        KDBizException empty = assertThrows(KDBizException.class,
                () -> call("CalAccount4FrmService", "getAccountDapDataSetCacheId", new HashMap<String, Object>()));
        assertEquals("核算对账接口传入数据为空，传入数据为：“{}”", empty.getMessage());
        Map<String, Object> noPeriod = map("billType", "cal_costrecord", "org", 100L);
        // A map without a period is refused with the wrong-data message.
        KDBizException wrong = assertThrows(KDBizException.class,
                () -> call("CalAccount4FrmService", "getAccountDapDataSetCacheId", noPeriod));
        assertTrue(wrong.getMessage().startsWith("核算对账接口传入数据有误"));
    }
}
