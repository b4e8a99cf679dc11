/*
 * Answers profit-center questions for organizations: whether profit centers or cost-accounting
 * profit centers are switched on, which default profit center is configured, and which settlement
 * constants apply to internal settlement entries. The three parameter readers first resolve the
 * accounting organization through getAccountOrgId, then read an app parameter for it from the
 * cache; the batch variants call them once per id. getSettleParamByProfitCenter validates its
 * input, bulk-loads cost-account organizations, profit-center numbers, settlement constants and
 * warehouse defaults, then resolves each entry with getParamValue and fallbacks, collecting
 * problems as text instead of throwing.
 */
package kd.fi.cal.mservice;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cal.common.helper.profitcenter.ProfitCenterCommomHelper;
import kd.fi.cal.mservice.api.ProfitCenterService;

/**
 * 利润中心服务
 */
public class ProfitCenterServiceImpl implements ProfitCenterService {
    private static final Log logger = LogFactory.getLog(ProfitCenterServiceImpl.class);
    /**
     * Application id for the parameter reads of enableProfitCenter and getDefaultProfitCenter;
     * enableCalProfitCenter uses its own literal id instead.
     */
    private final String PCA_APP_ID = "516FBN5F9X3S";

    // 是否启用利润中心
    @Override
    public boolean enableProfitCenter(long org) {
        // When no accounting organization is found this is 0, and the parameter is still read for
        // organization 0 rather than failing.
        long accountOrgId = getAccountOrgId(org);
        AppParam appParam = new AppParam(PCA_APP_ID, "10", accountOrgId, 0L);
        Object paramObj = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "profitcenter");
        logger.info("enableProfitCenter trigger,current org ==>{},accountOrg==>{},profitCenter status ==>{}",org,accountOrgId,paramObj);
        // A parameter that was never saved reads as null and counts as switched off; any other
        // stored value is cast to Boolean.
        if (paramObj == null) {
            return false;
        }
        return (Boolean) paramObj;
    }

    @Override
    public Map<Long, Boolean> batchEnableProfitCenter(List<Long> orgIds) {
        Map<Long, Boolean> resultMap = new HashMap<>(50);
        // Duplicate ids collapse into one key, and each id triggers its own organization walk and
        // cache read, so cost grows with list size.
        for (Long orgId : orgIds) {
            boolean enabled = enableProfitCenter(orgId);
            resultMap.put(orgId, enabled);
        }
        return resultMap;
    }

    @Override
    public boolean enableCalProfitCenter(long org) {
        long accountOrgId = getAccountOrgId(org);
        // Same shape as enableProfitCenter but reads the calprofitcenter key under a different
        // application id, so the two switches are independent.
        AppParam appParam = new AppParam("/KIUHEXROK3D", "10", accountOrgId, 0L);
        Object paramObj = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "calprofitcenter");
        logger.info("enableCalProfitCenter trigger,current org ==>{},accountOrg ==> {},calprofitcenter status ==>{}",org,accountOrgId,paramObj);
        if (paramObj == null) {
            return false;
        }
        return (Boolean) paramObj;
    }

    @Override
    public Map<Long, Boolean> batchEnableCalProfitCenter(List<Long> orgIds) {
        Map<Long, Boolean> resultMap = new HashMap<>(50);
        // Mirrors batchEnableProfitCenter: one lookup per id, duplicates collapse into one key.
        for (Long orgId : orgIds) {
            boolean enabled = enableCalProfitCenter(orgId);
            resultMap.put(orgId, enabled);
        }
        return resultMap;
    }

    @Override
    public Map<String, String> getDefaultProfitCenter(long org) {
        long accountOrgId = getAccountOrgId(org);
        AppParam appParam = new AppParam(PCA_APP_ID, "10", accountOrgId, 0L);
        Object paramObj = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "defprofitcenter");
        logger.info("getDefaultProfitCenter trigger,current org ==>{},accountOrg==>{},profitCenter status ==>{}",org,accountOrgId,paramObj);
        if (paramObj == null) {
            // The empty map is immutable, so callers must not write into the result when no
            // default is configured.
            return Collections.emptyMap();
        }
        // The stored value is a map with id, number and a per-language name map, of which the
        // zh_CN name is read. A missing id, number or zh_CN entry throws NullPointerException.
        LinkedHashMap<String, Object> defProCenterMap = (LinkedHashMap<String, Object>) paramObj;
        // A filled result holds exactly the keys id, number and name, all as strings, with only
        // the Chinese name copied.
        Map<String, String> returnMap = new HashMap<>(16);
        returnMap.put("id", defProCenterMap.get("id").toString());
        returnMap.put("number", defProCenterMap.get("number").toString());
        returnMap.put("name", ((LinkedHashMap<String, Object>) defProCenterMap.get("name")).get("zh_CN").toString());
        return returnMap;
    }

    /**
     * Walks up the organization structure of view 15 until it finds an organization flagged as a
     * financial accounting unit. Each query returns the current org's flag, its parent and the
     * parent's flag, so a flagged parent is returned without another query. Example: 300 has
     * parent 200, neither flagged; the loop moves to 200, whose parent 100 is flagged, and returns
     * 100. It returns 0 when an org has no structure row or the top is reached with no flagged
     * org.
     */
    private long getAccountOrgId(long org){
        while (true) {
            QFilter filter = new QFilter("org", "=",org);
            filter.and("view", "=", 15L);
            DynamicObject orgStructure = QueryServiceHelper.queryOne("bos_org_structure",
                            "org.fisaccounting curaccount,parent parentorg,parent.fisaccounting paraccount", new QFilter[]{filter});
            if (orgStructure == null) {
                return 0L;
            }
            long parentOrg = orgStructure.getLong("parentorg");
            boolean curAccount  = orgStructure.getBoolean("curaccount");
            boolean parAccount  = orgStructure.getBoolean("paraccount");
            if (curAccount){
                return org;
            }
            if (parAccount) {
                return parentOrg;
            }
            if(parentOrg == 0){
                return 0L;
            }
            // Each level costs one query; the loop ends only through one of the returns above.
            org = parentOrg;
        }
    }

    /**
     * Resolves, for each input entry, the cost-accounting org, storage org, owner, warehouse and
     * location for an internal settlement between profitcenterid and cprofitcenterid. Entries
     * lacking profitcenterid, cprofitcenterid or eid are skipped silently; the result is keyed by
     * eid, so a repeated eid keeps the last entry's values. Missing values do not throw: they stay
     * null or 0 in the result and a message is added under errormsg.
     */
    @Override
    public Map<Long, Map<String,Object>> getSettleParamByProfitCenter(List<Map<String,Object>> profitCenterParams){
        // 打印入参信息
        logger.info("getSettleParamByProfitCenter profitCenterParams ==>{}", profitCenterParams);
        Map<Long, Map<String,Object>> resultMap = new HashMap<>(16);
        // A null or empty list throws before any query runs.
        if(null == profitCenterParams || profitCenterParams.size() == 0){
            throw new KDBizException(ResManager.loadKDString("参数不允许为空。","WriteOffServiceImpl_0","fi-cal-mservice"));
        }

        Set<Long> allProfitcenterIds = new HashSet<>(16);
        // 先遍历一遍，收集必要参数
        for (Map<String,Object> profitCenterParam : profitCenterParams) {
            if (null == profitCenterParam.get("profitcenterid") || null == profitCenterParam.get("cprofitcenterid") || null == profitCenterParam.get("eid")) {
                continue;
            }
            Long profitcenterid = (Long) profitCenterParam.get("profitcenterid");
            allProfitcenterIds.add(profitcenterid);
            Long cprofitcenterid = (Long) profitCenterParam.get("cprofitcenterid");
            allProfitcenterIds.add(cprofitcenterid);
        }

        // Also thrown when every entry was skipped for missing keys.
        if(allProfitcenterIds.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("参数不允许为空。","WriteOffServiceImpl_0","fi-cal-mservice"));
        }
        // 查询利润中心的成本账簿
        Map<Long,Long> profitCenterCalorgIdMap = new HashMap<>(16);
        // 成本账簿启用库存组织的利润中心的成本账簿核算组织
        Map<Long,Long> profitCenterCalOrgIsinvenMap = new HashMap<>(16);
        getProfitCenterCalorgId(allProfitcenterIds,profitCenterCalorgIdMap,profitCenterCalOrgIsinvenMap);
        Map<Long, String> profitcenterNumberMap = new HashMap<>(16);
        QFilter filter = new QFilter("id", "in", allProfitcenterIds);
        // Numbers serve only to name the profit center in error messages; an id with no row
        // formats as null.
        try (DataSet profitCenterDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_profitcenter", "id,number", filter.toArray(), null)) {
            for(Row row : profitCenterDataSet){
                profitcenterNumberMap.put(row.getLong("id"),row.getString("number"));
            }
        }
        // 利润中心+成本中心的结算参数批量取出来，key为利润中心id_对方利润中心id
        Map<String,List<Map<String,Object>>> allSettleParamOutMap = new HashMap<>(16);
        Map<String,List<Map<String,Object>>> allSettleParamInMap = new HashMap<>(16);
        // 查询利润中心下的通用参数
        Map<Long,List<Map<String,Object>>> settleParamOutMap = new HashMap<>(16);
        Map<Long,List<Map<String,Object>>> settleParamInMap = new HashMap<>(16);
        // The helper fills the four maps in place; pair-level maps are keyed like key below,
        // profit-center-level maps by profit center id.
        ProfitCenterCommomHelper.getSettleParamMap(allProfitcenterIds,allSettleParamOutMap,settleParamOutMap,allSettleParamInMap,settleParamInMap);
        // 查询库存组织中是否启用库位
        // key为库存组织（启用库存组织），value为仓库（默认仓库）
        Map<Long, Long> storgIdWareHouseIdMap = new HashMap<>(16);
        // key为仓库，value为库位（默认库位）
        Map<Long, Long> wareHouseLocationIdMap = new HashMap<>(16);
        // 启用了库位的仓库Id
        Set<Long> wareHouseIsOpenLocation = new HashSet<>(16);
        // The helper fills the three warehouse structures in place; they are consulted only when
        // no constant gives a warehouse or location.
        ProfitCenterCommomHelper.getWareHouseLocationMap(storgIdWareHouseIdMap,wareHouseIsOpenLocation,wareHouseLocationIdMap);
        for (Map<String,Object> profitCenterParam : profitCenterParams) {
            if (null == profitCenterParam.get("profitcenterid") || null == profitCenterParam.get("cprofitcenterid") || null == profitCenterParam.get("eid")) {
                continue;
            }
            Map<String,Object> result = new HashMap<>(16);
            // Each message for this entry is appended followed by a comma; the trailing comma is
            // cut off before storing.
            StringBuilder errorSb = new StringBuilder();
            // Built from the raw values, e.g. 11 and 22 give "11_22", selecting the pair-level
            // constants that take precedence over the profit-center-level ones.
            String key = profitCenterParam.get("profitcenterid")+"_"+profitCenterParam.get("cprofitcenterid");
            Long profitcenter = Long.parseLong(String.valueOf(profitCenterParam.get("profitcenterid")));

            // 取成本账簿的核算组织
            Long calorgId = profitCenterCalorgIdMap.get(profitcenter);
            // A missing or zero cost-accounting org is reported but still put into the result as
            // is.
            if (null == calorgId || calorgId == 0) {
                String msg = String.format(ResManager.loadKDString("利润中心“%1$s”没有找到可用的成本账簿，请到“财务云>存货核算>基础配置>核算配置>成本账簿”菜单下，为该利润中心建立相应的成本账簿。",
                        "SyncBizBill4AuditServiceProcess_1", "fi-cal-common"), profitcenterNumberMap.get(profitcenter));
                errorSb.append(msg);
                errorSb.append(",");
            }
            result.put("calorg", calorgId);
            List<Map<String, Object>> allsettleParamOutMaps = allSettleParamOutMap.get(key);
            List<Map<String, Object>> settleParamOutMaps = settleParamOutMap.get(profitcenter);

            // 取库存组织
            Object storageorgunitId = getParamValue(allsettleParamOutMaps, "storageorgunit", false);
            // 利润中心+成本中心粒度没有，取利润中心粒度的
            if (null == storageorgunitId) {
                storageorgunitId = getParamValue(settleParamOutMaps, "storageorgunit", false);
            }

            // 这俩都没有，取启用库存的成本账簿的库存组织
            if (null == storageorgunitId) {

                // 存在启用了库存组织的成本账簿
                if (profitCenterCalOrgIsinvenMap.containsKey(profitcenter)) {
                    Long storageorgunit = profitCenterCalOrgIsinvenMap.get(profitcenter);
                    if (null == storageorgunit || storageorgunit == 0) {
                        // 未取到库存组织
                        String msg = String.format(ResManager.loadKDString("利润中心“%1$s”内部结算虚单取不到库存组织，请在”内部结算常量配置“界面设置常量。",
                                "CrossProfitCenterRecordCostHandle_1", "fi-cal-business"), profitcenterNumberMap.get(profitcenter));
                        errorSb.append(msg);
                        errorSb.append(",");
                    }
                    storageorgunitId = storageorgunit;
                } else {
                    // 没有启用库存的成本账簿，提示取不到库存组织
                    String msg = String.format(ResManager.loadKDString("利润中心“%1$s”内部结算虚单取不到库存组织，请在”内部结算常量配置“界面设置常量。",
                            "CrossProfitCenterRecordCostHandle_1", "fi-cal-business"), profitcenterNumberMap.get(profitcenter));
                    errorSb.append(msg);
                    errorSb.append(",");
                }

            }
            result.put("storageorgunit", storageorgunitId);

            // 取货主
            Object ownerId = getParamValue(allsettleParamOutMaps, "owner", true);
            if (null == ownerId) {
                ownerId = getParamValue(settleParamOutMaps, "owner", true);
            }
            // Owner has no fallback beyond the two constant levels.
            if (null == ownerId) {
                // 货主取不到，提示
                String msg = String.format(ResManager.loadKDString("利润中心“%1$s”内部结算虚单取不到货主，请在”内部结算常量配置“界面设置常量。",
                        "CrossProfitCenterRecordCostHandle_4", "fi-cal-business"), profitcenterNumberMap.get(profitcenter));
                errorSb.append(msg);
                errorSb.append(",");
            }
            result.put("owner", ownerId);

            // 取仓库
            Object warehouseId = getParamValue(allsettleParamOutMaps, "warehouse", true);
            if (null == warehouseId) {
                warehouseId = getParamValue(settleParamOutMaps, "warehouse", true);
            }
            if (null == warehouseId) {
                // Falls back to the default warehouse of the resolved storage org; a zero
                // warehouse counts as missing and is reported.
                if(storageorgunitId != null && storgIdWareHouseIdMap.get(Long.parseLong(String.valueOf(storageorgunitId))) != null)
                    warehouseId = storgIdWareHouseIdMap.get(storageorgunitId);
                if (null == warehouseId || warehouseId.equals(0L)) {
                    // 仓库取不到，取的库存组织没有默认仓库
                    String msg = String.format(ResManager.loadKDString("利润中心“%1$s”内部结算虚单取不到仓库，请在”内部结算常量配置“界面设置常量。",
                            "CrossProfitCenterRecordCostHandle_2", "fi-cal-business"), profitcenterNumberMap.get(profitcenter));
                    errorSb.append(msg);
                    errorSb.append(",");
                }
            }
            result.put("warehouse", warehouseId);

            // 取库位
            Object locationId = getParamValue(allsettleParamOutMaps, "location", true);
            if (null == locationId) {
                locationId = getParamValue(settleParamOutMaps, "location", true);
            }
            if (null == locationId) {
                // 启用了库位的仓库
                if (warehouseId != null && wareHouseIsOpenLocation.contains(Long.parseLong(String.valueOf(warehouseId)))) {
                    locationId = wareHouseLocationIdMap.get(Long.parseLong(String.valueOf(warehouseId)));
                    if (null == locationId || locationId.equals(0L)) {
                        String msg = String.format(ResManager.loadKDString("利润中心“%1$s”内部结算虚单取不到仓位，请在”内部结算常量配置“界面设置常量。",
                                "CrossProfitCenterRecordCostHandle_3", "fi-cal-business"), profitcenterNumberMap.get(profitcenter));
                        errorSb.append(msg);
                        errorSb.append(",");
                    }
                }
            }
            result.put("location", locationId);

            if (errorSb.length() > 0) {
                // Example: "A,B," becomes "A,B"; entries without problems get no errormsg key at
                // all.
                String errorMsg = errorSb.substring(0, errorSb.length() - 1);
                result.put("errormsg", errorMsg);
            }

            // eid is parsed through its string form, so any numeric type or numeric string works
            // as the key source.
            resultMap.put(Long.parseLong(String.valueOf(profitCenterParam.get("eid"))), result);
        }
        return resultMap;
    }

    /**
     * Returns the constants value of the first row whose targetfieldkey equals the field name,
     * prefixed with entry. for entry fields, and whose constants is not null; matching rows with
     * null constants are passed over. Example: for owner with isEntryField true, only rows keyed
     * entry.owner count. Null or empty input yields null.
     */
    private Object getParamValue(List<Map<String, Object>> settleParamMaps, String fieldName, boolean isEntryField) {
        Object resultId = null;
        if (settleParamMaps == null || settleParamMaps.isEmpty()) {
            return resultId;
        }
        String newFieldName = fieldName;
        if (isEntryField) {
            newFieldName = "entry."+fieldName;
        }
        for (Map<String, Object> settleParamMap : settleParamMaps) {
            Object targetfieldkey = settleParamMap.get("targetfieldkey");
            if (!newFieldName.equals(targetfieldkey)) {
                continue;
            }
            Object constantsId = settleParamMap.get("constants");
            if (constantsId != null) {
                resultId = constantsId;
                break;
            }
        }
        return resultId;
    }

    /**
     * 查询利润中心对应成本账簿的核算组织，以及启用库存的核算组织
     */
    private void getProfitCenterCalorgId(Set<Long> allProfitcenterIds,Map<Long,Long> profitCenterCalorgIdMap,Map<Long,Long> profitCenterCalOrgIsinvenMap){
        // 查询现在使用的这个利润中心的成本账簿
        QFilter commonFilter = new QFilter("status", "=", "C"); // 状态-已审核
        commonFilter.and("enable", "=", "1"); // 启用
        // With an empty id set the filter becomes 1 = 1 and all audited enabled cost accounts are
        // read; the only caller here never passes an empty set.
        QFilter profitcenterfilter = QFilter.of("1 = 1");
        if(!allProfitcenterIds.isEmpty())
            profitcenterfilter = new QFilter("profitcenterentry.profitcenter", "in", allProfitcenterIds);
        commonFilter = commonFilter.and(profitcenterfilter);
        try (DataSet costaccountDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount",
                "id,accountcosttype,calorg,calorg.fisinventory as fisinventory,profitcenterentry.profitcenter as profitcenter",
                commonFilter.toArray(), null)) {
            // One row arrives per profit-center entry of a cost account. Only accounts whose
            // accountcosttype is C set the cost-accounting org, and a later row for the same
            // profit center overwrites an earlier one, so with several matching accounts the query
            // order decides.
            for(Row account : costaccountDataSet){
                Long profitcenter = account.getLong("profitcenter");
                if(profitcenter != null && profitcenter != 0L){
                    String accountCosttype = account.getString("accountcosttype");
                    if("C".equals(accountCosttype))
                        profitCenterCalorgIdMap.put(profitcenter,account.getLong("calorg"));
                }
                // Filled independently of the cost type, so a profit center may get an inventory
                // org here while profitCenterCalorgIdMap has none; the same last-row-wins rule
                // applies.
                Boolean isinventory = account.getBoolean("fisinventory");
                if (isinventory != null && isinventory) {
                    profitCenterCalOrgIsinvenMap.put(profitcenter,account.getLong("calorg"));
                }
            }
        }
    }
}
