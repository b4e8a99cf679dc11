/*
 * Implements four cockpit calls over cost-accounting data. Each takes a parameter map and returns
 * a map with "status" set to "S" or "E", a localized "message", and sometimes "data". The first
 * call starts a data-check plan: it loads the plan by number, builds a task from the plan's check
 * task and commits it to an executor. The second reads the newest stored check result for a plan.
 * The last two read close-account and settle-account logs, turn rows into result beans with
 * localized labels and serialize them to JSON. The calls share no state, and each runs its own
 * queries.
 */
package kd.fi.cal.mservice;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.DataCheckParamParser;
import kd.fi.cal.business.datacheck.DataCheckTask;
import kd.fi.cal.business.datacheck.DataCheckTaskExecutor;
import kd.fi.cal.business.datacheck.DataCheckTaskFactory;
import kd.fi.cal.common.model.CalCockPitCloseAccountResult;
import kd.fi.cal.common.model.CalCockPitSettleAccountResult;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.mservice.api.CalCockPitService;

public class CalCockPitServiceImpl implements CalCockPitService {

	/**
	 * Runs the data-check plan whose number is in "checkplancode". A null or empty map, a missing
	 * code, an unknown number or a plan without a check task each return status "E" before
	 * anything is committed.
	 */
	@Override
	public Map<String,Object> doDataCheckPlan(Map<String,Object> param) {
		Map<String,Object>resultMap=new HashMap<String,Object>(16);
		if(param!=null&&!param.isEmpty()) {
			Object checkplancode = param.get("checkplancode");
			if(checkplancode==null){
				resultMap.put("status", "E");
				resultMap.put("message", ResManager.loadKDString("巡检计划运行失败，巡检计划为空。", "CalCockPitServiceImpl_1", "fi-cal-mservice"));
				return resultMap;
			}
			DataCheckTaskExecutor executor = new DataCheckTaskExecutor();
			QFilter filter=new QFilter("number","=",checkplancode);
			// loadSingle gives null when no plan has this number, and the check below turns that
			// into an error reply.
			DynamicObject plan= BusinessDataServiceHelper.loadSingle("cal_datacheck_plan", filter.toArray());
			if(plan==null){
				resultMap.put("status", "E");
				resultMap.put("message", ResManager.loadKDString("巡检计划运行失败，巡检计划为空。", "CalCockPitServiceImpl_1", "fi-cal-mservice"));
				return resultMap;
			}
			DataCheckParam dataCheckParam = DataCheckParamParser.parse(plan);
			DynamicObject checkTask = plan.getDynamicObject("checktask");
			if(checkTask==null){
				resultMap.put("status", "E");
				resultMap.put("message", ResManager.loadKDString("巡检计划运行失败，请先选择检查任务。", "CalCockPitServiceImpl_2", "fi-cal-mservice"));
				return resultMap;
			}
			// The task type comes from the check task's id. The setters that follow tie the run to
			// this plan, its organizations, its cost accounts and the check task's purpose.
			DataCheckTask task = DataCheckTaskFactory.createDataCheckTask(checkTask.getLong("id"));
			task.setPlanId(plan.getLong("id"));
			task.setPlanType("cal_datacheck_plan");
			// Organization and cost-account names are joined and capped at 255 characters by
			// getNamesString.
			task.setCalorg(getNamesString(plan.getDynamicObjectCollection("calorg")));
			task.setCostaccount(getNamesString(plan.getDynamicObjectCollection("costaccount")));
			task.setPurpose(plan.getDynamicObject("checktask").getString("purpose"));
			// Status "S" is set once commit returns without throwing. Nothing here waits for or
			// inspects what the check finds.
			executor.commit(task, dataCheckParam);
			resultMap.put("status", "S");
			resultMap.put("message", ResManager.loadKDString("巡检计划运行成功。", "CalCockPitServiceImpl_3", "fi-cal-mservice"));
			return resultMap;
		}else {
			resultMap.put("status", "E");
			resultMap.put("message", ResManager.loadKDString("巡检计划运行失败，接口参数为空。", "CalCockPitServiceImpl_0", "fi-cal-mservice"));
		}
		return resultMap;
	}

	/**
	 * Reports the newest check result of the plan numbered "checkplancode". The result row is the
	 * one with the latest checktime. "data" is "B" when its status is "B", and "A" for any other
	 * value, including null.
	 */
	@Override
	public Map<String, Object> getCheckPlanResult(Map<String, Object> param) {
		Map<String,Object>resultMap=new HashMap<String,Object>(16);
		if(param!=null&&!param.isEmpty()) {
			Object checkplancode = param.get("checkplancode");
			if(checkplancode==null){
				resultMap.put("status", "E");
				resultMap.put("message", ResManager.loadKDString("获取巡检计划结果失败，巡检计划为空。", "CalCockPitServiceImpl_5", "fi-cal-mservice"));
				return resultMap;
			}
			QFilter filter=new QFilter("number","=",checkplancode);
			// Stays null when no plan row matches the number.
			Long checkplanid=null;
			try (DataSet planDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_datacheck_plan", 
					"id", filter.toArray(), "id desc").top(1)) {
				for(Row row:planDataSet) {
					checkplanid = row.getLong("id");
				}
			}
			QFilter checkResultFilter=new QFilter("checkplan","=",checkplanid);
			try (DataSet checkResultDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_datacheck_result", 
					"checktime,status", checkResultFilter.toArray(), "checktime desc").top(1)) {
				// When no result row exists the loop body never runs, so the returned map has no
				// status, message or data entries.
				for(Row row:checkResultDataSet) {
					resultMap.put("status", "S");
					resultMap.put("message", ResManager.loadKDString("获取巡检结果成功。", "CalCockPitServiceImpl_6", "fi-cal-mservice"));
					String status = row.getString("status");
					if("B".equals(status)) {
						resultMap.put("data", "B");
					}else {
						resultMap.put("data", "A");
					}
				}
			}
		}else {
			resultMap.put("status", "E");
			resultMap.put("message", ResManager.loadKDString("获取巡检计划结果失败，接口参数为空。", "CalCockPitServiceImpl_4", "fi-cal-mservice"));
		}
		return resultMap;
	}
	/**
	 * Lists close-account outcomes for the organization in "calorgid", one JSON entry per distinct
	 * group of organization, owner, success flag and close type.
	 */
	@Override
	public Map<String, Object> getCloseAccountResult(Map<String, Object> param) {
		Map<String,Object>resultMap=new HashMap<String,Object>(16);
		if(param!=null&&!param.isEmpty()) {
			Object calorgid = param.get("calorgid");
			if(calorgid==null){
				resultMap.put("status", "E");
				resultMap.put("message", ResManager.loadKDString("获取关账结果失败，核算组织为空。", "CalCockPitServiceImpl_8", "fi-cal-mservice"));
				return resultMap;
			}
			
			QFilter orgfilter=new QFilter("org","=",calorgid);
			DataSet closeLogDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_closeaccountlog", 
					"org,org.name as orgname,org.number as orgnumber,owner,owner.name as ownername,owner.number as ownernumber,"
					+ "success,closetype,operationtime", new QFilter[] {orgfilter}, null);
			// groupBy with max keeps one row per distinct combination of the listed columns. For
			// example, failed close runs by one owner at 9:00, 10:00 and 11:00 collapse into one
			// row with operationtime 11:00, while a successful run by the same owner forms its own
			// row.
			closeLogDataSet = closeLogDataSet.groupBy("org,orgname,orgnumber,owner,ownername,ownernumber,success,closetype".split(","))
				.max("operationtime").finish();
			Set<CalCockPitCloseAccountResult> dataResultSet=new HashSet<>();
			try {
				for(Row row:closeLogDataSet) {
					CalCockPitCloseAccountResult resultBean = new CalCockPitCloseAccountResult();
					// Status and message are written inside the loop, so they appear only when at
					// least one log row exists. "data" below is written either way, as the JSON of
					// an empty set when there are no rows.
					resultMap.put("status", "S");
					resultMap.put("message", ResManager.loadKDString("获取关账结果成功。", "CalCockPitServiceImpl_10", "fi-cal-mservice"));
					resultBean.setCalorgId(row.getLong("org"));
					resultBean.setCalorgName(row.getString("orgname"));
					resultBean.setCalorgNumber(row.getString("orgnumber"));
					resultBean.setOwnerId(row.getLong("owner"));
					resultBean.setOwnerName(row.getString("ownername"));
					resultBean.setOwneNumber(row.getString("ownernumber"));
					resultBean.setOperationtime(row.getDate("operationtime"));
					Boolean success = row.getBoolean("success");
					resultBean.setSuccess(success);
					// A null success flag gets the same label as false.
					if(success!=null&&success) {
						resultBean.setSuccessStr(ResManager.loadKDString("成功", "CalCockPitServiceImpl_16", "fi-cal-mservice"));
					}else {
						resultBean.setSuccessStr(ResManager.loadKDString("失败", "CalCockPitServiceImpl_17", "fi-cal-mservice"));
					}
				
					String closetype = row.getString("closetype");
					resultBean.setClosetype(closetype);
					// Any close type other than "A", including null, gets the second label.
					if("A".equals(closetype)) {
						resultBean.setClosetypeStr(ResManager.loadKDString("关账", "CalCockPitServiceImpl_20", "fi-cal-mservice"));
					}else {
						resultBean.setClosetypeStr(ResManager.loadKDString("反关账", "CalCockPitServiceImpl_21", "fi-cal-mservice"));
					}
					dataResultSet.add(resultBean);
				}
			} finally {
				// This dataset is not opened in try-with-resources, so finally closes it, even
				// when reading a row throws.
				closeLogDataSet.close();
			}
			try {
				resultMap.put("data", JSONUtils.toString(dataResultSet));
			} catch (IOException e) {
				// A serialization failure is rethrown as a business exception carrying the IO
				// message.
				throw new KDBizException(e.getMessage());
			}
		}else {
			resultMap.put("status", "E");
			resultMap.put("message", ResManager.loadKDString("获取关账结果失败，接口参数为空。", "CalCockPitServiceImpl_7", "fi-cal-mservice"));
		}
		return resultMap;
	
	}

	/**
	 * Returns the newest settle-account log of the cost account found from "calorgid" and
	 * "booktypeid". Both keys are required, and a missing cost account also ends with status "E".
	 */
	@Override
	public Map<String, Object> getSettleAccountResult(Map<String, Object> param) {
		Map<String,Object>resultMap=new HashMap<String,Object>(16);
		if(param!=null&&!param.isEmpty()) {
			Object calorgid = param.get("calorgid");
			if(calorgid==null){
				resultMap.put("status", "E");
				resultMap.put("message", ResManager.loadKDString("获取结账结果失败，“核算组织”为空。", "CalCockPitServiceImpl_14", "fi-cal-mservice"));
				return resultMap;
			}
			Object booktypeid = param.get("booktypeid");
			if(booktypeid==null){
				resultMap.put("status", "E");
				resultMap.put("message", ResManager.loadKDString("获取结账结果失败，账簿类别为空。", "CalCockPitServiceImpl_15", "fi-cal-mservice"));
				return resultMap;
			}
			
			QFilter filter = new QFilter("calorg", "=", calorgid);
			filter.and("booktype","=",booktypeid);
			Long costaccountid=null;
			try (DataSet costAccountDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount", 
					"id", filter.toArray(), "id desc").top(1)) {
				for(Row row:costAccountDataSet) {
					costaccountid = row.getLong("id");
				}
			}
			if(costaccountid==null){
				resultMap.put("status", "E");
				resultMap.put("message", ResManager.loadKDString("获取结账结果失败，成本账簿为空。", "CalCockPitServiceImpl_12", "fi-cal-mservice"));
				return resultMap;
			}
			
			QFilter costaccountfilter=new QFilter("costaccount","=",costaccountid);
			// Sorting by operationtime descending and keeping one row leaves only the latest
			// settle log.
			DataSet settleLogDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_settleaccountlog", 
					"costaccount,costaccount.name as costaccountname,costaccount.number as costaccountnumber,success,settletype,operationtime",
					 new QFilter[] {costaccountfilter}, "operationtime desc").top(1);
			// The bean is created before the loop. When no log exists it is still serialized, with
			// empty fields, into "data", while status and message stay unset.
			CalCockPitSettleAccountResult resultBean = new CalCockPitSettleAccountResult();
			try {
				for(Row row:settleLogDataSet) {
					resultMap.put("status", "S");
					resultMap.put("message", ResManager.loadKDString("获取结账结果成功。", "CalCockPitServiceImpl_13", "fi-cal-mservice"));
					resultBean.setCostaccountId(row.getLong("costaccount"));
					resultBean.setCostaccountName(row.getString("costaccountname"));
					resultBean.setCostaccountNumber(row.getString("costaccountnumber"));
					Boolean success = row.getBoolean("success");
					resultBean.setSuccess(success);
					if(success!=null&&success) {
						resultBean.setSuccessStr(ResManager.loadKDString("成功", "CalCockPitServiceImpl_16", "fi-cal-mservice"));
					}else {
						resultBean.setSuccessStr(ResManager.loadKDString("失败", "CalCockPitServiceImpl_17", "fi-cal-mservice"));
					}
				
					String settletype = row.getString("settletype");
					resultBean.setSettletype(settletype);
					// Type "A" and type "B" each get their own label. Any other value, including
					// null, reuses resource key CalCockPitServiceImpl_20, which the close-account
					// method uses for close type "A".
					if("A".equals(settletype)) {
						resultBean.setSettletypeStr(ResManager.loadKDString("结账", "CalCockPitServiceImpl_18", "fi-cal-mservice"));
					}else if("B".equals(settletype)){
						resultBean.setSettletypeStr(ResManager.loadKDString("反结账", "CalCockPitServiceImpl_19", "fi-cal-mservice"));
	
					}else {
						resultBean.setSettletypeStr(ResManager.loadKDString("关账", "CalCockPitServiceImpl_20", "fi-cal-mservice"));
					}
				
				}
			} finally {
				settleLogDataSet.close();
			}
			
			
			try {
				resultMap.put("data", JSONUtils.toString(resultBean));
			} catch (IOException e) {
				throw new KDBizException(e.getMessage());
			}
		}else {
			resultMap.put("status", "E");
			resultMap.put("message", ResManager.loadKDString("获取结账结果失败，接口参数为空。", "CalCockPitServiceImpl_11", "fi-cal-mservice"));
		}
		return resultMap;
	
	}
	/**
	 * Appends the locale name of the base data referenced by each entry's "fbasedataid", followed
	 * by a comma, then passes the text to CommonUtils.trimComma. A null or empty collection skips
	 * the loop, so only the empty builder's text reaches trimComma.
	 */
	private String getNamesString(DynamicObjectCollection entries) {
		StringBuilder names = new StringBuilder();
		if (entries != null && !entries.isEmpty()) {
			for (DynamicObject entry : entries) {
				names.append(entry.getDynamicObject("fbasedataid").getLocaleString("name").getLocaleValue());
				names.append(',');
			}
		}
		String nameString = CommonUtils.trimComma(names.toString());
		// Text longer than 255 characters keeps its first 252 and gains "...". A 300-character
		// list becomes 252 + 3 = 255 characters, so the result never exceeds 255.
		if (nameString.length() > 255) {
			nameString = nameString.substring(0, 252);
			nameString = nameString + "...";
		}
		return nameString;
	}

	

}
