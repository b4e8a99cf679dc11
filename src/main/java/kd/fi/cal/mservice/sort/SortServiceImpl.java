/*
 * Builds and saves a costing order for dimension nodes that group records link together, for a set
 * of cost accounts. Group records are joined to audited cost record entries and split per group
 * into outgoing (type 0) and incoming (type 1) rows, skipping rows flagged as before-period.
 * Within a group, each outgoing×incoming pair whose dimension keys differ becomes a directed
 * relation. A Tarjan engine finds strongly connected components over these relations, and a
 * union-find over the same edges yields weakly connected components, each of which gets a
 * sortlistid, group numbers and sequence numbers. Tagging then writes SCC ids and sort ids onto
 * the relations, and persistence reads them, so tagging must run first. Old results and loop rows
 * are replaced in one transaction.
 */
package kd.fi.cal.mservice.sort;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.autosort.tarjan.SortRelationInfo;
import kd.fi.cal.business.autosort.tarjan.TarjanSortEngine;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostDomainKeyHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.mservice.CalGroupRecordServiceImpl;
import kd.fi.cal.mservice.api.sort.SortService;

/**
 * 智能排序服务实现
 *
 * <p>核心算法链路：</p>
 * <ol>
 *   <li>入口传入 costAccountIds、periodId、minBeginDate</li>
 *   <li>通过 CalGroupRecordServiceImpl 获取成组关系，并据此扩展 costaccount 集合</li>
 *   <li>使用 OrmInput 查询成本记录，并与成组关系按 costrecordentryid=entryid 关联</li>
 *   <li>按 groupid 分出账/入账两侧，笛卡尔积构建排序关系（跳过同维度自环）</li>
 *   <li>Tarjan 算法识别强连通分量（环）</li>
 *   <li>按弱连通分量生成排序结果，分配 groupno、groupseq、sortlistid 与环标记</li>
 *   <li>在同一事务中先删后存排序结果与环信息</li>
 * </ol>
 */
public class SortServiceImpl implements SortService {

    private static final Log logger = LogFactory.getLog(SortServiceImpl.class);

    /**
     * 算法数据集键
     */
    private static final String ALGO_KEY = "kd.fi.cal.mservice.sort.SortServiceImpl";

    /**
     * 成本记录实体
     */
    private static final String COST_RECORD_SUBENTITY = "cal_costrecord_subentity";

    /**
     * 只含一个 headKey 的连通分量所用的组内序号
     */
    private static final long DEFAULT_INNER_GROUP_SEQ = 99999999L;

    /**
     * cal_costrecord_subentity 基本查询字段与别名
     */
    private static final String[][] COST_RECORD_BASE_SELECT_FIELD_PAIRS = {
            {"entry.id as entryid", "entryid"},
            {"costaccount", "costaccount"},
            {"calorg", "calorg"},
            {"period as periodid", "periodid"},
            {"entry.material as material", "material"},
            {"entry.calrange as calrange", "calrange"},
            {"entry.accounttype as accounttype", "accounttype"},
            {"bookdate", "bookdate"},
            {"auditdate", "auditdate"},
            {"costaccount.dividebasis.dividebasis as dividebasisstr", "dividebasisstr"},
            {"entry.caldimension.caldimension as caldimensionstr", "caldimensionstr"},
            {"bizbillid", "bizbillid"},
            {"billno", "billno"},
            {"bizentityobject as bizentity", "bizentity"},
            {"storageorgunit", "storageorgunit"},
            {"entry.warehouse as warehouse", "warehouse"},
            {"entry.baseqty as baseqty", "baseqty"},
            {"entry.unitactualcost as unitactualcost", "unitactualcost"},
            {"entry.actualcost as actualcost", "actualcost"},
            {"entry.baseunit as baseunit", "baseunit"},
            {"localcurrency", "localcurrency"},
            {"costaccount.dividebasis as dividebasisid", "dividebasisid"},
            {"entry.caldimension as caldimensionid", "caldimensionid"}
    };

    /**
     * CalGroupRecordService 查询字段
     */
    private static final String GROUP_RECORD_SELECT_FIELDS =
            "groupid,type,costrecordentryid,isbeforeperiod,costaccount,period";

    /**
     * 缺省为 null，表示未发生探测；true/false 表示上次探测结果。
     */
    private Boolean sortLoopSccnFieldsAvailable;

    /**
     * Delegates to sortAndReturn and drops the returned map, so it fails with the same
     * KDBizException in every failure case.
     */
    @Override
    public void sort(Map<String, Object> params) {
        sortAndReturn(params);
    }

    @Override
    public Map<String, Object> sortAndReturn(Map<String, Object> params) {
        // Business exceptions pass through unchanged so their own messages reach the caller.
        // Anything else, including Errors since Throwable is caught, is logged with the params and
        // rethrown as a KDBizException carrying the cause message, or the class name when that
        // message is null.
        try {
            return doSortAndReturn(params);
        } catch (KDBizException e) {
            throw e;
        } catch (Throwable t) {
            logger.error("SortServiceImpl.sortAndReturn() failed, params=" + params, t);
            String msg = ResManager.loadKDString(
                    "智能排序执行失败，请联系管理员处理。失败原因：%1$s",
                    "SortServiceImpl_0",
                    "fi-cal-mservice");
            throw new KDBizException(String.format(msg,
                    t.getMessage() == null ? t.getClass().getName() : t.getMessage()));
        }
    }

    /**
     * Expects costAccountIds as a Set<Long>, periodId as a Long and minBeginDate as a Date or
     * null; a value of another type fails the cast and is reported through sortAndReturn's
     * wrapper. Each early exit returns an immutable empty map, not a map with empty entries, so
     * callers must tolerate missing keys.
     */
    private Map<String, Object> doSortAndReturn(Map<String, Object> params) {
        logger.info("SortServiceImpl.sortAndReturn() called with params: " + params);

        // ========== Step 1: 参数解析 ==========
        @SuppressWarnings("unchecked")
        Set<Long> inputCostAccountIds = (Set<Long>) params.get("costAccountIds");
        Long periodId = (Long) params.get("periodId");
        Date minBeginDate = (Date) params.get("minBeginDate");

        // A null or empty account set is a no-op: nothing is queried and existing saved results
        // stay untouched.
        if (inputCostAccountIds == null || inputCostAccountIds.isEmpty()) {
            logger.info("sortAndReturn: empty costAccountIds, returning empty");
            return Collections.emptyMap();
        }

        // ========== Step 2: 调用 CalGroupRecordService 获取成组关系 DataSet ==========
        Map<Long, Set<Object>> initialAcct2MatMap = new HashMap<>(inputCostAccountIds.size());
        // Each requested account maps to a null material set, passed as such to the group record
        // service.
        for (Long acc : inputCostAccountIds) {
            initialAcct2MatMap.put(acc, null);
        }
        DataSet groupRecordDS = buildGroupRecordDataSet(initialAcct2MatMap);
        // buildGroupRecordDataSet returns null only for an empty map, which the check above
        // already excludes; a service failure throws instead.
        if (groupRecordDS == null) {
            logger.info("sortAndReturn: no group records returned");
            return Collections.emptyMap();
        }

        // 从成组关系中解析出所有的 costaccount 集合
        DataSet groupRecordDsForCollect = groupRecordDS.copy();
        // collectAccountsFromGroupRecord iterates and closes the DataSet it receives, so it gets a
        // copy and the original stays open for the join below. The expanded set is the input plus
        // every non-zero costaccount in the group rows, e.g. input {10} with group rows naming 10
        // and 20 gives {10, 20}. Both the cost record query and the delete scope use this wider
        // set.
        Set<Long> expandedCostAccountIds =
                collectAccountsFromGroupRecord(groupRecordDsForCollect, inputCostAccountIds);

        logger.info("sortAndReturn: input=" + inputCostAccountIds + ", expanded=" + expandedCostAccountIds);

        // ========== Step 3: 使用 OrmInput 查询成本记录 ==========
        List<OrmInput> costRecordInputs = buildCostRecordInputs(expandedCostAccountIds, minBeginDate);
        // The single OrmInput from buildCostRecordInputs becomes a DataSet registered under
        // ALGO_KEY, the same key used for the cached group record DataSet.
        DataSet costRecordDS = Algo.create(ALGO_KEY).createDataSet(costRecordInputs.toArray(new Input[0]));

        // ========== Step 4: 关联成组关系与成本记录 ==========
        DataSet joinedDS = joinGroupRecordWithCostRecord(groupRecordDS, costRecordDS);
        // Rows are copied into maps because later steps walk them several times (grouping,
        // key-to-row lookup), which lets the join DataSet be closed right away.
        List<Map<String, Object>> joinedRows = collectJoinedRows(joinedDS);
        joinedDS.close();

        if (joinedRows.isEmpty()) {
            logger.info("sortAndReturn: no group relations after join");
            return Collections.emptyMap();
        }

        // 单次批量查询空分录核算范围，避免 per-row 查库
        Set<Long> emptyEntryCalranges = loadEmptyEntryCalranges();

        // The same empty-entry calrange set feeds both the relations and buildKeyToRowMap, so both
        // derive identical dimension keys. The relation set can still be empty when no group has
        // both sides or every pair shares one key.
        Set<SortRelationInfo> sortRelations = buildSortRelations(joinedRows, emptyEntryCalranges);
        if (sortRelations.isEmpty()) {
            logger.info("sortAndReturn: no valid sort relations after filtering");
            return Collections.emptyMap();
        }

        // ========== Step 5: Tarjan 算法 ==========
        Map<String, Integer> nodeIndexMap = new HashMap<>();
        // nodeIndexMap is filled here as a side effect; result generation and tagging both need it
        // to map dimension keys to engine indices.
        TarjanSortEngine engine = buildTarjanEngine(sortRelations, nodeIndexMap);
        engine.solve();

        // ========== Step 6: 生成排序结果 ==========
        Map<String, NodeDimensionInfo> nodeInfoMap = buildNodeInfoMap(sortRelations,
                buildKeyToRowMap(joinedRows, emptyEntryCalranges));
        // buildKeyToRowMap supplies the first joined row per key, so each node can carry its raw
        // dimension field values into its result entry.
        List<SortResultEntry> sortResults = generateSortResults(engine, nodeInfoMap, nodeIndexMap);

        // ========== Step 7: 标记排序关系并保存 ==========
        // 先删后存且单事务：删旧 cal_sortloop_info / cal_sortresult 与保存新结果在同一事务中，失败时整体回滚
        tagSortRelationsWithSccAndSortlist(sortRelations, engine, sortResults, nodeIndexMap);
        // tagSortRelationsWithSccAndSortlist must run before this call: buildSortLoopInfoRecords
        // selects loop rows by the SCC ids it writes onto each relation and copies the sortlistid
        // and groupno it sets.
        persistSortAndLoopInfo(sortResults, sortRelations, engine, expandedCostAccountIds, periodId);

        // ========== Step 8: 返回结果 ==========
        Map<String, Object> result = new HashMap<>(4);
        // Each returned entry is a plain map; isLoop has the same value for every entry of one
        // weakly connected component.
        List<Map<String, Object>> sortEntries = new ArrayList<>(sortResults.size());
        for (SortResultEntry entry : sortResults) {
            Map<String, Object> entryMap = new HashMap<>(16);
            entryMap.put("dimensionKey", entry.getDimensionKey());
            entryMap.put("groupno", entry.getGroupno());
            entryMap.put("groupseq", entry.getGroupseq());
            entryMap.put("sortlistid", entry.getSortlistid());
            entryMap.put("seq", entry.getSeq());
            entryMap.put("isLoop", entry.isLoop());
            sortEntries.add(entryMap);
        }

        result.put("sortEntries", sortEntries);
        result.put("totalNodes", engine.getNodeCount());
        result.put("totalSCCs", engine.getSccCount());

        logger.info("sortAndReturn: completed, generated " + sortResults.size() + " sort result entries");
        return result;
    }

    /**
     * 收集 join 结果中的所有行为 Map（用于后续节点信息构建）
     * 动态采集所有维度字段，用于后续提取节点的维度字段值持久化到排序结果明细分录。
     *
     * @param joinedDS JOIN 后的 DataSet
     * @return 行数据列表
     */
    private List<Map<String, Object>> collectJoinedRows(DataSet joinedDS) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // The configured dimension fields are cut down to the columns the joined DataSet actually
        // has, because fields the cost record entity does not define were left out of the query;
        // row.get is then only asked for existing columns.
        Set<String> dimFields = getAllDimFields();
        // 成本记录上没有的维度字段未被查询，也不在 join 结果中
        dimFields.retainAll(Arrays.asList(joinedDS.getRowMeta().getFieldNames()));
        for (Row row : joinedDS) {
            Map<String, Object> rowMap = new HashMap<>(16);

            // 固定字段
            rowMap.put("groupid", row.get("groupid"));
            // Each fixed field is copied even when null, so later lookups see a null value rather
            // than a missing key; toLong and toStr treat both alike.
            rowMap.put("type", row.get("type"));
            rowMap.put("isbeforeperiod", row.get("isbeforeperiod"));
            rowMap.put("costaccount", row.get("costaccount"));
            rowMap.put("calorg", row.get("calorg"));
            rowMap.put("periodid", row.get("periodid"));
            rowMap.put("material", row.get("material"));
            rowMap.put("calrange", row.get("calrange"));
            rowMap.put("accounttype", row.get("accounttype"));
            rowMap.put("bookdate", row.get("bookdate"));
            rowMap.put("auditdate", row.get("auditdate"));
            rowMap.put("dividebasisstr", row.get("dividebasisstr"));
            rowMap.put("caldimensionstr", row.get("caldimensionstr"));
            rowMap.put("bizbillid", row.get("bizbillid"));
            rowMap.put("billno", row.get("billno"));
            rowMap.put("bizentity", row.get("bizentity"));
            rowMap.put("storageorgunit", row.get("storageorgunit"));
            rowMap.put("warehouse", row.get("warehouse"));
            rowMap.put("baseqty", row.get("baseqty"));
            rowMap.put("unitactualcost", row.get("unitactualcost"));
            rowMap.put("actualcost", row.get("actualcost"));
            rowMap.put("baseunit", row.get("baseunit"));
            rowMap.put("localcurrency", row.get("localcurrency"));
            rowMap.put("dividebasisid", row.get("dividebasisid"));
            rowMap.put("caldimensionid", row.get("caldimensionid"));

            // 维度字段（动态采集：从行中提取所有维度字段值）
            for (String dim : dimFields) {
                // A dimension field whose name matches a fixed field (such as warehouse) is
                // written again with the same column value, so nothing is lost.
                rowMap.put(dim, row.get(dim));
            }

            rows.add(rowMap);
        }
        // 诊断：输出首行字段，便于排查映射问题
        if (!rows.isEmpty() && logger.isInfoEnabled()) {
            // Only the first row is printed, and only when INFO is enabled, to avoid formatting
            // every row.
            Map<String, Object> sample = rows.get(0);
            StringBuilder sb = new StringBuilder();
            sb.append("collectJoinedRows: rowCount=").append(rows.size())
                    .append(", sampleRow={");
            for (Map.Entry<String, Object> e : sample.entrySet()) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append(", ");
            }
            sb.append('}');
            logger.info(sb.toString());
        }
        return rows;
    }

    /**
     * 从关联关系构建 Tarjan 引擎，边方向 sDimensionKey → tDimensionKey（出账 → 入账）
     *
     * @param sortRelations 排序关系集合
     * @param nodeIndexMap  输出：维度键 → 节点索引的映射
     * @return 构建好的 TarjanSortEngine
     */
    TarjanSortEngine buildTarjanEngine(Set<SortRelationInfo> sortRelations, Map<String, Integer> nodeIndexMap) {
        // Indices start at 1 because generateSortResults sizes its union-find array n+1 and loops
        // from 1 to n. Keys are numbered in order of first appearance over the date-ordered
        // relations, source before target: relations A→B then B→C give A=1, B=2, C=3 and n=3.
        int nextIndex = 1;
        // 收集所有出现过的维度键，分配 1-based 整型索引
        for (SortRelationInfo info : sortRelations) {
            if (!nodeIndexMap.containsKey(info.getSdimensionkey())) {
                nodeIndexMap.put(info.getSdimensionkey(), nextIndex++);
            }
            if (!nodeIndexMap.containsKey(info.getTdimensionkey())) {
                nodeIndexMap.put(info.getTdimensionkey(), nextIndex++);
            }
        }

        int n = nextIndex - 1;

        // 添加边（方向 sIdx→tIdx = 出账→入账），使用 List 固定迭代顺序
        List<SortRelationInfo> orderedList = new ArrayList<>(sortRelations);
        // Edges are counted before the engine exists because its constructor takes the edge count.
        // Both passes apply the same equal-index test, so the count matches the edges added.
        // Relations from buildCartesianEdges never have equal keys, so the test only guards other
        // relation sets passed to this method.
        int edgeCount = 0;
        for (SortRelationInfo info : orderedList) {
            int srcIdx = nodeIndexMap.get(info.getSdimensionkey());
            int tgtIdx = nodeIndexMap.get(info.getTdimensionkey());
            if (srcIdx != tgtIdx) {
                edgeCount++;
            }
        }
        TarjanSortEngine engine = new TarjanSortEngine(n, edgeCount);
        // 按关系集合的逆序加边
        for (int i = orderedList.size() - 1; i >= 0; i--) {
            // Edges are added from the last relation to the first, so the engine receives them in
            // reverse of the date order.
            SortRelationInfo info = orderedList.get(i);
            int srcIdx = nodeIndexMap.get(info.getSdimensionkey());
            int tgtIdx = nodeIndexMap.get(info.getTdimensionkey());
            if (srcIdx != tgtIdx) {
                engine.addEdge(srcIdx, tgtIdx);
            }
        }

        logger.info("buildTarjanEngine: " + n + " nodes, " + edgeCount + " edges");
        return engine;
    }

    // ==================== [方法] OrmInput 构建与 DataSet 操作 ====================

    /**
     * 构建成本记录的 OrmInput
     *
     * @param costAccountIds 成本账簿 ID 集合
     * @param minBeginDate   最小起始日期（可为 null）
     * @return OrmInput 列表
     */
    List<OrmInput> buildCostRecordInputs(Set<Long> costAccountIds, Date minBeginDate) {
        // One OrmInput covers all accounts; the list form suits Algo.createDataSet, which takes an
        // Input array.
        List<OrmInput> inputList = new ArrayList<>(1);

        // 构建 QFilter：costaccount IN + bookdate 条件 + 已审核
        QFilter filter = new QFilter("costaccount", "in", costAccountIds);
        // Without minBeginDate, every audited record of the accounts is read whatever its book
        // date.
        if (minBeginDate != null) {
            filter.and("bookdate", ">=", minBeginDate);
        }
        filter.and("billstatus", "=", "C");

        // 创建 OrmInput
        OrmInput input = new OrmInput(
                ALGO_KEY,
                COST_RECORD_SUBENTITY,
                buildCostRecordSelectFields(),
                filter.toArray()
        );
        inputList.add(input);

        logger.info("buildCostRecordInputs: built OrmInput for costAccountIds=" + costAccountIds
                + ", minBeginDate=" + minBeginDate);
        return inputList;
    }

    /**
     * 从成组关系 DataSet 中解析出所有的 costaccount 集合，并关闭该 DataSet
     *
     * @param groupRecordDS 成组关系 DataSet
     * @return 所有的 costaccount 集合（包含输入的 costaccount）
     */
    private Set<Long> collectAccountsFromGroupRecord(DataSet groupRecordDS, Set<Long> inputAccountIds) {
        // The input accounts are always part of the result, even when the group records name none
        // of them.
        Set<Long> result = new HashSet<>();
        // 先添加原始的 costaccount
        if (inputAccountIds != null) {
            result.addAll(inputAccountIds);
        }

        if (groupRecordDS == null) {
            return result;
        }

        try {
            for (Row row : groupRecordDS) {
                Long acc = row.getLong("costaccount");
                // Null and zero ids are skipped, so a group row without an account cannot widen
                // the set.
                if (acc != null && acc != 0L) {
                    result.add(acc);
                }
            }
        } finally {
            // The DataSet is closed even when iteration throws, which is why the caller passes a
            // copy.
            groupRecordDS.close();
        }

        return result;
    }

    /**
     * 构建 cal_costrecord_subentity 查询字段（成本记录基本字段 + 所有核算维度字段）。
     * <p>
     * 字段来源分两类：
     * <ul>
     *   <li>基本字段：直接拼接；</li>
     *   <li>维度字段：核算维度 + 分摊依据中已配置的字段，
     *       根据 {@link IDataEntityProperty#getParent()} 判断是单据头还是分录字段，
     *       分录字段拼接为 {@code entry.fieldName as fieldName} 形式。</li>
     * </ul>
     *
     * @return 查询字段列表
     */
    private String buildCostRecordSelectFields() {
        StringBuilder sb = new StringBuilder();
        // seenAliases starts with the base aliases, so a dimension field already selected as a
        // base column (e.g. warehouse via entry.warehouse as warehouse) is not selected a second
        // time under the same alias.
        Set<String> seenAliases = new HashSet<>(COST_RECORD_BASE_SELECT_FIELD_PAIRS.length);

        // ---- 1. 基本字段（直接拼接） ----
        for (String[] pair : COST_RECORD_BASE_SELECT_FIELD_PAIRS) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(pair[0]);
            seenAliases.add(pair[1]);
        }

        // ---- 2. 维度字段（根据元数据定位级别拼接） ----
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(COST_RECORD_SUBENTITY);
        // Dimension fields are read from the common settings on each call, so the select list
        // follows the current configuration.
        for (String field : getAllDimFields()) {
            if (field == null || field.isEmpty() || !seenAliases.add(field)) {
                continue; // 空或已存在，跳过
            }
            IDataEntityProperty property = entityType.findProperty(field);
            // Fields the cost record entity does not define are dropped with a warning. Later
            // steps filter by the DataSet's real columns, so a setting that names such a field
            // only loses that one field.
            if (property == null) {
                logger.warn("buildCostRecordSelectFields: skip unknown property '" + field
                        + "' on " + COST_RECORD_SUBENTITY);
                continue;
            }
            // A property owned by an entry type is qualified with that entry's name and aliased
            // back to the plain name, e.g. field x on entry type entry becomes entry.x as x.
            // Header fields are selected bare. Either way the column carries the field name, which
            // the join and the row maps rely on.
            boolean isEntryProp = property.getParent() instanceof EntryType;
            sb.append(',');
            if (isEntryProp) {
                sb.append(property.getParent().getName())
                        .append('.').append(field)
                        .append(" as ").append(field);
            } else {
                sb.append(field);
            }
        }

        String selectFields = sb.toString();
        logger.info("buildCostRecordSelectFields: selectFields=" + selectFields);
        return selectFields;
    }

    /**
     * 获取所有维度字段（分摊依据 + 核算维度），去重后返回。
     *
     * @return 维度字段集合
     */
    private Set<String> getAllDimFields() {
        // The LinkedHashSet keeps divide-basis fields first, then calc-dimension fields, and drops
        // repeats. A new set is built on each call, so callers may modify it.
        Set<String> fields = new LinkedHashSet<>();
        addNonEmptyFields(fields, CommonSettingHelper.getDivideBasisStr());
        addNonEmptyFields(fields, CommonSettingHelper.getCalDimensionStr());
        return fields;
    }

    /**
     * 将逗号分隔的维度字符串添加到字段集合中，过滤空值和空串。
     *
     * @param fields 目标集合
     * @param csv    逗号分隔的字段字符串，可能为 null/empty
     */
    private void addNonEmptyFields(Set<String> fields, String csv) {
        if (csv == null || csv.isEmpty()) {
            return;
        }
        // Blank parts are ignored, so "a,,b" or a trailing comma yields only a and b.
        for (String f : csv.split(",")) {
            String trimmed = f.trim();
            if (!trimmed.isEmpty()) {
                fields.add(trimmed);
            }
        }
    }

    /**
     * 批量查询所有「空分录」核算范围 ID 集合（一次查询，消除 per-row 查库）。
     * <p>空分录 = 无分录行的已启用、已审核核算范围；只有这类核算范围的
     * dividebasisval 按分摊依据字段计算，其余为 ""。
     *
     * @return 空分录核算范围 ID 集合；无空分录时返回空集合，不为 null
     */
    private Set<Long> loadEmptyEntryCalranges() {
        Set<Long> emptyEntryCalranges = new HashSet<>();
        // Only enabled ranges with status C are considered; a range outside this filter is never
        // treated as empty-entry, so its divide-basis value is "".
        QFilter calrangeFilter = new QFilter("enable", "=", true);
        calrangeFilter.and("status", "=", "C");
        // The query yields rows per range and entry; a range without entries shows up with an
        // empty entry id, as the loop below expects. try-with-resources closes the DataSet.
        try (DataSet calrangeData = QueryServiceHelper.queryDataSet(
                this.getClass().getName() + ".loadEmptyEntryCalranges",
                "cal_bd_calrange",
                "id,entry.id as entryid",
                calrangeFilter.toArray(), null
        )) {
            // 收集所有 calrange id 及其是否有分录
            // true=有分录  false=无分录
            Map<Long, Boolean> calrangeHasEntry = new HashMap<>();
            for (Row row : calrangeData) {
                Long calrangeId = row.getLong("id");
                Long entryId = row.getLong("entryid");
                // A range stays true once any row shows an entry, whatever the row order. Rows (5,
                // null) then (5, 77) end as true for range 5, while (6, null) alone ends as false.
                if (entryId != null && entryId != 0L) {
                    // 该核算范围有分录行
                    calrangeHasEntry.put(calrangeId, Boolean.TRUE);
                } else if (!calrangeHasEntry.containsKey(calrangeId)) {
                    // 首次遇到该核算范围，entry.id 为空，标记为无分录
                    calrangeHasEntry.put(calrangeId, Boolean.FALSE);
                }
                // 已标记为 true 的不再覆盖
            }
            // Only ranges never seen with an entry are returned.
            for (Map.Entry<Long, Boolean> e : calrangeHasEntry.entrySet()) {
                if (Boolean.FALSE.equals(e.getValue())) {
                    emptyEntryCalranges.add(e.getKey());
                }
            }
            logger.info("loadEmptyEntryCalranges: loaded " + emptyEntryCalranges.size() + " empty-entry calranges");
            return emptyEntryCalranges;
        }
    }

    // ==================== [方法] 成组关系 DataSet 获取 ====================

    /**
     * 调用 CalGroupRecordService 获取成组关系 DataSet
     *
     * @param costAccount2MaterialIdMap 成本账簿与物料ID的映射
     * @return 成组关系 DataSet；入参为空时返回 null
     */
    DataSet buildGroupRecordDataSet(Map<Long, Set<Object>> costAccount2MaterialIdMap) {
        // An empty map returns null, and doSortAndReturn then returns an empty result.
        if (costAccount2MaterialIdMap == null || costAccount2MaterialIdMap.isEmpty()) {
            return null;
        }
        CalGroupRecordServiceImpl calGroupRecordService = new CalGroupRecordServiceImpl();
        String cacheId = calGroupRecordService.getGroupRecordDS(costAccount2MaterialIdMap, GROUP_RECORD_SELECT_FIELDS);
        // 返回值以异常类名开头表示获取失败
        if (cacheId == null || cacheId.startsWith(Exception.class.getName())) {
            // The failing text returned by the service is placed into the message so the cause
            // reaches the user.
            logger.error("buildGroupRecordDataSet failed, cacheId=" + cacheId);
            throw new KDBizException(String.format(
                    ResManager.loadKDString("获取成组关系数据失败：%1$s", "SortServiceImpl_1", "fi-cal-mservice"),
                    cacheId));
        }
        // 将 algo 缓存数据集读取为 DataSet，供后续 join 使用
        DataSet groupRecordDS = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(ALGO_KEY), true);
        logger.info("buildGroupRecordDataSet: obtained group record DataSet from cache, cacheId=" + cacheId);
        return groupRecordDS;
    }

    // ==================== [方法] JOIN 到单层 ====================

    /**
     * 将成组关系与成本记录按 costrecordentryid=entryid 关联为单层结果集。
     *
     * <p>左侧取 groupid、type、costrecordentryid、isbeforeperiod；
     * 右侧取成本记录字段及所有维度字段，与左侧字段在同一层展开。</p>
     *
     * @param groupRecordDS 成组关系 DataSet
     * @param costRecordDS  成本记录 DataSet
     * @return 关联后的 DataSet
     */
    DataSet joinGroupRecordWithCostRecord(DataSet groupRecordDS, DataSet costRecordDS) {
        // 右侧字段：与 OrmInput 返回的别名一致
        List<String> rightFields = new ArrayList<>();
        // These names must equal the aliases in COST_RECORD_BASE_SELECT_FIELD_PAIRS, except
        // entryid, which serves only as the join key. collectJoinedRows reads the same names.
        Collections.addAll(rightFields,
                "costaccount", "calorg", "periodid", "material", "calrange", "accounttype",
                "bookdate", "auditdate", "dividebasisstr", "caldimensionstr",
                "bizbillid", "billno", "bizentity", "storageorgunit", "warehouse",
                "baseqty", "unitactualcost", "actualcost", "baseunit",
                "localcurrency", "dividebasisid", "caldimensionid");
        // 动态拼接维度字段（分摊依据 + 核算维度），与 buildCostRecordSelectFields 保持一致
        List<String> costRecordFields = Arrays.asList(costRecordDS.getRowMeta().getFieldNames());
        for (String dim : getAllDimFields()) {
            // A dimension is added only when the cost record DataSet really has that column and it
            // is not already a base field, matching the skips in buildCostRecordSelectFields.
            if (!rightFields.contains(dim) && costRecordFields.contains(dim)) {
                rightFields.add(dim);
            }
        }

        // The group fields come first and the cost record fields follow in one flat row, so every
        // later lookup uses plain field names.
        DataSet joinedDS = groupRecordDS
                .join(costRecordDS).on("costrecordentryid", "entryid")
                .select(
                        // 左侧字段（成组关系）
                        new String[]{"groupid", "type", "costrecordentryid", "isbeforeperiod"},
                        // 右侧字段（成本记录）
                        rightFields.toArray(new String[0])
                ).finish();

        logger.info("joinGroupRecordWithCostRecord: joined group record with cost record on costrecordentryid=entryid, "
                + "right fields=" + rightFields);
        return joinedDS;
    }

    // ==================== 排序关系构建（核心算法） ====================
    //
    // 1. 从 join 结果按 groupid 分出 s 侧（出账）和 t 侧（入账）
    // 2. 同组内 s × t 笛卡尔积生成 SortRelationInfo（跳过同维度自环）
    // 3. 按日期排序
    // ==================== [方法] 成本记录关联与笛卡尔积 ====================

    /**
     * 构建维度键
     *
     * @param costaccount         成本账簿 ID
     * @param material            物料 ID
     * @param calrange            核算范围 ID
     * @param calDimensionValue   核算维度值字符串
     * @param divideBasisValue    分摊依据值字符串
     * @return 维度键字符串
     */
    String buildDimensionKey(long costaccount, long material, long calrange, String calDimensionValue, String divideBasisValue) {
        // CostDomainKeyHelper defines the key format; this method only fills its five inputs. Rows
        // producing the same key become the same graph node.
        CostDomainKeyHelper keyHelper = new CostDomainKeyHelper();
        keyHelper.setCostaccount(costaccount);
        keyHelper.setMaterial(material);
        keyHelper.setCalrange(calrange);
        keyHelper.setCalDimensionValue(calDimensionValue);
        keyHelper.setDivideBasisValue(divideBasisValue);
        return keyHelper.getCostDomainDimsionKey();
    }

    /**
     * 构建维度值复合字符串
     *
     * <p>将一行数据中的所有维度字段值按顺序拼接，格式为 value1_value2_..._。</p>
     *
     * @param fieldValues 所有字段名→值的映射
     * @param dimensionFields 逗号分隔的维度字段列表（如 "warehouse,department,storageorgunit"）
     * @return 维度值复合字符串
     */
    String buildDimensionValueStr(Map<String, Object> fieldValues, String dimensionFields) {
        if (dimensionFields == null || dimensionFields.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Field names are split on commas without trimming, and empty parts are skipped; each
        // value is followed by "_". Fields "warehouse,department" with warehouse=101 and no
        // department give "101_#_". The field order matters, so the same values under another
        // configured order give a different string.
        for (String dim : dimensionFields.split(",")) {
            if (!dim.isEmpty()) {
                Object value = fieldValues.get(dim);
                // Null and an empty string both become "#", so the two cannot be told apart in the
                // key.
                if (value == null || "".equals(value)) {
                    // null 或空串统一以 # 占位
                    value = "#";
                }
                sb.append(value).append("_");
            }
        }
        return sb.toString();
    }

    /**
     * 构建 divideBasisValue：仅空分录核算范围按分摊依据字段计算，其余返回 ""
     *
     * @param calrangeId          核算范围 ID
     * @param emptyEntryCalranges 空分录核算范围 ID 集合（单次批量查询结果）
     * @param fieldValues         所有字段值
     * @param dividebasis         分摊依据字段字符串
     * @return divideBasisValue
     */
    String buildDivideBasisValue(long calrangeId, Set<Long> emptyEntryCalranges,
                                 Map<String, Object> fieldValues, String dividebasis) {
        // A null set behaves like an empty one, and every range then yields "".
        if (emptyEntryCalranges != null && emptyEntryCalranges.contains(calrangeId)) {
            return buildDimensionValueStr(fieldValues, dividebasis);
        }
        // For ranges that have entries, divide-basis values do not enter the dimension key, so
        // rows differing only in those fields share one node.
        return "";
    }

    /**
     * 按 groupid 对 joinedRows 进行分组，分离出 s 侧（出账）和 t 侧（入账）
     *
     * @param joinedRows join 结果行列表（已转为 Map）
     * @return Map 数组：[0] = sourcesByGroup（出账节点按 groupid 索引）,
     *         [1] = targetsByGroup（入账节点按 groupid 索引）
     */
    @SuppressWarnings("unchecked")
    Map<String, List<Map<String, Object>>>[] groupByGroupId(List<Map<String, Object>> joinedRows) {
        Map<String, List<Map<String, Object>>> sourcesByGroup = new HashMap<>();
        Map<String, List<Map<String, Object>>> targetsByGroup = new HashMap<>();

        for (Map<String, Object> row : joinedRows) {
            // isbeforeperiod=true 的行不参与排序关系构建
            Object isBeforePeriod = row.get("isbeforeperiod");
            // Both Boolean true and the text "true" exclude the row; anything else, null included,
            // keeps it. Excluded rows create no relations, but buildKeyToRowMap still indexes
            // them.
            if (Boolean.TRUE.equals(isBeforePeriod) || "true".equals(String.valueOf(isBeforePeriod))) {
                continue;
            }
            // groupid is compared as text, so the number 5 and the text "5" land in the same
            // bucket.
            String groupid = String.valueOf(row.get("groupid"));
            Object typeObj = row.get("type");
            // type may arrive as a number or as text. Non-numeric text throws
            // NumberFormatException, which sortAndReturn turns into a KDBizException. Types other
            // than 0 and 1 are dropped.
            int type = typeObj instanceof Number ? ((Number) typeObj).intValue() : Integer.parseInt(String.valueOf(typeObj));

            if (type == 0) {
                // 出账
                sourcesByGroup.computeIfAbsent(groupid, k -> new ArrayList<>()).add(row);
            } else if (type == 1) {
                // 入账
                targetsByGroup.computeIfAbsent(groupid, k -> new ArrayList<>()).add(row);
            }
        }

        logger.info("groupByGroupId: grouped " + joinedRows.size() + " rows into "
                + sourcesByGroup.size() + " source groups and " + targetsByGroup.size() + " target groups");
        // Java does not allow a generic array to be created, hence the raw Map[] and the unchecked
        // suppression; index 0 holds sources and index 1 holds targets.
        return new Map[]{sourcesByGroup, targetsByGroup};
    }

    /**
     * 构建分录级排序关系（查询空分录核算范围后调用重载版本）。
     *
     * @param joinedRows join 后的行数据列表（Map 格式）
     * @return 排序关系集合
     */
    Set<SortRelationInfo> buildSortRelations(List<Map<String, Object>> joinedRows) {
        // This overload runs its own calrange query. doSortAndReturn uses the two-argument form so
        // a single query serves both relations and key lookup.
        return buildSortRelations(joinedRows, loadEmptyEntryCalranges());
    }

    /**
     * 构建分录级排序关系：按 groupid 分桶，s × t 笛卡尔积生成边（跳过同维度自环），再按日期排序。
     *
     * @param joinedRows          join 后的行数据列表（Map 格式）
     * @param emptyEntryCalranges 空分录核算范围 ID 集合
     * @return 排序关系集合（去重 + 有序）
     */
    Set<SortRelationInfo> buildSortRelations(List<Map<String, Object>> joinedRows,
                                             Set<Long> emptyEntryCalranges) {
        // ===== Step 1: 按 groupid 分桶 =====
        Map<String, List<Map<String, Object>>>[] grouped = groupByGroupId(joinedRows);
        Map<String, List<Map<String, Object>>> sourcesByGroup = grouped[0];
        Map<String, List<Map<String, Object>>> targetsByGroup = grouped[1];
        // ===== Step 2: 笛卡尔积构建边 =====
        Set<SortRelationInfo> sortRelations =
                buildCartesianEdges(sourcesByGroup, targetsByGroup, emptyEntryCalranges);

        // ===== Step 3: 按日期给边排序 =====
        Set<SortRelationInfo> orderedRelations = orderRelationsByDate(sortRelations);

        logger.info("buildSortRelations: built " + orderedRelations.size() + " unique sort relations from "
                + joinedRows.size() + " joined rows (ordered by target bookdate/auditdate then source bookdate/auditdate)");
        return orderedRelations;
    }

    /**
     * 对 SortRelationInfo 集合排序，键依次为
     * <code>sBookdate → sAuditdate → tBookdate → tAuditdate</code>，全部升序，null 在前。
     *
     * @param sortRelations 排序关系集合
     * @return 排序后的新集合
     */
    private Set<SortRelationInfo> orderRelationsByDate(Set<SortRelationInfo> sortRelations) {
        if (sortRelations == null || sortRelations.isEmpty()) {
            // Empty or null input yields a new empty LinkedHashSet, so callers always get a
            // non-null set they may change.
            return sortRelations == null ? new LinkedHashSet<>() : new LinkedHashSet<>(sortRelations);
        }
        Comparator<SortRelationInfo> cmp = Comparator
                .comparing(SortRelationInfo::getsBookdate,
                        Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(SortRelationInfo::getsAuditdate,
                        Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(SortRelationInfo::gettBookdate,
                        Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(SortRelationInfo::gettAuditdate,
                        Comparator.nullsFirst(Comparator.naturalOrder()));
        List<SortRelationInfo> list = new ArrayList<>(sortRelations);
        // List.sort is stable, so relations with equal dates keep their creation order: group
        // order of the source HashMap, then source row, then target row.
        list.sort(cmp);
        // The LinkedHashSet keeps the sorted order, which buildTarjanEngine and buildNodeInfoMap
        // then follow.
        return new LinkedHashSet<>(list);
    }

    /**
     * 重载版本：自行查询空分录核算范围
     *
     * @param sourcesByGroup  出账节点按 groupid 索引
     * @param targetsByGroup  入账节点按 groupid 索引
     * @return 排序关系集合
     */
    Set<SortRelationInfo> buildCartesianEdges(
            Map<String, List<Map<String, Object>>> sourcesByGroup,
            Map<String, List<Map<String, Object>>> targetsByGroup) {
        return buildCartesianEdges(sourcesByGroup, targetsByGroup, loadEmptyEntryCalranges());
    }

    /**
     * 同一 groupid 内，对每个出账行与每个入账行生成排序关系，跳过维度键相同的组合（自环）。
     *
     * @param sourcesByGroup 出账节点按 groupid 索引
     * @param targetsByGroup 入账节点按 groupid 索引
     * @param emptyEntryCalranges 空分录核算范围集合
     * @return 排序关系集合
     */
    Set<SortRelationInfo> buildCartesianEdges(
            Map<String, List<Map<String, Object>>> sourcesByGroup,
            Map<String, List<Map<String, Object>>> targetsByGroup,
            Set<Long> emptyEntryCalranges) {

        Set<SortRelationInfo> sortRelations = new LinkedHashSet<>();

        // Groups are visited in HashMap order. A group with sources but no targets contributes
        // nothing, and target-only groups are never visited.
        for (Map.Entry<String, List<Map<String, Object>>> entry : sourcesByGroup.entrySet()) {
            String groupid = entry.getKey();
            List<Map<String, Object>> sources = entry.getValue();
            List<Map<String, Object>> targets = targetsByGroup.get(groupid);
            if (targets == null || targets.isEmpty()) {
                continue;
            }

            for (Map<String, Object> srcRow : sources) {
                // The source key is computed once per source row and the target key for each pair,
                // so a group with 2 sources and 3 targets yields at most 6 relations.
                String sdimensionkey = extractDimensionKey(srcRow, emptyEntryCalranges);
                for (Map<String, Object> tgtRow : targets) {
                    String tdimensionkey = extractDimensionKey(tgtRow, emptyEntryCalranges);
                    // 跳自环：s/t 指向同 dimKey 时跳过
                    if (sdimensionkey.equals(tdimensionkey)) {
                        continue;
                    }
                    SortRelationInfo info = buildSortRelationInfo(
                            srcRow, tgtRow, sdimensionkey, tdimensionkey, emptyEntryCalranges);
                    // A relation equal to one already added, under SortRelationInfo's equals, is
                    // dropped; otherwise build order is kept.
                    sortRelations.add(info);
                }
            }
        }

        return sortRelations;
    }

    /**
     * 从行 Map 中提取 dimensionKey（用于构建边和自环判断）。
     *
     * @param row 行数据 Map
     * @return dimensionKey 字符串
     */
    private String extractDimensionKey(Map<String, Object> row, Set<Long> emptyEntryCalranges) {
        // Missing or non-numeric ids become 0 and missing setting strings become "", so a row
        // lacking them still gets a key instead of failing.
        long costaccount = toLong(row.get("costaccount"));
        long material = toLong(row.get("material"));
        long calrange = toLong(row.get("calrange"));
        String dividebasis = toStr(row.get("dividebasisstr"));
        String caldimension = toStr(row.get("caldimensionstr"));
        // The divide-basis part is filled only for empty-entry ranges, while the calc-dimension
        // part always reflects the row's configured fields.
        String divideBasisValue = buildDivideBasisValue(calrange, emptyEntryCalranges, row, dividebasis);
        String calDimensionValue = buildDimensionValueStr(row, caldimension);
        return buildDimensionKey(costaccount, material, calrange, calDimensionValue, divideBasisValue);
    }

    /**
     * 从 s/t 侧节点 Map 构建 SortRelationInfo
     *
     * @param srcRow       s 侧节点行
     * @param tgtRow       t 侧节点行
     * @param sdimensionkey s 侧维度键
     * @param tdimensionkey t 侧维度键
     * @param emptyEntryCalranges 空分录核算范围 ID 集合
     * @return SortRelationInfo
     */
    private SortRelationInfo buildSortRelationInfo(
            Map<String, Object> srcRow, Map<String, Object> tgtRow,
            String sdimensionkey, String tdimensionkey,
            Set<Long> emptyEntryCalranges) {

        SortRelationInfo info = new SortRelationInfo();
        info.setSdimensionkey(sdimensionkey);
        info.setTdimensionkey(tdimensionkey);

        // s 侧字段
        info.setsCostaccount(toLong(srcRow.get("costaccount")));
        info.setsCalorg(toLong(srcRow.get("calorg")));
        info.setsCalrange(toLong(srcRow.get("calrange")));
        info.setsMaterial(toLong(srcRow.get("material")));
        info.setsPeriod(toLong(srcRow.get("periodid")));
        info.setsAccounttype(toStr(srcRow.get("accounttype")));
        String sDividebasis = toStr(srcRow.get("dividebasisstr"));
        String sCaldimension = toStr(srcRow.get("caldimensionstr"));
        info.setsDividebasis(sDividebasis);
        info.setsCaldimension(sCaldimension);
        // 从行数据动态构建 divideBasisValue 和 calDimensionValue，不依赖固定字段名
        info.setsDividebasisval(buildDivideBasisValue(toLong(srcRow.get("calrange")), emptyEntryCalranges, srcRow, sDividebasis));
        info.setsCaldimensionval(buildDimensionValueStr(srcRow, sCaldimension));
        // A date that is not a java.util.Date instance becomes null and sorts first in
        // orderRelationsByDate.
        info.setsBookdate(toDate(srcRow.get("bookdate")));
        info.setsAuditdate(toDate(srcRow.get("auditdate")));
        info.setsBizbillid(toLong(srcRow.get("bizbillid")));
        info.setsBillno(toStr(srcRow.get("billno")));
        info.setsBizentity(toStr(srcRow.get("bizentity")));
        info.setsStorageorgunit(toLong(srcRow.get("storageorgunit")));
        info.setsWarehouse(toLong(srcRow.get("warehouse")));
        info.setsBaseqty(toBigDecimal(srcRow.get("baseqty")));
        info.setsUnitactualcost(toBigDecimal(srcRow.get("unitactualcost")));
        info.setsActualcost(toBigDecimal(srcRow.get("actualcost")));
        info.setsBaseunit(toLong(srcRow.get("baseunit")));
        info.setsLocalcurrency(toLong(srcRow.get("localcurrency")));
        info.setsDividebasisid(toLong(srcRow.get("dividebasisid")));
        info.setsCaldimensionid(toLong(srcRow.get("caldimensionid")));

        // t 侧字段
        info.settCostaccount(toLong(tgtRow.get("costaccount")));
        info.settCalorg(toLong(tgtRow.get("calorg")));
        info.settCalrange(toLong(tgtRow.get("calrange")));
        info.settMaterial(toLong(tgtRow.get("material")));
        info.settPeriod(toLong(tgtRow.get("periodid")));
        info.settAccounttype(toStr(tgtRow.get("accounttype")));
        String tDividebasis = toStr(tgtRow.get("dividebasisstr"));
        String tCaldimension = toStr(tgtRow.get("caldimensionstr"));
        info.settDividebasis(tDividebasis);
        info.settCaldimension(tCaldimension);
        // 从行数据动态构建 divideBasisValue 和 calDimensionValue，不依赖固定字段名
        info.settDividebasisval(buildDivideBasisValue(toLong(tgtRow.get("calrange")), emptyEntryCalranges, tgtRow, tDividebasis));
        info.settCaldimensionval(buildDimensionValueStr(tgtRow, tCaldimension));
        info.settBookdate(toDate(tgtRow.get("bookdate")));
        info.settAuditdate(toDate(tgtRow.get("auditdate")));
        info.settBizbillid(toLong(tgtRow.get("bizbillid")));
        info.settBillno(toStr(tgtRow.get("billno")));
        info.settBizentity(toStr(tgtRow.get("bizentity")));
        info.settStorageorgunit(toLong(tgtRow.get("storageorgunit")));
        info.settWarehouse(toLong(tgtRow.get("warehouse")));
        info.settBaseqty(toBigDecimal(tgtRow.get("baseqty")));
        info.settUnitactualcost(toBigDecimal(tgtRow.get("unitactualcost")));
        info.settActualcost(toBigDecimal(tgtRow.get("actualcost")));
        info.settBaseunit(toLong(tgtRow.get("baseunit")));
        info.settLocalcurrency(toLong(tgtRow.get("localcurrency")));
        info.settDividebasisid(toLong(tgtRow.get("dividebasisid")));
        info.settCaldimensionid(toLong(tgtRow.get("caldimensionid")));

        return info;
    }

    // ---- 类型转换工具方法 ----

    private Date toDate(Object value) {
        // Only Date instances pass through; null and any other type, such as a date string, give
        // null.
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        return null;
    }

    /**
     * Null and unparsable text give 0, which later code treats as not set: setIfPositive skips it
     * and the key holds 0. Numbers are truncated by longValue, so 3.9 gives 3.
     */
    private long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Null becomes "" rather than "null", so a missing setting string splits into no fields.
     */
    private String toStr(Object value) {
        return value != null ? String.valueOf(value) : "";
    }

    /**
     * BigDecimal values pass through unchanged; other numbers go through their double value, so
     * Integer 3 becomes 3.0. Text is parsed, and unparsable text gives null.
     */
    private BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        try {
            return new BigDecimal(String.valueOf(value));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ==================== [方法] 排序结果生成 ====================

    /**
     * 将 Tarjan 计算结果转换为 SortResultEntry 列表。
     *
     * <ul>
     *   <li>WCC（弱连通分量）：对边集做并查集得到，每个 WCC 分配一个 sortlistid 与一个 groupno</li>
     *   <li>节点顺序：按 sccId 降序，同 SCC 内按 dfn 升序</li>
     *   <li>环标记：WCC 内存在节点数大于 1 的 SCC 时 isLoop=true</li>
     *   <li>WCC 内只有一个 headKey 时：groupno=-1，groupseq={@link #DEFAULT_INNER_GROUP_SEQ}，seq 连续编号</li>
     *   <li>否则按 headKey 分组，每组 groupseq 递增，组内 seq 从 1 重新编号</li>
     * </ul>
     *
     * @param engine       已执行 {@code solve()} 的 TarjanSortEngine
     * @param nodeInfoMap  维度键 → 节点维度信息
     * @param nodeIndexMap 维度键 → 节点索引（1-based）
     * @return SortResultEntry 列表
     */
    List<SortResultEntry> generateSortResults(TarjanSortEngine engine, Map<String, NodeDimensionInfo> nodeInfoMap,
                                              Map<String, Integer> nodeIndexMap) {
        // No nodes means no relations, and an empty list is returned before any ids are generated.
        int n = engine.getNodeCount();
        List<SortResultEntry> results = new ArrayList<>();
        if (n == 0) {
            return results;
        }

        // Reverse lookup from engine index back to dimension key.
        Map<Integer, String> indexToKeyMap = new HashMap<>(nodeIndexMap.size());
        for (Map.Entry<String, Integer> e : nodeIndexMap.entrySet()) {
            indexToKeyMap.put(e.getValue(), e.getKey());
        }

        // 并查集求弱连通分量
        int[] parent = new int[n + 1];
        // Slot 0 is left unused so node indices can address the array directly.
        for (int i = 1; i <= n; i++) {
            parent[i] = i;
        }
        // The union ignores edge direction, so nodes end up in one component when any chain of
        // relations links them; edges 1→2 and 3→2 join 1, 2 and 3.
        engine.forEachEdge((u, v) -> unionDsu(parent, u, v));

        // 按 sccId 降序、dfn 升序排列节点
        List<Integer> orderedNodes = new ArrayList<>(n);
        for (int v = 1; v <= n; v++) {
            // Nodes for which the engine reports an SCC id of 0 or below are left out of the
            // results entirely.
            if (engine.getSccOf(v) > 0) {
                orderedNodes.add(v);
            }
        }
        orderedNodes.sort((a, b) -> {
            // Higher SCC ids come first, and ties go to the lower dfn. Nodes with (scc, dfn) of
            // (1,1), (2,3) and (2,2) are ordered (2,2), (2,3), (1,1).
            int c = Integer.compare(engine.getSccOf(b), engine.getSccOf(a));
            if (c != 0) {
                return c;
            }
            return Integer.compare(engine.getDfn(a), engine.getDfn(b));
        });

        // The LinkedHashMap orders components by the position of their first node in the sorted
        // list, and each component's list keeps the sorted node order.
        Map<Integer, List<Integer>> wccNodes = new LinkedHashMap<>();
        for (int v : orderedNodes) {
            // findDsu halves paths as it walks, so the parent array also changes here.
            int root = findDsu(parent, v);
            wccNodes.computeIfAbsent(root, k -> new ArrayList<>()).add(v);
        }

        int wccCount = wccNodes.size();
        if (wccCount == 0) {
            return results;
        }

        // One sortlistid per component is fetched in a single batch. A groupno is drawn from
        // IDGenerator for each component, including components that end up with groupno -1.
        IDGenerator groupNoGen = new IDGenerator("t_cal_sortresult");
        long[] sortListIds = DBServiceHelper.genLongIds("cal_sortresult", wccCount);
        int sortListIdx = 0;
        for (List<Integer> wcc : wccNodes.values()) {
            // sortListIdx advances for every component, including those later skipped for lacking
            // node info, so ids stay paired with components by position.
            long sortlistid = sortListIds[sortListIdx++];
            long groupno = groupNoGen.getId();

            List<NodeDimensionInfo> nodesInfo = new ArrayList<>(wcc.size());
            Set<String> headKeys = new HashSet<>(nodeInfoMap.size());
            boolean isLoop = false;
            Set<Integer> seenSccs = new HashSet<>(engine.getSccCount());
            for (int v : wcc) {
                String dimKey = indexToKeyMap.get(v);
                // A node without info is logged and skipped; it produces no entry and affects
                // neither isLoop nor headKeys.
                NodeDimensionInfo info = dimKey != null ? nodeInfoMap.get(dimKey) : null;
                if (info == null) {
                    logger.warn("generateSortResults: no dimension info for nodeIdx=" + v);
                    continue;
                }
                nodesInfo.add(info);
                headKeys.add(info.getHeadKey());
                int sccId = engine.getSccOf(v);
                // seenSccs ensures each SCC's size is checked once per component; a single SCC
                // with two or more nodes marks the whole component as a loop.
                if (seenSccs.add(sccId) && engine.getSccNodes(sccId).size() > 1) {
                    isLoop = true;
                }
            }
            if (nodesInfo.isEmpty()) {
                continue;
            }

            // A single headKey means every node shares account, org, range, material, account type
            // and period.
            boolean isInnerSort = headKeys.size() == 1;
            if (isInnerSort) {
                int seq = 1;
                for (NodeDimensionInfo info : nodesInfo) {
                    // Such a component gets groupno -1 and groupseq 99999999 (the constant fits in
                    // int), with seq 1..k in sorted node order.
                    SortResultEntry entry = buildSortResultEntry(info, -1L, (int) DEFAULT_INNER_GROUP_SEQ,
                            sortlistid, seq++, isLoop);
                    results.add(entry);
                }
                continue;
            }

            // 多个 headKey：按 headKey 分组，组间 groupseq 递增，组内 seq 重新编号
            Map<String, List<NodeDimensionInfo>> headKeyClusters = new LinkedHashMap<>(headKeys.size() * 2);
            // Clusters follow the first appearance of each headKey among the sorted nodes. Head
            // keys H1, H2, H1 give H1 with groupseq 1 and seq 1, 2, then H2 with groupseq 2 and
            // seq 1, all sharing the component's groupno and sortlistid.
            for (NodeDimensionInfo info : nodesInfo) {
                headKeyClusters.computeIfAbsent(info.getHeadKey(), k -> new ArrayList<>()).add(info);
            }
            int groupseq = 0;
            for (List<NodeDimensionInfo> cluster : headKeyClusters.values()) {
                groupseq++;
                int seq = 0;
                for (NodeDimensionInfo info : cluster) {
                    seq++;
                    SortResultEntry entry = buildSortResultEntry(info, groupno, groupseq, sortlistid, seq, isLoop);
                    results.add(entry);
                }
            }
        }

        logger.info("generateSortResults: generated " + results.size() + " entries from " + wccCount + " WCCs");
        return results;
    }

    /**
     * 并查集查找（路径减半）
     */
    private int findDsu(int[] parent, int x) {
        // Path halving points x at its grandparent on each step. With parent[3]=2, parent[2]=1 and
        // parent[1]=1, findDsu(3) sets parent[3]=1 and returns 1.
        while (parent[x] != x) {
            parent[x] = parent[parent[x]];
            x = parent[x];
        }
        return x;
    }

    /**
     * 并查集合并，较小的根作为新根
     */
    private void unionDsu(int[] parent, int a, int b) {
        int ra = findDsu(parent, a);
        int rb = findDsu(parent, b);
        if (ra == rb) {
            return;
        }
        // Keeping the smaller root makes each component's root its smallest node index; a union of
        // 3 and 1 sets parent[3]=1.
        if (ra < rb) {
            parent[rb] = ra;
        } else {
            parent[ra] = rb;
        }
    }

    /**
     * groupIdSeed 不再使用，转调 {@link #generateSortResults(TarjanSortEngine, Map, Map)}。
     */
    @Deprecated
    List<SortResultEntry> generateSortResults(TarjanSortEngine engine, Map<String, NodeDimensionInfo> nodeInfoMap,
                                              Map<String, Integer> nodeIndexMap, long groupIdSeed) {
        // The seed plays no part in the result.
        return generateSortResults(engine, nodeInfoMap, nodeIndexMap);
    }

    /**
     * Copies the node info as it is; the numbering arguments come from generateSortResults.
     */
    private SortResultEntry buildSortResultEntry(NodeDimensionInfo nodeInfo, long groupno, int groupseq,
                                                 long sortlistid, int seq, boolean isLoop) {
        SortResultEntry entry = new SortResultEntry();
        entry.setCostaccount(nodeInfo.getCostaccount());
        entry.setCalorg(nodeInfo.getCalorg());
        entry.setCalrange(nodeInfo.getCalrange());
        entry.setMaterial(nodeInfo.getMaterial());
        entry.setAccounttype(nodeInfo.getAccounttype());
        entry.setPeriod(nodeInfo.getPeriod());
        entry.setDimensionKey(nodeInfo.getDimensionKey());
        entry.setDividebasis(nodeInfo.getDividebasis());
        entry.setCaldimension(nodeInfo.getCaldimension());
        entry.setDividebasisvalue(nodeInfo.getDividebasisvalue());
        entry.setCaldimensionvalue(nodeInfo.getCaldimensionvalue());
        entry.setDimFieldValues(nodeInfo.getDimFieldValues());
        entry.setGroupno(groupno);
        entry.setGroupseq(groupseq);
        entry.setSortlistid(sortlistid);
        entry.setSeq(seq);
        entry.setLoop(isLoop);
        return entry;
    }

    // ==================== [方法] 排序结果落库 ====================

    /**
     * 先删后存排序结果（不含环信息），单事务。
     */
    @Deprecated
    void saveSortResults(List<SortResultEntry> sortResults, Set<Long> costAccountIds, Long periodId) {
        // Unlike persistSortAndLoopInfo, this deletes only the given accounts, without widening by
        // old sortlistid, and saves no loop rows. The objects are built before the transaction
        // opens.
        List<DynamicObject> saveList = buildSortResultDynamicObjects(sortResults);
        // requiresNew gives its own transaction. Any exception marks it for rollback and is
        // rethrown as a KDBizException carrying the cause message.
        try (TXHandle tx = TX.requiresNew("kd.fi.cal.mservice.sort.saveSortResults")) {
            try {
                deleteSortLoopByCostAccounts(costAccountIds);
                deleteSortResultByCostAccounts(costAccountIds);
                if (!saveList.isEmpty()) {
                    // Saves in chunks of 200, so 450 objects go as 200, 200 and 50.
                    int batchSize = 200;
                    for (int i = 0; i < saveList.size(); i += batchSize) {
                        int end = Math.min(i + batchSize, saveList.size());
                        SaveServiceHelper.save(saveList.subList(i, end).toArray(new DynamicObject[0]));
                    }
                }
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(String.format(
                        ResManager.loadKDString("智能排序结果保存失败：%1$s", "SortServiceImpl_2", "fi-cal-mservice"),
                        e.getMessage()));
            }
        }
    }

    /**
     * 按 sortlistid + headKey 聚合排序结果，每组生成一条 cal_sortresult 及其明细分录。
     */
    private List<DynamicObject> buildSortResultDynamicObjects(List<SortResultEntry> sortResults) {
        if (sortResults == null || sortResults.isEmpty()) {
            return Collections.emptyList();
        }
        // Entries are grouped by sortlistid plus their head key, one saved header per group; the
        // LinkedHashMap keeps the order of sortResults.
        Map<String, List<SortResultEntry>> groupedResults = new LinkedHashMap<>();
        for (SortResultEntry entry : sortResults) {
            String groupKey = entry.getSortlistid() + "_" + entry.getHeadKey();
            groupedResults.computeIfAbsent(groupKey, k -> new ArrayList<>()).add(entry);
        }

        List<DynamicObject> saveList = new ArrayList<>(groupedResults.size());
        for (Map.Entry<String, List<SortResultEntry>> groupEntry : groupedResults.entrySet()) {
            List<SortResultEntry> entries = groupEntry.getValue();
            // Header fields are taken only from the first entry of each group.
            SortResultEntry firstEntry = entries.get(0);

            DynamicObject sortResult = BusinessDataServiceHelper.newDynamicObject("cal_sortresult");
            sortResult.set("groupno", firstEntry.getGroupno());
            sortResult.set("groupseq", firstEntry.getGroupseq());
            sortResult.set("headcalorg_id", firstEntry.getCalorg());
            sortResult.set("costaccount_id", firstEntry.getCostaccount());
            sortResult.set("calrange_id", firstEntry.getCalrange());
            sortResult.set("material_id", firstEntry.getMaterial());
            sortResult.set("period_id", firstEntry.getPeriod());
            sortResult.set("accounttype", firstEntry.getAccounttype());
            sortResult.set("sortlistid", firstEntry.getSortlistid());
            // isloop is stored as the text "1" or "0".
            sortResult.set("isloop", firstEntry.isLoop() ? "1" : "0");

            DynamicObjectCollection entryCollection = sortResult.getDynamicObjectCollection("entryentity");
            for (SortResultEntry sortEntry : entries) {
                DynamicObject entryObj = entryCollection.addNew();
                entryObj.set("dimension", sortEntry.getDimensionKey());
                entryObj.set("dividebasis", sortEntry.getDividebasis());
                entryObj.set("caldimension", sortEntry.getCaldimension());
                entryObj.set("dividebasisvalue", sortEntry.getDividebasisvalue());
                entryObj.set("caldimensionvalue", sortEntry.getCaldimensionvalue());
                entryObj.set("seq", sortEntry.getSeq());
                // 写入该节点配置的维度字段值
                Map<String, Object> dimFieldValues = sortEntry.getDimFieldValues();
                if (dimFieldValues != null && !dimFieldValues.isEmpty()) {
                    // Only the fields configured in this entry's own divide basis and calc
                    // dimension are written, and null values are skipped; other global fields
                    // present in dimFieldValues are not written.
                    Set<String> entryDimFields = collectEntryDimFields(sortEntry.getDividebasis(),
                            sortEntry.getCaldimension());
                    for (String dim : entryDimFields) {
                        Object value = dimFieldValues.get(dim);
                        if (value != null) {
                            entryObj.set(dim, value);
                        }
                    }
                }
            }
            saveList.add(sortResult);
        }
        return saveList;
    }

    /**
     * Returns the union of both field lists in order, with repeats removed.
     */
    private Set<String> collectEntryDimFields(String dividebasis, String caldimension) {
        Set<String> fields = new LinkedHashSet<>();
        addCsvFields(fields, dividebasis);
        addCsvFields(fields, caldimension);
        return fields;
    }

    /**
     * 将逗号分隔的字段字符串添加到字段集合中，过滤空值和空串。
     */
    private void addCsvFields(Set<String> fields, String csv) {
        if (csv == null || csv.isEmpty()) {
            return;
        }
        for (String f : csv.split(",")) {
            String trimmed = f.trim();
            if (!trimmed.isEmpty()) {
                fields.add(trimmed);
            }
        }
    }

    /**
     * 单事务先删后存排序结果与环信息；删除范围按旧排序结果的 sortlistid 扩展。
     */
    void persistSortAndLoopInfo(List<SortResultEntry> sortResults, Set<SortRelationInfo> sortRelations,
                                TarjanSortEngine engine, Set<Long> costAccountIds, Long periodId) {
        // Both record lists are built before the transaction starts, so a failure while building
        // deletes nothing.
        List<DynamicObject> sortResultRecords = buildSortResultDynamicObjects(sortResults);
        List<DynamicObject> loopInfoRecords = buildSortLoopInfoRecords(sortRelations, engine);
        logger.info("persistSortAndLoopInfo: periodId=" + periodId + ", costAccountIds=" + costAccountIds
                + ", sortResultRecords=" + sortResultRecords.size() + ", loopInfoRecords=" + loopInfoRecords.size());

        try (TXHandle tx = TX.requiresNew("kd.fi.cal.mservice.sort.persistSortAndLoopInfo")) {
            try {
                // Widening by old sortlistid removes whole old sort lists even when only some of
                // their accounts are being sorted again: input {A}, where an old list held A and
                // B, deletes rows for both. A failure of the widening queries falls back to the
                // input accounts instead of aborting.
                Set<Long> deleteScope = expandAccountsByOldSortResult(costAccountIds);
                logger.info("persistSortAndLoopInfo: deleteScope(expanded by old sortlistid)=" + deleteScope);
                // Loop rows are removed when either side's account is in scope; results are
                // removed by their header account.
                deleteSortLoopByCostAccounts(deleteScope);
                deleteSortResultByCostAccounts(deleteScope);

                if (!sortResultRecords.isEmpty()) {
                    // Saves in chunks of 200, so 450 records go as 200, 200 and 50; loop rows are
                    // saved the same way after all results.
                    int batchSize = 200;
                    for (int i = 0; i < sortResultRecords.size(); i += batchSize) {
                        int end = Math.min(i + batchSize, sortResultRecords.size());
                        List<DynamicObject> batch = sortResultRecords.subList(i, end);
                        SaveServiceHelper.save(batch.toArray(new DynamicObject[0]));
                    }
                }
                if (!loopInfoRecords.isEmpty()) {
                    int batchSize = 200;
                    for (int i = 0; i < loopInfoRecords.size(); i += batchSize) {
                        int end = Math.min(i + batchSize, loopInfoRecords.size());
                        List<DynamicObject> batch = loopInfoRecords.subList(i, end);
                        SaveServiceHelper.save(batch.toArray(new DynamicObject[0]));
                    }
                }
            } catch (Exception e) {
                tx.markRollback();
                logger.error("persistSortAndLoopInfo: transaction rollback due to exception", e);
                // After the rollback is marked, runtime exceptions are rethrown unchanged and only
                // checked exceptions are wrapped.
                throw e instanceof RuntimeException ? (RuntimeException) e
                        : new KDBizException(String.format(
                        ResManager.loadKDString("智能排序结果保存失败：%1$s", "SortServiceImpl_2", "fi-cal-mservice"),
                        e.getMessage()));
            }
        }
        logger.info("persistSortAndLoopInfo: completed");
    }

    /**
     * 两端位于同一个节点数大于 1 的 SCC 的关系，生成环信息记录。
     */
    private List<DynamicObject> buildSortLoopInfoRecords(Set<SortRelationInfo> sortRelations, TarjanSortEngine engine) {
        if (sortRelations == null || sortRelations.isEmpty() || engine == null) {
            return Collections.emptyList();
        }
        List<DynamicObject> records = new ArrayList<>(sortRelations.size());
        for (SortRelationInfo rel : sortRelations) {
            int sScc = rel.getsSccId();
            int tScc = rel.gettSccId();
            // A relation becomes a loop row only when both ends carry the same positive SCC id and
            // that SCC has more than one node. Relations between different SCCs of one component
            // are not recorded.
            if (sScc > 0 && tScc > 0 && sScc == tScc && engine.getSccNodes(sScc).size() > 1) {
                records.add(buildSortLoopInfoRecord(rel));
            }
        }
        return records;
    }

    /**
     * 为排序关系写入两端的 SCC 编号，以及源端（无则目标端）所属的 sortlistid、groupno。
     */
    void tagSortRelationsWithSccAndSortlist(Set<SortRelationInfo> sortRelations, TarjanSortEngine engine,
                                            List<SortResultEntry> sortResults, Map<String, Integer> nodeIndexMap) {
        // Each dimension key maps to {sortlistid, groupno} from its first result entry.
        Map<String, long[]> key2SortInfo = new HashMap<>();
        if (sortResults != null) {
            for (SortResultEntry entry : sortResults) {
                if (entry.getDimensionKey() != null) {
                    key2SortInfo.putIfAbsent(entry.getDimensionKey(),
                            new long[]{entry.getSortlistid(), entry.getGroupno()});
                }
            }
        }
        for (SortRelationInfo rel : sortRelations) {
            Integer srcIdx = nodeIndexMap.get(rel.getSdimensionkey());
            Integer tgtIdx = nodeIndexMap.get(rel.getTdimensionkey());
            // A key missing from nodeIndexMap leaves that side's SCC id as it was.
            if (srcIdx != null) {
                rel.setsSccId(engine.getSccOf(srcIdx));
            }
            if (tgtIdx != null) {
                rel.settSccId(engine.getSccOf(tgtIdx));
            }
            // Both ends of a relation lie in one weakly connected component and so share
            // sortlistid and groupno; the target fallback matters only when the source node
            // produced no result entry.
            long[] info = key2SortInfo.get(rel.getSdimensionkey());
            if (info == null) {
                info = key2SortInfo.get(rel.getTdimensionkey());
            }
            if (info != null) {
                rel.setSortlistid(info[0]);
                rel.setGroupno(info[1]);
            }
        }
    }

    /**
     * 探测 cal_sortloop_info 元数据是否含 ssccn/tsccn 字段，结果缓存在实例上。
     */
    private boolean isSortLoopSccnFieldsAvailable() {
        // null means not yet probed; the true or false result is kept for the lifetime of this
        // instance.
        if (sortLoopSccnFieldsAvailable != null) {
            return sortLoopSccnFieldsAvailable;
        }
        try {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_sortloop_info");
            // Both ssccn and tsccn must exist; either one alone counts as absent.
            boolean has = entityType.getAllFields().containsKey("ssccn")
                    && entityType.getAllFields().containsKey("tsccn");
            if (!has) {
                logger.warn("buildSortLoopInfoRecord: cal_sortloop_info 元数据上未发现 ssccn/tsccn 字段，本次落库跳过这两个字段。建议刷新元数据并补齐 DB 列 fssccn/ftsccn。");
            }
            sortLoopSccnFieldsAvailable = has;
        } catch (Exception ex) {
            logger.warn("buildSortLoopInfoRecord: 探测 ssccn/tsccn 字段失败，本次落库跳过这两个字段", ex);
            // A failed probe is cached as false and is not retried on this instance.
            sortLoopSccnFieldsAvailable = Boolean.FALSE;
        }
        return sortLoopSccnFieldsAvailable;
    }

    private DynamicObject buildSortLoopInfoRecord(SortRelationInfo rel) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cal_sortloop_info");
        // groupno and sortlistid are read from the relation, so tagSortRelationsWithSccAndSortlist
        // must have run first.
        record.set("groupno", rel.getGroupno());
        record.set("sortlistid", rel.getSortlistid());
        // SCC ids are widened from int to long and written only when the entity defines both
        // fields.
        if (isSortLoopSccnFieldsAvailable()) {
            record.set("ssccn", (long) rel.getsSccId());
            record.set("tsccn", (long) rel.gettSccId());
        }
        record.set("sdimensionkey", rel.getSdimensionkey());
        record.set("tdimensionkey", rel.getTdimensionkey());

        // s 侧字段
        setIfPositive(record, "scalorg", rel.getsCalorg());
        setIfPositive(record, "scostaccount", rel.getsCostaccount());
        setIfNotEmpty(record, "sbizentityobject", rel.getsBizentity());
        // Bill numbers, value strings and amounts are written as they are, even when empty or
        // null, while reference ids go through setIfPositive, so 0 leaves the reference empty.
        record.set("sbillno", rel.getsBillno());
        setIfPositive(record, "smaterial", rel.getsMaterial());
        setIfPositive(record, "sstorageorgunit", rel.getsStorageorgunit());
        setIfPositive(record, "swarehouse", rel.getsWarehouse());
        setIfPositive(record, "scalrange", rel.getsCalrange());
        setIfPositive(record, "sdividebasis", rel.getsDividebasisid());
        setIfPositive(record, "scaldimension", rel.getsCaldimensionid());
        record.set("sdividebasisvalue", rel.getsDividebasisval());
        record.set("scaldimensionvalue", rel.getsCaldimensionval());
        setIfPositive(record, "sbaseunit", rel.getsBaseunit());
        setIfPositive(record, "slocalcurrency", rel.getsLocalcurrency());
        record.set("sbaseqty", rel.getsBaseqty());
        record.set("sunitactualcost", rel.getsUnitactualcost());
        record.set("sactualcost", rel.getsActualcost());
        // period is taken from the source side only.
        setIfPositive(record, "period", rel.getsPeriod());

        // t 侧字段
        setIfPositive(record, "tcalorg", rel.gettCalorg());
        setIfPositive(record, "tcostaccount", rel.gettCostaccount());
        setIfNotEmpty(record, "tbizentityobject", rel.gettBizentity());
        record.set("tbillno", rel.gettBillno());
        setIfPositive(record, "tmaterial", rel.gettMaterial());
        setIfPositive(record, "tstorageorgunit", rel.gettStorageorgunit());
        setIfPositive(record, "twarehouse", rel.gettWarehouse());
        setIfPositive(record, "tcalrange", rel.gettCalrange());
        setIfPositive(record, "tdividebasis", rel.gettDividebasisid());
        setIfPositive(record, "tcaldimension", rel.gettCaldimensionid());
        record.set("tdividebasisvalue", rel.gettDividebasisval());
        record.set("tcaldimensionvalue", rel.gettCaldimensionval());
        setIfPositive(record, "tbaseunit", rel.gettBaseunit());
        setIfPositive(record, "tlocalcurrency", rel.gettLocalcurrency());
        record.set("tbaseqty", rel.gettBaseqty());
        record.set("tunitactualcost", rel.gettUnitactualcost());
        record.set("tactualcost", rel.gettActualcost());
        return record;
    }

    /**
     * 值大于 0 时写入基础资料字段 key_id
     */
    private void setIfPositive(DynamicObject record, String key, long value) {
        // A value of 0 means missing, as toLong yields it for absent input, so the reference stays
        // unset. The key gains an _id suffix, so "scalorg" is written as "scalorg_id".
        if (value > 0L) {
            record.set(key + "_id", value);
        }
    }

    /**
     * 值非空时写入基础资料字段 key_id
     */
    private void setIfNotEmpty(DynamicObject record, String key, String value) {
        // bizentity is a text id, so a non-empty test takes the place of the positivity test.
        if (value != null && !value.isEmpty()) {
            record.set(key + "_id", value);
        }
    }

    /**
     * 查出这些成本账簿旧排序结果的 sortlistid，再把同一 sortlistid 下的所有成本账簿并入删除范围；
     * 查询失败时仅返回输入的成本账簿。
     */
    private Set<Long> expandAccountsByOldSortResult(Set<Long> costAccountIds) {
        // Empty input gives an empty set, which makes both delete methods skip.
        Set<Long> result = new HashSet<>();
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            return result;
        }
        result.addAll(costAccountIds);
        try {
            Set<Long> sortListIds = new HashSet<>();
            QFilter acctFilter = new QFilter("costaccount", "in", costAccountIds);
            // First query: all sortlistids currently stored for the accounts, ignoring null and
            // zero.
            DataSet sortListDs = QueryServiceHelper.queryDataSet(ALGO_KEY + ".expandOldSortlist",
                    "cal_sortresult", "sortlistid", acctFilter.toArray(), null);
            try {
                for (Row row : sortListDs) {
                    Long sortlistid = row.getLong("sortlistid");
                    if (sortlistid != null && sortlistid != 0L) {
                        sortListIds.add(sortlistid);
                    }
                }
            } finally {
                sortListDs.close();
            }
            // With no old lists there is nothing to widen.
            if (sortListIds.isEmpty()) {
                return result;
            }

            // Second query: each account found in those lists joins the delete scope.
            QFilter sortListFilter = new QFilter("sortlistid", "in", sortListIds);
            DataSet acctDs = QueryServiceHelper.queryDataSet(ALGO_KEY + ".expandOldAccounts",
                    "cal_sortresult", "costaccount", sortListFilter.toArray(), null);
            try {
                for (Row row : acctDs) {
                    Long acc = row.getLong("costaccount");
                    if (acc != null && acc != 0L) {
                        result.add(acc);
                    }
                }
            } finally {
                acctDs.close();
            }
        } catch (Exception e) {
            logger.warn("expandAccountsByOldSortResult: query old sortlistid failed, fallback to input accounts only, costAccountIds="
                    + costAccountIds, e);
        }
        return result;
    }

    private void deleteSortLoopByCostAccounts(Set<Long> costAccountIds) {
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            return;
        }
        // A loop row is deleted when either its source or its target account is in scope.
        QFilter filter = new QFilter("scostaccount", "in", costAccountIds)
                .or(new QFilter("tcostaccount", "in", costAccountIds));
        DeleteServiceHelper.delete("cal_sortloop_info", filter.toArray());
        logger.info("deleteSortLoopByCostAccounts: deleted by s/tcostaccount IN " + costAccountIds);
    }

    /**
     * An empty or null scope deletes nothing.
     */
    private void deleteSortResultByCostAccounts(Set<Long> costAccountIds) {
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            logger.info("deleteSortResultByCostAccounts: empty costAccountIds, skip delete");
            return;
        }
        QFilter filter = new QFilter("costaccount", "in", costAccountIds);
        DeleteServiceHelper.delete("cal_sortresult", filter.toArray());
        logger.info("deleteSortResultByCostAccounts: deleted old sort results for costAccountIds=" + costAccountIds);
    }

    /**
     * 排序节点的维度信息。
     */
    static class NodeDimensionInfo {
        /**
         * One instance per dimension key, filled from the first relation that names the key.
         */
        private String dimensionKey;
        private long costaccount;
        private long calorg;
        private long calrange;
        private long material;
        private String accounttype;
        private long period;
        private String dividebasis;
        private String caldimension;
        private String dividebasisvalue;
        private String caldimensionvalue;
        private Map<String, Object> dimFieldValues;

        /**
         * Nodes with equal head keys share one result header. Account 1, org 2, range 3, material
         * 4, type "A" and period 5 give "1_2_3_4_A_5"; a null account type appears as "null".
         */
        String getHeadKey() {
            return costaccount + "_" + calorg + "_" + calrange + "_"
                    + material + "_" + accounttype + "_" + period;
        }

        String getDimensionKey() { return dimensionKey; }
        void setDimensionKey(String dimensionKey) { this.dimensionKey = dimensionKey; }
        long getCostaccount() { return costaccount; }
        void setCostaccount(long costaccount) { this.costaccount = costaccount; }
        long getCalorg() { return calorg; }
        void setCalorg(long calorg) { this.calorg = calorg; }
        long getCalrange() { return calrange; }
        void setCalrange(long calrange) { this.calrange = calrange; }
        long getMaterial() { return material; }
        void setMaterial(long material) { this.material = material; }
        String getAccounttype() { return accounttype; }
        void setAccounttype(String accounttype) { this.accounttype = accounttype; }
        long getPeriod() { return period; }
        void setPeriod(long period) { this.period = period; }
        String getDividebasis() { return dividebasis; }
        void setDividebasis(String dividebasis) { this.dividebasis = dividebasis; }
        String getCaldimension() { return caldimension; }
        void setCaldimension(String caldimension) { this.caldimension = caldimension; }
        String getDividebasisvalue() { return dividebasisvalue; }
        void setDividebasisvalue(String dividebasisvalue) { this.dividebasisvalue = dividebasisvalue; }
        String getCaldimensionvalue() { return caldimensionvalue; }
        void setCaldimensionvalue(String caldimensionvalue) { this.caldimensionvalue = caldimensionvalue; }

        Map<String, Object> getDimFieldValues() {
            return dimFieldValues;
        }

        void setDimFieldValues(Map<String, Object> dimFieldValues) {
            this.dimFieldValues = dimFieldValues;
        }
    }

    /**
     * 构建维度键 → 节点维度信息的映射。
     * 重载版本：不含维度字段值。
     */
    Map<String, NodeDimensionInfo> buildNodeInfoMap(Set<SortRelationInfo> sortRelations) {
        // Every node then carries an empty dimension field map.
        return buildNodeInfoMap(sortRelations, Collections.emptyMap());
    }

    /**
     * 构建维度键 → 节点维度信息的映射。
     * 从 SortRelationInfo 提取 s 侧和 t 侧的节点信息。
     * 一个节点可能同时作为出账方和入账方出现，取第一次出现的信息即可。
     * 同时从 keyToRowMap 中提取维度字段值。
     *
     * @param sortRelations 排序关系集合
     * @param keyToRowMap   键 → 行数据 Map（用于提取维度字段值）
     * @return 维度键 → 节点维度信息
     */
    Map<String, NodeDimensionInfo> buildNodeInfoMap(Set<SortRelationInfo> sortRelations, Map<String, Map<String, Object>> keyToRowMap) {
        // Relations arrive in date order, so each node's info comes from the earliest relation
        // naming it, with the source side checked first.
        Map<String, NodeDimensionInfo> nodeInfoMap = new HashMap<>();
        for (SortRelationInfo rel : sortRelations) {
            // 构建 s 侧（出账）节点信息
            if (!nodeInfoMap.containsKey(rel.getSdimensionkey())) {
                NodeDimensionInfo srcInfo = new NodeDimensionInfo();
                srcInfo.setDimensionKey(rel.getSdimensionkey());
                srcInfo.setCostaccount(rel.getsCostaccount());
                srcInfo.setCalorg(rel.getsCalorg());
                srcInfo.setCalrange(rel.getsCalrange());
                srcInfo.setMaterial(rel.getsMaterial());
                srcInfo.setAccounttype(rel.getsAccounttype());
                srcInfo.setPeriod(rel.getsPeriod());
                srcInfo.setDividebasis(rel.getsDividebasis());
                srcInfo.setCaldimension(rel.getsCaldimension());
                srcInfo.setDividebasisvalue(rel.getsDividebasisval());
                srcInfo.setCaldimensionvalue(rel.getsCaldimensionval());
                // The field values come from the first joined row with this key, which may differ
                // from the row behind this relation, though the parts forming the key agree.
                srcInfo.setDimFieldValues(extractDimFieldValuesForKey(keyToRowMap, rel.getSdimensionkey()));
                nodeInfoMap.put(rel.getSdimensionkey(), srcInfo);
            }
            // 构建 t 侧（入账）节点信息
            if (!nodeInfoMap.containsKey(rel.getTdimensionkey())) {
                NodeDimensionInfo tgtInfo = new NodeDimensionInfo();
                tgtInfo.setDimensionKey(rel.getTdimensionkey());
                tgtInfo.setCostaccount(rel.gettCostaccount());
                tgtInfo.setCalorg(rel.gettCalorg());
                tgtInfo.setCalrange(rel.gettCalrange());
                tgtInfo.setMaterial(rel.gettMaterial());
                tgtInfo.setAccounttype(rel.gettAccounttype());
                tgtInfo.setPeriod(rel.gettPeriod());
                tgtInfo.setDividebasis(rel.gettDividebasis());
                tgtInfo.setCaldimension(rel.gettCaldimension());
                tgtInfo.setDividebasisvalue(rel.gettDividebasisval());
                tgtInfo.setCaldimensionvalue(rel.gettCaldimensionval());
                tgtInfo.setDimFieldValues(extractDimFieldValuesForKey(keyToRowMap, rel.getTdimensionkey()));
                nodeInfoMap.put(rel.getTdimensionkey(), tgtInfo);
            }
        }
        return nodeInfoMap;
    }

    /**
     * 构建键 → 行数据的映射（用于提取节点的维度字段值），同键取第一行。
     *
     * @param joinedRows       关联后的行列表
     * @param emptyEntryCalranges 空分录核算范围集合
     * @return 键 → 行数据 Map
     */
    Map<String, Map<String, Object>> buildKeyToRowMap(
            List<Map<String, Object>> joinedRows, Set<Long> emptyEntryCalranges) {
        Map<String, Map<String, Object>> keyToRowMap = new HashMap<>();
        for (Map<String, Object> row : joinedRows) {
            // Keys are derived exactly as in buildCartesianEdges, so they match the keys in
            // nodeInfoMap.
            String key = extractDimensionKey(row, emptyEntryCalranges);
            // Rows flagged as before-period are indexed too, so the first row for a key may be one
            // of them.
            keyToRowMap.putIfAbsent(key, row);
        }
        return keyToRowMap;
    }

    /**
     * 根据维度键从键 → 行数据 Map 中提取所有维度字段值（从行数据中动态采集）。
     *
     * @param keyToRowMap  键 → 行数据 Map
     * @param dimensionKey 维度键
     * @return 字段名 → 字段值 Map
     */
    private Map<String, Object> extractDimFieldValuesForKey(Map<String, Map<String, Object>> keyToRowMap, String dimensionKey) {
        // A key without a row gives an immutable empty map.
        Map<String, Object> row = keyToRowMap.get(dimensionKey);
        if (row == null) {
            return Collections.emptyMap();
        }
        // 全局维度字段 + 该行配置的分摊依据/核算维度字段
        Set<String> fieldNames = new LinkedHashSet<>(getAllDimFields());
        addCsvFields(fieldNames, toStr(row.get("dividebasisstr")));
        addCsvFields(fieldNames, toStr(row.get("caldimensionstr")));
        // 从行中提取各字段值
        Map<String, Object> result = new HashMap<>(fieldNames.size());
        // Every listed field gets an entry, null when the row lacks it;
        // buildSortResultDynamicObjects later skips the nulls.
        for (String f : fieldNames) {
            result.put(f, row.get(f));
        }
        return result;
    }
}
