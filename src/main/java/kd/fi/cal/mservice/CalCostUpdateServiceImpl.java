/*
 * Serves cost-update requests for a cost type. It can pause or resume business-bill sync per
 * accounting org, read current on-hand quantities from the balance table, run a cost update and
 * then re-read those quantities, and check material dimension columns. Quantity reads run
 * getMaterialQty, then getBalanceDataSet, then setBalanceQfilterParam, which narrows one base
 * filter that each effective cost-type org's query then extends. The sync and quantity paths both
 * load the cost-type-org rows that are enabled and effective right now. Both branch on the org's
 * multi-factory flag and report through a map whose "result" is "1" or "0", with a "msg".
 */
package kd.fi.cal.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.balance.BalanceDimFieldParser;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.StopSyncSettingModifyHelper;
import kd.fi.cal.common.helper.WriteLogHelper;
import kd.fi.cal.mservice.api.CalCostUpdateService;

/**
 * 成本更新拉取服务实现类
 *
 */
public class CalCostUpdateServiceImpl implements CalCostUpdateService {
    private final static Log logger = LogFactory.getLog(CalCostUpdateServiceImpl.class);

    /**
     * 是否使用新余额表模型
     */
    private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

    /**
     * 停止同步业务单据/启动同步业务单据
     *
     * @param costTypeId 成本账簿id
     * @param matids     物料
     */
    @Override
    public Map<String, String> stopSyncBizBill(Long costTypeId, Set<Long> matids) {
        logger.info("----------成本传入参数：停止服务" + costTypeId + "\n" + matids);
        // Shares one routine with startSyncBizBill; only the isStop flag differs.
        return this.modifyStopSyncBizBill(costTypeId, matids, true);
    }

    /**
     * Loads the cost-type-org rows effective at this instant and changes the stop-sync setting for
     * each org with the given materials. A failure on one row does not stop the loop.
     */
    private Map<String, String> modifyStopSyncBizBill(Long costTypeId, Set<Long> matids, boolean isStop) {
        // One timestamp drives the validity filter, every setting change and the returned "time"
        // (epoch milliseconds as a string), so all three agree.
        Date nowTime = TimeServiceHelper.now();
        QFilter costtypeorgFilter = new QFilter("costtype", "=", costTypeId);
        costtypeorgFilter.and("bizstatus", "=", "1");
        costtypeorgFilter.and("effectdate", "<=", nowTime);
        costtypeorgFilter.and("invaliddate", ">", nowTime);
        DynamicObject[] infos = BusinessDataServiceHelper.load("cal_bd_costtypeorg",
                "calorg,costaccount,storageorgunit", costtypeorgFilter.toArray());

        String result = "1";
        String msg = "";
        for (final DynamicObject info : infos) {
            Set<Long> calorgIdSet = new HashSet<>();
            DynamicObject calorg = info.getDynamicObject("calorg");
            Long calorgid = calorg.getLong("id");
            calorgIdSet.add(calorgid);
            boolean multifactoryaccountFlag = ParamsHelper.getMultifactoryaccountByCalOrg(calorgid);
            // Without multi-factory accounting the setting is kept per accounting org, so the
            // storage org argument is null.
            if (!multifactoryaccountFlag) {
                try {
                    if (!calorgIdSet.isEmpty()) {
                        StopSyncSettingModifyHelper stopSetting = new StopSyncSettingModifyHelper();
                        stopSetting.modifySetting(calorgIdSet, null, "D", null, matids, isStop, nowTime);
                    }
                } catch (Exception e) {
                    // Later rows still run. result stays "0", and each later failure overwrites
                    // msg, so only the last message is returned.
                    result = "0";
                    msg = e.getMessage();
                }

            } else {
                DynamicObject storageorg = info.getDynamicObject("storageorgunit");
                // A multi-factory row without a storage org changes nothing and reports no error.
                if (storageorg != null) {
                    try {
                        if (!calorgIdSet.isEmpty()) {
                            Long storageorgid = storageorg.getLong("id");
                            StopSyncSettingModifyHelper stopSetting = new StopSyncSettingModifyHelper();
                            stopSetting.modifySetting(calorgIdSet, storageorgid, "D", null, matids, isStop, nowTime);

                        }
                    } catch (Exception e) {
                        result = "0";
                        msg = e.getMessage();
                    }
                }
            }
        }

        Map<String, String> map = new HashMap<>();
        map.put("result", result);
        map.put("msg", msg);
        Long time = nowTime.getTime();
        map.put("time", time.toString());
        logger.info("成本更新启停服务结果：" + (isStop ? "停止" : "启动") + map);
        return map;
    }

    /**
     * 获取实时的在库数量
     *
     * @param costTypeId 成本账簿id
     * @param dimensions 查询维度
     */
    @Override
    public Map<String, Object> getMaterialQty(Long costTypeId, List<Map<String, Object>> dimensions) {
        // Any exception in the query or the loop sets result "0" and leaves resultset out of the
        // answer. One example is a non-numeric dimension value failing Long.parseLong.
        boolean success = true;
        String msg = "";
        Set<Map<String, Object>> mapSet = new HashSet<>();
        // Keyed by a row's dimension values without qty. Each value is the very map placed in the
        // result, so later matching rows add their qty into it.
        Map<Map<String, Object>, Map<String, Object>> dimRows = new HashMap<>();
        try {
            DataSet balanceDataSet = this.getBalanceDataSet(costTypeId, dimensions);
            // No balance rows, an empty result set, when the cost type has no valid org.
            for (Row row : balanceDataSet == null ? Collections.<Row>emptyList() : balanceDataSet) {
                Map<String, Object> map = new HashMap<>();
                Long calorg = row.getLong("calorg");
                Long costaccount = row.getLong("costaccount");
                Long warehouse = row.getLong("warehouse");
                Long material = row.getLong("material");
                Long mversion = row.getLong("mversion");
                Long configuredcode = row.getLong("configuredcode");
                Long tracknumber = row.getLong("tracknumber");
                Long wbs = row.getLong("wbs");
                Long profitcenter = row.getLong("profitcenter");
                Long project = row.getLong("project");
                String lot = row.getString("lot");
                // Null ids for these dimensions are reported as 0; warehouse, material, calorg,
                // costaccount and lot are passed on as read.
                if (mversion == null) {
                    mversion = 0l;
                }
                Long assist = row.getLong("assist");
                if (assist == null) {
                    assist = 0l;
                }
                if (configuredcode == null) {
                    configuredcode = 0l;
                }
                if (tracknumber == null) {
                    tracknumber = 0l;
                }
                if (wbs == null) {
                    wbs = 0l;
                }
                if (profitcenter == null) {
                    profitcenter = 0l;
                }
                if (project == null) {
                    project = 0l;
                }
                // A row is kept when its cost account uses standard cost or its account type is
                // "D".
                if (!row.getBoolean("enablestandardcost")
                        && !"D".equals(row.getString("accounttype"))) {
                    continue;
                }
                // getBalanceDataSet gives the quantity column the alias periodendqty in both
                // balance models.
                BigDecimal qty = row.getBigDecimal("periodendqty");
                map.put("accountorgid", calorg);
                map.put("costaccountid", costaccount);
                map.put("warehouseid", warehouse);
                map.put("materialid", material);
                // Output key names differ from the balance fields: material becomes materialid,
                // mversion becomes matverisoinid and assist becomes auxpropid. updateCost maps
                // them back.
                map.put("matverisoinid", mversion);
                map.put("auxpropid", assist);
                map.put("qty", qty);
                map.put("configuredcode", configuredcode);
                map.put("tracknumber", tracknumber);
                map.put("wbs", wbs);
                map.put("profitcenter", profitcenter);
                map.put("project", project);
                map.put("lot", lot);
                // Rows equal in every key but qty (they differ in a dimension not returned, e.g.
                // location) become one entry with their quantities added.
                Map<String, Object> dims = new HashMap<>(map);
                dims.remove("qty");
                // Example: two rows with the same dimensions and qty 3 and 2 give one entry with
                // qty 5. The map from the first row stays in the result.
                Map<String, Object> same = dimRows.putIfAbsent(dims, map);
                if (same != null) {
                    same.put("qty", ((BigDecimal) same.get("qty")).add(qty));
                }

            }
            mapSet.addAll(dimRows.values());

        } catch (Exception e) {
            success = false;
            msg = e.getMessage();
        }

        Map<String, Object> map = new HashMap<>();
        if (success) {
            map.put("result", "1");
            map.put("msg", msg);
            map.put("resultset", mapSet);
        } else {
            map.put("result", "0");
            map.put("msg", msg);
        }
        return map;
    }

    /**
     * Builds one balance query per effective cost-type org and runs them as one data set. Then,
     * per org, it drops rows whose quantities net to zero over that org's difference-allocation
     * columns. Returns null when the cost type has no effective org row.
     */
    private DataSet getBalanceDataSet(Long costTypeId, List<Map<String, Object>> dimensions) {
        String entityName = "cal_balance";
        //库存维度字段
        Set<String> balanceDimSet = new BalanceDimFieldParser().getBalanceFields(false, false);
        balanceDimSet.add("calorg");
        String selectFields = ",periodendqty,accounttype,costaccount.enablestandardcost as enablestandardcost";
        if (isNewBalance) {
            entityName = "cal_bal";
            selectFields = ",baseqty_bal as periodendqty,accounttype,costaccount.enablestandardcost as enablestandardcost";
        }
        selectFields = String.join(",", balanceDimSet) + selectFields;

        // In both models a row must have endperiod 999999, a non-zero quantity, accounttype "D"
        // and invtype.isforwardamount true.
        QFilter baseFilter = new QFilter("endperiod", "=", 999999);
        //设置查询条件
        this.setBalanceQfilterParam(dimensions, baseFilter);
        if (isNewBalance) {
            //期末数量不为0
            baseFilter.and("baseqty_bal", "!=", 0);
            // In the new model only rows for the first default material element are read.
            baseFilter.and("costsubelement", "=", CostElementHelper.getDefaultMaterialElements()[0]);
        } else {
            //期末数量不为0
            baseFilter.and("periodendqty", "!=", 0);
        }

        //按计价方式过滤
        baseFilter.and("accounttype", "=", "D");
        baseFilter.and("invtype.isforwardamount", "=", true);

        Date nowTime = TimeServiceHelper.now();
        QFilter costtypeorgFilter = new QFilter("costtype", "=", costTypeId);
        costtypeorgFilter.and("bizstatus", "=", "1");
        costtypeorgFilter.and("effectdate", "<=", nowTime);
        costtypeorgFilter.and("invaliddate", ">", nowTime);
        DynamicObject[] infos = BusinessDataServiceHelper.load("cal_bd_costtypeorg",
                "costaccount,calorg,storageorgunit", costtypeorgFilter.toArray());
        if (null == infos || infos.length <= 0)
            return null;

        List<OrmInput> billIOs = new ArrayList<>(infos.length);
        // balanceSplitFilters and diffalloccolsList each gain one entry per org row, in the same
        // order as billIOs. So index i in the split loop pairs a split with its own org's grouping
        // columns.
        List<String> balanceSplitFilters = new ArrayList<>(4);
        List<Set<String>> diffalloccolsList = new ArrayList<>(4);

        for (final DynamicObject info : infos) {
            DynamicObject costaccount = info.getDynamicObject("costaccount");
            // Example: a row without multi-factory accounting queries costaccount = A and calorg =
            // C, while its split filter is costaccount = A alone. Only multi-factory rows with a
            // storage org add it to both filters.
            QFilter infoQFilter = new QFilter("costaccount", "=", costaccount.getPkValue());
            QFilter balanceSplitFilter = new QFilter("costaccount", "=", costaccount.getPkValue());
            DynamicObject calorg = info.getDynamicObject("calorg");
            Long calorgid = calorg.getLong("id");
            boolean multifactoryaccountFlag = ParamsHelper.getMultifactoryaccountByCalOrg(calorgid);
            if (!multifactoryaccountFlag) {
                infoQFilter.and("calorg", "=", calorg.getPkValue());
            } else {
                DynamicObject storageorg = info.getDynamicObject("storageorgunit");
                if (storageorg != null) {
                    infoQFilter.and("storageorgunit", "=", storageorg.getPkValue());
                    balanceSplitFilter.and("storageorgunit", "=", storageorg.getPkValue());
                }
            }
            balanceSplitFilters.add(balanceSplitFilter.toString());

            // diffalloccols is a comma-separated field list from the org's app parameters. calorg
            // and material are always grouping columns and empty items are ignored, so
            // "lot,,project" gives {calorg, material, lot, project}.
            Object diffalloccols = ParamsHelper.getAppParam(calorg.getLong("id"), "diffalloccols");
            Set<String> diffalloccolSet = new HashSet<>(4);
            diffalloccolSet.add("calorg");
            diffalloccolSet.add("material");
            if (diffalloccols != null && StringUtils.isNotEmpty(diffalloccols.toString())) {
                for (String s : diffalloccols.toString().split(",")) {
                    if (StringUtils.isNotEmpty(s)) {
                        diffalloccolSet.add(s);
                    }
                }
            }
            diffalloccolsList.add(diffalloccolSet);
            // The same baseFilter object is ANDed into every org's filter, after the org
            // conditions.
            infoQFilter.and(baseFilter);
            OrmInput billIO = new OrmInput(this.getClass().getName(), entityName, selectFields,
                    new QFilter[]{infoQFilter});
            billIOs.add(billIO);
        }

        Algo algo = Algo.create(this.getClass().getName());
        DataSet balanceDataSet = null;
        if (billIOs != null && billIOs.size() > 0) {
            balanceDataSet = algo.createDataSet(billIOs.toArray(new OrmInput[billIOs.size()]));
            // The loop reads dataSets[i] with diffalloccolsList.get(i), so the split must return
            // one set per filter string, in filter order.
            DataSet[] dataSets = balanceDataSet.splitByFilter(balanceSplitFilters.toArray(new String[0]), false);
            DataSet dataSet0 = null;
            List<DataSet> dataSetList = new ArrayList<>(4);
            for (int i = 0; i < dataSets.length; i++) {
                DataSet dataSet = dataSets[i];
                Set<String> diffalloccolSet = diffalloccolsList.get(i);
                // 排除按差异分配维度汇总后数量为0的行
                DataSet dataSetCopy = dataSet.copy().groupBy(diffalloccolSet.toArray(new String[0]))
                        .sum("periodendqty", "zeroline").finish();
                dataSetCopy = dataSetCopy.where("zeroline = 0");

                // Left join on every grouping column: rows whose group summed to zero get zeroline
                // 0, and all other rows get null.
                JoinDataSet joinDataSet = dataSet.join(dataSetCopy, JoinType.LEFT);
                for (String s : diffalloccolSet) {
                    joinDataSet.on(s, s);
                }

                dataSet = joinDataSet.select(dataSet.getRowMeta().getFieldNames(), new String[]{"zeroline"}).finish();
                // Only rows outside a zero-sum group survive, with their original columns plus
                // zeroline.
                dataSet = dataSet.where("zeroline is null");
                // The first filtered set is the base of the union and the rest are appended to it.
                // With one org row no union is built.
                if (dataSet0 == null) {
                    dataSet0 = dataSet;
                } else {
                    dataSetList.add(dataSet);
                }
            }

            if (dataSetList.isEmpty()) {
                balanceDataSet = dataSet0;
            } else if (dataSet0 != null) {
                balanceDataSet = dataSet0.union(dataSetList.toArray(new DataSet[0]));
            }
        }

        return balanceDataSet;
    }

    /**
     * Collects the non-zero values callers pass for each dimension and adds one "in" condition per
     * non-empty set. Conditions are independent, so {material A, lot L1} plus {material B, lot L2}
     * also match A with L2, and getMaterialQty returns such rows too. Null or 0 values add
     * nothing, so an empty list reads every balance row of the orgs.
     */
    private void setBalanceQfilterParam(List<Map<String, Object>> dimensions, QFilter baseFilter) {

        Set<Object> materialSet = new HashSet<>(16);
        Set<Object> mversionSet = new HashSet<>(16);
        Set<Object> assistSet = new HashSet<>(16);
        Set<Object> projectSet = new HashSet<>(16);
        Set<Object> tracknumberSet = new HashSet<>(16);
        Set<Object> wbsSet = new HashSet<>(16);
        Set<Object> profitcenterSet = new HashSet<>(16);
        Set<Object> configuredcodeSet = new HashSet<>(16);
        Set<Object> lotSet = new HashSet<>(16);

        for (Map<String, Object> param : dimensions) {
            Object material = param.get("material");
            if (null != material) {
                // Values may be numbers or numeric strings. parseLong throws on anything else, and
                // the original object, not the parsed Long, goes into the set.
                Long materialId = Long.parseLong(String.valueOf(material));
                if (null != materialId && materialId != 0) {
                    materialSet.add(material);
                }
            }
            Object mversion = param.get("mversion");
            if (null != mversion) {
                Long mversionId = Long.parseLong(String.valueOf(mversion));
                if (null != mversionId && 0 != mversionId) {
                    mversionSet.add(mversion);
                }
            }

            Object assist = param.get("assist");
            if (null != assist) {
                Long assistId = Long.parseLong(String.valueOf(assist));
                if (null != assistId && assistId != 0) {
                    assistSet.add(assist);
                }
            }

            Object project = param.get("project");
            if (null != project) {
                Long projectId = Long.parseLong(String.valueOf(project));
                if (null != projectId && projectId != 0) {
                    projectSet.add(project);
                }
            }

            Object tracknumber = param.get("tracknumber");
            if (null != tracknumber) {
                Long tracknumberId = Long.parseLong(String.valueOf(tracknumber));
                if (null != tracknumberId && tracknumberId != 0) {
                    tracknumberSet.add(tracknumber);
                }
            }

            Object wbs = param.get("wbs");
            if (null != wbs) {
                Long wbsId = Long.parseLong(String.valueOf(wbs));
                if (null != wbsId && wbsId != 0) {
                    wbsSet.add(wbs);
                }
            }

            Object profitcenter = param.get("profitcenter");
            if (null != profitcenter) {
                Long profitcenterId = Long.parseLong(String.valueOf(profitcenter));
                if (null != profitcenterId && profitcenterId != 0) {
                    profitcenterSet.add(profitcenter);
                }
            }

            Object configuredcode = param.get("configuredcode");
            if (null != configuredcode) {
                Long configuredcodeId = Long.parseLong(String.valueOf(configuredcode));
                if (null != configuredcodeId && configuredcodeId != 0) {
                    configuredcodeSet.add(configuredcode);
                }
            }
            // Lot is matched as given; only null or an empty string value is skipped.
            Object lot = param.get("lot");
            if (null != lot && !StringUtils.isEmpty(String.valueOf(lot))) {
                lotSet.add(lot);
            }
        }

        if (null != materialSet && materialSet.size() > 0) {
            baseFilter.and("material", "in", materialSet);
        }
        if (null != mversionSet && mversionSet.size() > 0) {
            baseFilter.and("mversion", "in", mversionSet);
        }
        if (null != assistSet && assistSet.size() > 0) {
            baseFilter.and("assist", "in", assistSet);
        }
        if (null != projectSet && projectSet.size() > 0) {
            baseFilter.and("project", "in", projectSet);
        }
        if (null != tracknumberSet && tracknumberSet.size() > 0) {
            baseFilter.and("tracknumber", "in", tracknumberSet);
        }
        if (null != wbsSet && wbsSet.size() > 0) {
            baseFilter.and("wbs", "in", wbsSet);
        }
        if (null != profitcenterSet && profitcenterSet.size() > 0) {
            baseFilter.and("profitcenter", "in", profitcenterSet);
        }
        if (null != configuredcodeSet && configuredcodeSet.size() > 0) {
            baseFilter.and("configuredcode", "in", configuredcodeSet);
        }
        if (null != lotSet && lotSet.size() > 0) {
            baseFilter.and("lot", "in", lotSet);
        }

    }

    /**
     * 成本更新，并返回更新后的在库数量
     *
     * @param costTypeId 成本账簿ID
     * @param maps       成本更新数据
     */
    @Override
    public Map<String, Object> updateCost(Long costTypeId, Set<Map<String, Object>> maps) {
        // The update runs first. Quantities are then read for the same dimensions whether or not
        // the update succeeded.
        Map<String, Object> updateCostResultMap = new CalCostUpdateHelper(costTypeId, maps).updateCost();
        List<Map<String, Object>> params = new ArrayList<>(16);
        for (Map<String, Object> param : maps) {
            // Input maps use getMaterialQty's output names, which are mapped back to balance field
            // names here.
            Map<String, Object> keyCols = new HashMap<>(7);
            keyCols.put("material", param.get("materialid"));
            keyCols.put("mversion", param.get("matverisoinid"));
            keyCols.put("assist", param.get("auxpropid"));
            keyCols.put("project", param.get("project"));
            keyCols.put("tracknumber", param.get("tracknumber"));
            keyCols.put("wbs", param.get("wbs"));
            keyCols.put("profitcenter", param.get("profitcenter"));
            keyCols.put("configuredcode", param.get("configuredcode"));
            keyCols.put("lot",param.get("lot"));

            params.add(keyCols);
        }
        Map<String, Object> map = this.getMaterialQty(costTypeId, params);
        // A failed update forces result "0". Its message comes first, joined to any query message
        // by CRLF; update "X" with query "" gives "X".
        if ("0".equals(updateCostResultMap.get("result"))) {
            map.put("result", "0");
            String msg = (String) map.get("msg");
            String updateCostResultMsg = (String) updateCostResultMap.get("msg");
            if (StringUtils.isEmpty(msg)) {
                msg = updateCostResultMsg;
            } else {
                msg = updateCostResultMsg + "\r\n" + msg;
            }
            map.put("msg", msg);
        }
        // effectivetime is a Date added on success and on failure.
        map.put("effectivetime", TimeServiceHelper.now());
        return map;
    }

    /**
     * 启动停止业务单据
     *
     * @param matids 物料
     */
    @Override
    public Map<String, String> startSyncBizBill(Long costTypeid, Set<Long> matids) {
        logger.info("----------成本传入参数：启动服务" + costTypeid + "\n" + matids);
        return this.modifyStopSyncBizBill(costTypeid, matids, false);
    }

    /**
     * 返回维度未全部包含在核算维度中的物料
     *
     * @param costTypeId  成本账簿id
     * @param matKeycols 物料-维度对应，维度以逗号分隔
     */
    public Set<Long> checkCaldimensioncols(Long costTypeId, Map<Long, String> matKeycols) {
        // Returns the materials whose comma-separated key columns are not all among the configured
        // calculation dimensions. Example: with dimensions "material,lot", material 7 with
        // "material,project" is returned because project is missing. Materials with no non-empty
        // column are never returned. If no dimensions are configured, every material with at least
        // one column is returned.
        logger.info("CalCostUpdateServiceImpl checkCaldimensioncols-成本传入参数：" + costTypeId + "," + matKeycols);
        Set<Long> materialSet = new HashSet<>(16);
        String caldimensionFieldsStr = CommonSettingHelper.getCalDimensionStr();
        Set<String> caldimensionFieldSet = new HashSet<>(16);
        if (!StringUtils.isEmpty(caldimensionFieldsStr)) {
            String[] caldimensionFieldsStrs = caldimensionFieldsStr.split(",");
            if (caldimensionFieldsStrs != null && caldimensionFieldsStrs.length != 0) {
                for (String caldimensionField : caldimensionFieldsStrs) {
                    if (!StringUtils.isEmpty(caldimensionField)) {
                        caldimensionFieldSet.add(caldimensionField);
                    }
                }
            }
        }

        for (Map.Entry<Long, String> matKeycol : matKeycols.entrySet()) {
            Long materialid = matKeycol.getKey();
            String matKeyColStr = matKeycol.getValue();
            if (StringUtils.isEmpty(matKeyColStr)) {
                continue;
            }
            String[] matKeyColStrs = matKeyColStr.split(",");
            if (null == matKeyColStrs || matKeyColStrs.length == 0) {
                continue;
            }
            Set<String> keyColsset = new HashSet<>(16);
            for (String matKeyCol : matKeyColStrs) {
                if (!StringUtils.isEmpty(matKeyCol)) {
                    keyColsset.add(matKeyCol);
                }
            }
            WriteLogHelper.writeInfoLog(logger, "CalCostUpdateServiceImpl checkCaldimensioncols caldimensionFieldSet:" + caldimensionFieldSet + ",keyColsset:" + keyColsset);
            if (!caldimensionFieldSet.containsAll(keyColsset)) {
                materialSet.add(materialid);
            }
        }
        return materialSet;
    }
}
