/*
 * Sums report-formula values fetched from sub-tenants for the main tenant of a cross-tenant group.
 * getSubTenantData reads the organisation numbers from the formula parameter JSON, resolves them
 * to bos_org ids and finds the tenants those orgs belong to. It continues only if cross-tenant
 * mode is enabled, the current tenant is the main one and at least one tenant was found. It then
 * posts the same formula request to each tenant and returns sumResult's JSON. Each tenant reply
 * maps parameter ids to value maps, and their "v" entries are added per id.
 */
package kd.fi.cal.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.ctsy.CtsyApiDispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.CalCtsyHelper;

/**
 * 获取合并报表集团当前租户的下的子租户报表指标， 并进行求和
 */
public class Cal4BcmRptFormulaCstyHelper {
    private static Log logger = LogFactory.getLog(Cal4BcmRptFormulaServiceImpl.class);
    private static final String apiUrl = "/v2/cal/dispatchCal";

    /**
     * 获取子租户下的组织的合计数据
     *
     * @param formulaName 公式名称
     * @param paramJson   参数
     * @return json
     */
    public String getSubTenantData(String formulaName, String paramJson) {
        // 获取参数中的组织编码
        Set<String> orgNums = getOrgNums(paramJson);
        // 组织ID
        Set<Long> orgIds = getOrgIds(orgNums);
        // 组织所在的租户
        List<CtsyTenant> ctsyTenants = new CalCtsyHelper().getCtsyTenants(orgIds);
        // The tenant lookup above runs before these checks, so it happens even when the method
        // goes on to return null.
        boolean enableCtsy = new CalCtsyHelper().isEnableCtsy();
        boolean isMainTenant = new CalCtsyHelper().isMainTenant();
        boolean hasCtsyTenant = ctsyTenants.size() > 0;
        // 是否获取子租户取值
        boolean isGetSubTenantData = enableCtsy && isMainTenant && hasCtsyTenant;
        if (!isGetSubTenantData) {
            // Null means no cross-tenant total applies. This differs from the empty string that
            // sumResult returns when there are no tenant results.
            return null;
        }
        // 各子租户的取数结果
        List<Map<String, Map<String, Object>>> resultMaps = invokeApi(formulaName, paramJson, ctsyTenants );
        // 求和
        return sumResult(resultMaps);
    }

    /**
     * 对提数结果进行合计
     * 按参数ID对 v 值相加
     * @param resultMaps
     * @return 合计后的json
     */
    private String sumResult(List<Map<String, Map<String, Object>>> resultMaps) {
        String resultJson = "";
        Map<String, Map<String, Object>> totalResultMap = new HashMap<>(16);
        for (Map<String, Map<String, Object>> resultMap : resultMaps) {
            for (Map.Entry<String, Map<String, Object>> entry : resultMap.entrySet()) {
                String paramId = entry.getKey();
                Map<String, Object> valueMap = entry.getValue();
                Object value = valueMap.get("v");
                // Each value must have a "v" entry whose string form BigDecimal can parse; numbers
                // and numeric strings both work.
                BigDecimal curValue = new BigDecimal(value.toString());
                Map<String, Object> totalValueMap = totalResultMap.get(paramId);
                // 第一次添加
                if (totalValueMap == null) {
                    totalValueMap = new HashMap<>(16);
                    totalResultMap.put(paramId, totalValueMap);
                    // Worked example: replies {"p1":{"v":"10"}} and {"p1":{"v":2.5}} produce
                    // {"p1":{"v":12.5,"type":1}}. The type is set only when the id is first seen.
                    totalValueMap.put("v", curValue);
                    totalValueMap.put("type", 1);
                } else {
                    Object totalValueObj = totalValueMap.get("v");
                    BigDecimal totalValue = new BigDecimal(totalValueObj.toString());
                    // 求和
                    totalValue = totalValue.add(curValue);
                    totalValueMap.put("v", totalValue);
                }
            }
            // The JSON is rebuilt after each tenant's map, so the last serialization holds the
            // full total. With no results the method returns "".
            resultJson = SerializationUtils.toJsonString(totalResultMap);
        }
        return resultJson;
    }

    /**
     * 调用子租户获取数据
     *
     * @param formulaName
     * @param paramJson
     * @param ctsyTenants 子租户
     * @return
     */
    private List<Map<String, Map<String, Object>>> invokeApi(String formulaName, String paramJson, List<CtsyTenant> ctsyTenants) {
        // The same body goes to every tenant; only the tenant id and account id change per call.
        Map<String, Object> body = new HashMap<>(2);
        body.put("formulaName", formulaName);
        body.put("formula", paramJson);
        List<Map<String, Map<String, Object>>> resultMaps = new ArrayList<>(16);
        for (CtsyTenant ctsyTenant : ctsyTenants ) {
            String apiResult = "";
            try {
                String tenantId = ctsyTenant.getTenantId();
                String accountIdStr = String.valueOf(ctsyTenant.getAccountId());
                logger.info("核算跨租户公式取数开始,body==>{},tenantId==>{},acctId==>{}", body, tenantId, accountIdStr);
                // 调用接口
                String bodyJson = SerializationUtils.toJsonString(body);
                // 请求结果
                apiResult = CtsyApiDispatchServiceHelper.post(ctsyTenant.getTenantId(), accountIdStr, apiUrl, bodyJson);
                logger.info("核算跨租户公式取数结束,postResult==>{}", apiResult);
            } catch (Throwable e) {
                logger.error(e);
                // A transport error from any tenant ends the whole call; results already collected
                // are discarded.
                throw e;
            }
            OpenApiResult openApiResult = SerializationUtils.fromJsonString(apiResult, OpenApiResult.class);
            if (!openApiResult.isStatus()) {
                logger.info("核算跨租户公式取数,调用API接口失败：ErrorCode ==>{},,Message==>{} ", openApiResult.getErrorCode(), openApiResult.getMessage());
                // A tenant that reports failure also aborts the total, and its message becomes the
                // KDBizException text.
                throw new KDBizException(openApiResult.getMessage());
            }
            // The data field must be a JSON string, not an object, because of the cast to String.
            Map<String, Map<String, Object>> resultMap = SerializationUtils.fromJsonString((String) openApiResult.getData(), Map.class);
            resultMaps.add(resultMap);
        }
        return resultMaps;
    }

    /**
     * 根据组织编码获取组织ID
     *
     * @param orgNums 组织编码
     * @return 组织ID
     */
    private Set<Long> getOrgIds(Set<String> orgNums) {
        QFilter numberF = new QFilter("number", "in", orgNums);
        // Organisation numbers that match no bos_org row are silently dropped, so the set may be
        // smaller than orgNums.
        try (DataSet orgDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org", "id", numberF.toArray(), null)) {
            Set<Long> orgIds = new HashSet<>(16);
            for (Row row : orgDs) {
                orgIds.add(row.getLong("id"));
            }
            return orgIds;
        }
    }

    /**
     * 获取参数中的组织编码集合
     *
     * @param paramJson
     * @return
     */
    private Set<String> getOrgNums(String paramJson) {
        Map<String, Object> paramMap = SerializationUtils.fromJsonString(paramJson, Map.class);
        Map<String, Object> commParam = (Map<String, Object>) paramMap.get("commParam");
        Map<String, List<Object>> paramListMap = (Map<String, List<Object>>) paramMap.get("param");
        String commonOrgNum = (String) commParam.get("org");
        commonOrgNum = StringUtils.isEmpty(commonOrgNum) ? "" : commonOrgNum;
        Set<String> orgNums = new HashSet<>(16);
        for (List<Object> paramValues : paramListMap.values()) {
            // Parameter values are matched to these names by position. For example, names
            // ["calorg.number","material.number"] with values ["A01,A02","M1"] give the org
            // "A01,A02". Each value list must not be longer than the name list.
            List<String> paramNameList = (List<String>) commParam.get("formulaParamNames");
            String calOrgNum = "";
            // 组织编码在参数顺序中的位置
            for (int i = 0; i < paramValues.size(); i++) {
                String value = paramValues.get(i).toString();
                String number = paramNameList.get(i);
                if ("calorg.number".equals(number)) {
                    calOrgNum = value;
                    // Only the first "calorg.number" position is used.
                    break;
                }
            }
            // 参数中没有传组织，则取公共参数中的组织
            if (StringUtils.isEmpty(calOrgNum)) {
                calOrgNum = commonOrgNum;
            }
            if (StringUtils.isNotEmpty(calOrgNum)) {
                // A comma-separated org field adds several numbers; in the example above,
                // "A01,A02" adds A01 and A02.
                orgNums.addAll(Arrays.asList(calOrgNum.split(",")));
            }
        }
        return orgNums;
    }
}
