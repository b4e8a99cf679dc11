/*
 * Evaluates the two consolidated-report formulas for a batch of parameter sets in one JSON call.
 * getResultJson parses the JSON and builds a name-to-value map for each parameter set, filling
 * blanks from commParam through getValue. It then resolves numbers to ids with getIds and getId,
 * queries period-end balances through CalNewReportQueryHelper, and sums quantity or amount over
 * every returned balance. Results are keyed by each parameter set's key.
 */
package kd.fi.cal.mservice;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.report.newreport.base.CalNewReportQueryHelper;

/**
 * 合并报表取数公式的本地计算：按参数 ID 返回 {"v": 值, "type": 1}。
 * 公式（见 resources/calformula/cal_formula_list.json）：CAL_ENDQTY 期末结存数量、CAL_ENDAMOUNT 期末结存金额，
 * 取核算组织（可多个，逗号分隔，合计）、成本账簿、物料在会计年度 fy 期间 period 的期末余额。
 * 每个参数的取值与 commParam.formulaParamNames 一一对应；没有取值的参数取 commParam 中同名的值
 * （calorg.number 取 org）。
 */
public class Cal4BcmRptFormulaCalculator {

    private static final String ENDQTY = "CAL_ENDQTY";
    private static final String ENDAMOUNT = "CAL_ENDAMOUNT";

    @SuppressWarnings("unchecked")
    public String getResultJson(String formula, String calParamsJson) {
        // Unknown formulas are rejected before any JSON is parsed or any query runs.
        if (!ENDQTY.equals(formula) && !ENDAMOUNT.equals(formula)) {
            throw new KDBizException(ResManager.loadKDString("不支持的取数公式：%s", "Cal4BcmRptFormulaCalculator_0",
                    "fi-cal-mservice", formula));
        }
        Map<String, Object> paramMap = SerializationUtils.fromJsonString(calParamsJson, Map.class);
        Map<String, Object> commParam = (Map<String, Object>) paramMap.get("commParam");
        Map<String, List<Object>> paramListMap = (Map<String, List<Object>>) paramMap.get("param");
        List<String> paramNames = (List<String>) commParam.get("formulaParamNames");
        Map<String, Map<String, Object>> resultMap = new HashMap<>(16);
        for (Map.Entry<String, List<Object>> param : paramListMap.entrySet()) {
            Map<String, String> values = new HashMap<>(8);
            for (int i = 0; i < param.getValue().size(); i++) {
                Object value = param.getValue().get(i);
                // Values pair with formulaParamNames by position, so a value list may be no longer
                // than that name list; a null value becomes an empty string and later falls back
                // to commParam.
                values.put(paramNames.get(i), value == null ? "" : value.toString());
            }
            // Builds a year-times-100-plus-period number: year Y and period 3 give Y*100+3, so
            // period 12 of year Y stays below period 1 of year Y+1.
            int periodInt = Integer.parseInt(getValue(values, commParam, "fy")) * 100
                    + Integer.parseInt(getValue(values, commParam, "period"));
            List<QFilter> scope = CalNewReportQueryHelper.getScope(null,
                    getId("cal_bd_costaccount", getValue(values, commParam, "costaccount.number")),
                    getIds("bd_material", getValue(values, commParam, "material.number")), "");
            // With no org numbers, no calorg filter is added here.
            Set<Long> orgIds = getIds("bos_org", getValue(values, commParam, "calorg.number"));
            if (orgIds != null) {
                scope.add(new QFilter("calorg", "in", orgIds));
            }
            BigDecimal total = BigDecimal.ZERO;
            for (BigDecimal[] balance : CalNewReportQueryHelper.getBalance(scope, periodInt, false).values()) {
                // Index 0 holds the quantity and index 1 the amount; summing over all returned
                // balances adds up every org and material in scope.
                total = total.add(ENDQTY.equals(formula) ? balance[0] : balance[1]);
            }
            Map<String, Object> valueMap = new HashMap<>(4);
            // stripTrailingZeros followed by toPlainString avoids exponent form: a total of
            // 1200.00 strips to 1.2E+3 and comes back as 1200 with scale 0.
            valueMap.put("v", new BigDecimal(total.stripTrailingZeros().toPlainString()));
            valueMap.put("type", 1);
            resultMap.put(param.getKey(), valueMap);
        }
        return SerializationUtils.toJsonString(resultMap);
    }

    /**
     * A missing or empty value is looked up in commParam under the same name, except
     * calorg.number, which reads org; if it is missing there too, the result is an empty string.
     */
    private static String getValue(Map<String, String> values, Map<String, Object> commParam, String name) {
        String value = values.get(name);
        if (StringUtils.isEmpty(value)) {
            Object common = commParam.get("calorg.number".equals(name) ? "org" : name);
            value = common == null ? "" : common.toString();
        }
        return value;
    }

    /**
     * The ids of the comma-separated numbers, with 0 so that numbers matching nothing select nothing; null when
     * there are no numbers (no restriction).
     */
    private static Set<Long> getIds(String entity, String numbers) {
        if (StringUtils.isEmpty(numbers)) {
            return null;
        }
        Set<Long> ids = new HashSet<>(16);
        ids.add(0L);
        QFilter filter = new QFilter("number", "in", numbers.split(","));
        try (DataSet rows = QueryServiceHelper.queryDataSet(Cal4BcmRptFormulaCalculator.class.getName(), entity, "id",
                filter.toArray(), null)) {
            for (Row row : rows) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * Because getIds always adds 0, a number matching nothing yields 0 and numbers matching
     * several rows yield the largest id; an empty number yields null.
     */
    private static Long getId(String entity, String number) {
        Set<Long> ids = getIds(entity, number);
        return ids == null ? null : ids.stream().max(Long::compare).get();
    }
}
