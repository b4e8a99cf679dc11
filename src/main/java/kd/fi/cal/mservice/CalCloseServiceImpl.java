/*
 * Answers close-state questions for costing: close dates and start dates per owner, close dates
 * per accounting org, the latest current-period start per owner, and whether bills fall in
 * already-settled periods. Close dates come from leaf rows of cal_closeaccounttable. Start dates
 * come from cal_sysctrlentity per cost account, mapped to owners through the accounting-system
 * helpers. queryBillPeriod splits bill ids into batches of 2000 for doQueryBillPeriod, which reads
 * cost records under a sharding hint and compares each record's period with its cost account's
 * current period. Calls share no state beyond the logger.
 */
package kd.fi.cal.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.WriteLogHelper;
import kd.fi.cal.mservice.api.CalCloseService;

public class CalCloseServiceImpl implements CalCloseService {

    private static final Log logger = LogFactory.getLog(CalCloseServiceImpl.class);
    /**
     * 获取货主的关账日期、开始日期及已结束初始化的货主
     */
    @Override
    public Map<String, Map<Long, Object[]>>  getOwnerCloseDate(Set<Long> ownerIds) {

        logger.info("库存调用核算接口获取关账日期");
        // Three inner maps keyed by owner id: "closeDate" holds one-element arrays with the close
        // date, "startDate" holds [begin date, cost account number, cost account name], and
        // "hasInit" uses only its keys, with null values.
        Map<String, Map<Long, Object[]>> resultMap = new HashMap<>(2);
        resultMap.put("closeDate", new HashMap(16));
        resultMap.put("startDate", new HashMap(16));
        resultMap.put("hasInit", new HashMap(16));

        // 获取关账结束日期
        QFilter ownerf = new QFilter("owner", "in", ownerIds);
        ownerf.and("isleaf", "=", true);//只取末级组织
        // If one owner has several leaf rows, the later row's close date overwrites the earlier
        // one in the loop below.
        DynamicObjectCollection coll = QueryServiceHelper.query("cal_closeaccounttable", "owner,owner.name,owner.number,closedate", new QFilter[]{ownerf});

        for (DynamicObject info : coll) {
            resultMap.get("closeDate").put(info.getLong("owner"), new Object[]{info.getDate("closedate")});
        }

        // 获取账套下的核算科目集
        DataSet costAccountsData = AccountingSysHelper.getAccountingSysCostaccountDataSetByOwners(ownerIds);
        Set<Long> costAccountIds = new HashSet<Long>(16);
        // The copy is iterated so that costAccountsData itself is still available for the left
        // join below.
        for (Row row : costAccountsData.copy()) {
            costAccountIds.add(row.getLong("costaccount"));
        }

        // 查询核算科目对应的开始日期
        QFilter costAccountFilter = new QFilter("entry.costaccount.id", "in", costAccountIds);
        DataSet beginDateData = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_sysctrlentity", "entry.costaccount.id as costaccountid,entry.costaccount.name ," +
                        "entry.costaccount.number,entry.startperiod.begindate as startperioddate,entry.currentperiod.begindate as crtperioddate",
                new QFilter[]{costAccountFilter}, null);

        // begindate falls back to the start period's begin date when the account has no current
        // period yet, so uninitialized accounts still report a start.
        beginDateData = beginDateData.select("costaccountid,entry.costaccount.name,entry.costaccount.number," +
                "crtperioddate,case when crtperioddate is null then startperioddate else crtperioddate end as begindate");
        // The left join keeps every owner and cost account pair; pairs with no control-entity row
        // get null columns, which the number filter on the next step removes.
        DataSet ownerBeginDateData = costAccountsData.leftJoin(beginDateData)
                .on("costaccount", "costaccountid")
                .select(new String[]{"owner"},
                        new String[]{"entry.costaccount.name", "entry.costaccount.number", "begindate", "crtperioddate"})
                .finish();
        // Ascending order by begindate means later puts for the same owner overwrite earlier ones,
        // so each owner ends with its latest begin date. For example, dates of Jan 1 and Mar 1
        // leave Mar 1 and that account's number and name.
        ownerBeginDateData = ownerBeginDateData.filter("entry.costaccount.number is not null")
                .orderBy(new String[]{"begindate"});
        for (Row row : ownerBeginDateData) {
            // 核算科目已有当前期间，说明已结束初始化
            if (row.getDate("crtperioddate") != null) {
                // A single cost account with a current period is enough to mark the owner as
                // initialized.
                resultMap.get("hasInit").put(row.getLong("owner"), null);
            }
            // Rows without any begin date are skipped, so owners whose accounts all lack dates get
            // no "startDate" entry.
            if (row.getDate("begindate") != null) {
                // 获取最大的开始期间
                Date maxBeginDate = row.getDate("begindate");
                String costAccountNumber = row.getString("entry.costaccount.number");
                String costAccountName = row.getString("entry.costaccount.name");

                resultMap.get("startDate").put(row.getLong("owner"), new Object[]{maxBeginDate, costAccountNumber, costAccountName});
            }
        }

        for(Map.Entry<Long, Object[]> startDateEntry : resultMap.get("startDate").entrySet()){
            WriteLogHelper.writeInfoLog(logger,"ownerId："+startDateEntry.getKey()+",maxBeginDate:"+startDateEntry.getValue()[0]);
        }
        logger.info("已结束初始化的货主id："+resultMap.get("hasInit").keySet().toString());

        return resultMap;
    }
    /**
     * 根据核算组织获取关账日期
     */
    public Map<Long, Date> getAcctOrgCloseDate(Set<Long> acctOrgIds) {
        // Maps each accounting org to its close date. The close date is the latest one among the
        // owners that the org's accounting systems link to it.
        Map<Long, Date> acctOrgIdCloseDateMap = new HashMap<>(acctOrgIds.size());
        DynamicObjectCollection accSysColl = AccountingSysHelper.getAccountingSysColls(new ArrayList(acctOrgIds),null);
        Set<Long> ownerIds = new HashSet<Long>(16);
        Map<Long,Set<Long>> ownerIdAcctOrgIdsMap = new HashMap<>(acctOrgIds.size());
        for (DynamicObject accSysInfo : accSysColl) {
            // The link is many-to-many: one owner can serve several orgs, and one org can have
            // several owners.
            Set<Long> ownerIdAcctOrgIds = ownerIdAcctOrgIdsMap.computeIfAbsent(accSysInfo.getLong("ownerid"), k -> new HashSet<>(16));
            ownerIdAcctOrgIds.add(accSysInfo.getLong("calorgid"));
            ownerIds.add(accSysInfo.getLong("ownerid"));
        }
        QFilter ownerf = new QFilter("owner", "in", ownerIds);
        ownerf.and("isleaf", "=", true);//只取末级组织
        DynamicObjectCollection coll = QueryServiceHelper.query("cal_closeaccounttable", "owner,owner.name,owner.number,closedate", new QFilter[]{ownerf});
        for (DynamicObject info : coll) {
            Long ownerId = info.getLong("owner");
            // The query was filtered to owners taken from this map, so the lookup finds a set for
            // every returned row.
            Set<Long> ownerAcctOrgIds = ownerIdAcctOrgIdsMap.get(ownerId);

            for(Long acctOrgId : ownerAcctOrgIds){
                //一个组织对应多个货主时，取关账日期最大的
                Date maxCloseDate = acctOrgIdCloseDateMap.get(acctOrgId);
                // A stored null date counts as absent, because get returns null for it. If owner A
                // has no close date and owner B has one, the org ends with B's date.
                if(maxCloseDate == null){
                    acctOrgIdCloseDateMap.put(acctOrgId,info.getDate("closedate"));
                    continue;
                }

                // Only a strictly later, non-null date replaces the current maximum.
                if(info.getDate("closedate") != null && maxCloseDate.before(info.getDate("closedate"))){
                    acctOrgIdCloseDateMap.put(acctOrgId,info.getDate("closedate"));
                }
            }
        }

        return acctOrgIdCloseDateMap;
    }
    // 获取账套下核算科目最晚的当前期间开始日期
    public Map<Long, Object[]> getAcctPeriodStartDate(Set<Long> ownerIds) {

        // Returns null rather than an empty map for null or empty input, so callers must check for
        // null.
        if(null == ownerIds || ownerIds.size()==0){
            return null;
        }

        Map<Long,Object[]> resultMap = new HashMap<Long,Object[]>(ownerIds.size());
        for(Long ownerId: ownerIds){
            // Each owner costs one cost-account lookup and one query. Owners without cost accounts
            // are left out of the result.
            Long[] costAccountIds = AccountingSysHelper.getCostAccounts(ownerId);

            if(costAccountIds != null && costAccountIds.length>0){
                //按该账套组织下的核算科目过滤
                QFilter filter = new QFilter("entry.costaccount.id", "in", costAccountIds);
                //查询开始结账日期：ctrl实体的entry.currentperiod.begindate
                DataSet beginDateColl = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                        "cal_sysctrlentity","entry.costaccount.name,entry.costaccount.number,entry.currentperiod.begindate",
                        new QFilter[]{filter},null);

                // Rows are sorted ascending, and each row overwrites the owner's entry, so the
                // last row's begin date, number and name remain.
                beginDateColl = beginDateColl.orderBy(new String[]{"entry.currentperiod.begindate"});

                for(Row row : beginDateColl){
                    //获取最大的开始期间
                    Date maxBeginDate = row.getDate("entry.currentperiod.begindate");
                    String costaccountNumber = row.getString("entry.costaccount.number");
                    String costaccountName = row.getString("entry.costaccount.name");
                    resultMap.put(ownerId,new Object[]{maxBeginDate,costaccountNumber,costaccountName});
                }
            }
        }

        return resultMap;
    }

    @Override
    public Map<Long, Map<Boolean, String>> queryBillPeriod(String billEntity, Set<Long> bills) {
        // A blank entity name returns an empty map without querying.
        if (StringUtils.isEmpty(billEntity)) {
            return new HashMap<>();
        }
        // Ids are sent in chunks of 2000. For example, 4500 ids become batches of 2000, 2000 and
        // 500. The input is a Set, so batch results never share keys.
        if (bills != null && bills.size() != 0) {
            Iterator<Long> iterator = bills.iterator();
            Set<Long> billIds = new HashSet<>(2000);
            Map<Long, Map<Boolean, String>> result = new HashMap<>(bills.size());
            while (iterator.hasNext()) {
                billIds.add(iterator.next());
                if (billIds.size() == 2000) {
                    result.putAll(doQueryBillPeriod(billEntity, billIds));
                    // The set is cleared only after that batch's results have been copied into
                    // result.
                    billIds.clear();
                }
            }
            if (billIds.size() > 0) {
                result.putAll(doQueryBillPeriod(billEntity, billIds));
            }

            return result;
        } else {
            return new HashMap<>();
        }
    }

    /**
     * Maps every bill in the batch to a single-entry map: TRUE with the name of its latest settled
     * period, or FALSE with null.
     */
    private Map<Long, Map<Boolean, String>> doQueryBillPeriod(String billEntity, Set<Long> bills) {
        Set<Long> costAccountIds = new HashSet<>();
        Map<Long, Long> costRecord2costAccountMap = new HashMap<>();
        Map<Long, List<Long>> bill2CostRecordMap = new HashMap<>();
        Map<Long, Date> costRecord2PeriodMap = new HashMap<>();
        Map<Long, String> costRecord2PeriodNumberMap = new HashMap<>();

        //分表时，hint保证分表查询
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_cal_calcostrecord", new HintCondition[]{new HintCondition("fbizbillid", "in", bills)})) {
            //1、获取单据对应的成本记录表单据期间
            try (DataSet costRecordDS = QueryServiceHelper.queryDataSet(this.getClass().getName() + "#queryBillPeriod",
                    "cal_costrecord_subentity", getSelectFields(), getQueryFilter(billEntity, bills), null)) {
                for (Row row : costRecordDS) {
                    Long costRecordId = row.getLong("id");
                    Long costaccountId = row.getLong("costaccount.id");
                    Long billId = row.getLong("bizbillid");
                    costAccountIds.add(costaccountId);
                    // If a cost record id repeats across rows, only its first account, period end
                    // and period name are kept. Repeated ids in a bill's list only repeat the same
                    // comparison below.
                    costRecord2costAccountMap.putIfAbsent(costRecordId, costaccountId);
                    if (!bill2CostRecordMap.containsKey(billId)) {
                        bill2CostRecordMap.put(billId, new ArrayList<>());
                    }
                    bill2CostRecordMap.get(billId).add(costRecordId);
                    costRecord2PeriodMap.putIfAbsent(costRecordId, row.getDate("period.enddate"));
                    costRecord2PeriodNumberMap.putIfAbsent(costRecordId, row.getString("period.name"));
                }
            }
        }

        //2、获取核算科目当前期间
        Map<Long, DynamicObject> costAccountCurrentPeriodMap = new HashMap<>();
        for (Long costAccountId : costAccountIds) {
            // Each distinct cost account is looked up once. Accounts without a current period are
            // left out, so their records never count as settled.
            DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
            if (curPeriod == null) {
                continue;
            }
            costAccountCurrentPeriodMap.putIfAbsent(costAccountId, curPeriod);
        }

        //3、如果成本记录表某条记录对应期间<核算科目当前期间，则说明单据涉及结账，记录最晚的结账期间
        Map<Long, Map<Boolean, String>> resultMap = new HashMap<>(bills.size());
        for (Long billId : bills) {
            // 第一个字段标识明细涉及结账，第二个字段标识涉及结账最晚的期间
            Map<Boolean, String> closeMap = new HashMap<>();
            if (bill2CostRecordMap.get(billId) != null) { // 有可能没有成本记录
                boolean isBillSettled = false;
                Date costRecordSettleDate = null;
                for (Long costRecordId : bill2CostRecordMap.get(billId)) {
                    Date periodDate = costRecord2PeriodMap.get(costRecordId);
                    Long costAccountId = costRecord2costAccountMap.get(costRecordId);
                    DynamicObject curPeriod = costAccountCurrentPeriodMap.get(costAccountId);
                    // A record is settled when its account's current period ends after the
                    // record's period ends. For example, a record period ending Jan 31 under a
                    // current period ending Feb 28 is settled.
                    if (curPeriod != null && curPeriod.getDate("enddate").after(periodDate)) {
                        // Only an earlier settled record is skipped. Records ending Jan 31 and Mar
                        // 31 under a current period ending Apr 30 leave the March period's name,
                        // whatever order they come in.
                        if (isBillSettled && costRecordSettleDate.after(periodDate)) {
                            // 多条成本明细结账期间不同时，保留最晚的期间
                            continue;
                        }

                        costRecordSettleDate = periodDate;
                        isBillSettled = true;
                        closeMap.put(Boolean.TRUE, costRecord2PeriodNumberMap.get(costRecordId));
                    }
                }
            }

            // Bills with no cost records, or none settled, still appear in the result, as FALSE
            // with null.
            if (closeMap.isEmpty()) {
                closeMap.put(Boolean.FALSE, null);
            }

            resultMap.put(billId, closeMap);
        }

        return resultMap;
    }

    /**
     * These names must match the columns that doQueryBillPeriod reads from each row.
     */
    private String getSelectFields() {
        StringBuilder selectFields = new StringBuilder();
        selectFields.append("id,");
        selectFields.append("costaccount.id,");
        selectFields.append("calorg.id,");
        selectFields.append("bizbillid,");
        selectFields.append("period.enddate,");
        selectFields.append("period.name,");
        selectFields.append("period.id");
        return selectFields.toString();
    }

    private QFilter[] getQueryFilter(String billEntity, Set<Long> bills) {
        QFilter billEntityFilter = new QFilter("bizentityobject", "=", billEntity);
        QFilter bizBillIdFilter = new QFilter("bizbillid", "in", bills);
        // Only cost records whose billstatus is "C" are read, so records in other statuses never
        // mark a bill as settled.
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");

        return new QFilter[]{billEntityFilter, bizBillIdFilter, billStatusFilter};
    }
}
