/*
 * Prepares a business-event message and pushes it to a message queue. publish casts the object to
 * ServiceMessageInfo and reshapes its bills according to the action name. It then serializes them
 * into the "bills" parameter, trims the bills carried on the message, and hands the message to a
 * publisher. That publisher is created on the first call and reused afterwards. It stays open
 * until close is called, so each instance's use should end with close.
 */
package kd.fi.cal.mservice.mq;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.SyncSimpleDycHelper;
import kd.fi.cal.common.util.DynamicObjectUtils;

public class ServiceMsgPublisher{

	private static final Log logger = LogFactory.getLog(ServiceMsgPublisher.class);

	/**
	 * Created on the first publish call with that call's queue name; later calls reuse it whatever
	 * queue name they pass.
	 */
	private MessagePublisher publisher = null;

	public void publish(String queueName,Object o) {
		
		ServiceMessageInfo msg = (ServiceMessageInfo)o;
		String actionName = msg.getActionName();
		boolean submitOrUnSubmit = ActionEnum.SUBMIT.getValue().equals(actionName) || ActionEnum.UN_SUBMIT.getValue().equals(actionName);
		// Used only in the log line; it stays "no_bill" when the message carries no bills.
		String billno = "no_bill";
		if(msg.getBizBills()!=null && msg.getBizBills().length>0){
			if (ActionEnum.MATERIALWRITEOFF.getValue().equals(actionName)) {
				// 物料核销时取wfnumber作为日志中的单据编号
				billno = msg.getBizBills()[0].getString("wfnumber");
			} else {
				billno = msg.getBizBills()[0].getString("billno");
			}
			//初始化单据提交状态不进行处理
			DynamicObjectType type = msg.getBizBills()[0].getDynamicObjectType();
			// Initial bills on submit or unsubmit end here: the method returns without publishing
			// anything.
			if ("im_initbill".equals(type.getName()) && submitOrUnSubmit) {
				return;
			}
			DynamicObject[] billArr = msg.getBizBills();
			// Audit, unaudit, submit, unsubmit and resync bills go through parse; reestimate and
			// write-off actions use their own parsers; any other action keeps the bills as given.
			if(ActionEnum.AUDIT.getValue().equals(actionName)||ActionEnum.UN_AUDIT.getValue().equals(actionName)
					||ActionEnum.SUBMIT.getValue().equals(actionName)||ActionEnum.UN_SUBMIT.getValue().equals(actionName)
					||ActionEnum.RESYNC.getValue().equals(actionName)){
				billArr = new SyncSimpleDycHelper().parse(billArr);
			} else if(isEstimateAdjust(actionName)) {
				billArr = new SyncSimpleDycHelper().parseParseEstimate(billArr);
			} else if(isWriteOff(actionName)) {
				billArr = new SyncSimpleDycHelper().parseWriteOffDyc(billArr);
			}
			// 序列化单据并写入消息参数
			setBillSerStr(msg, actionName, type, billArr);
			// Runs after serialization, so every bill is already in the "bills" param and the
			// message itself keeps only the first bill (none for a write-off, sent as maps).
			if(billArr != null && billArr.length>0 && !isWriteOff(actionName)){
				msg.setBizBills(new DynamicObject[]{billArr[0]});
				
			}
		}
		logger.info("ServiceMsgPublisher-开始push队列："+billno + queueName);
		if(publisher==null){
			// SimplePublisher需要手动close
			publisher = MQFactory.get().createSimplePublisher("fi",queueName);
		}
		try{
			publisher.publish(o);
		}
		catch(Exception e)
		{
			logger.info("ServiceMsgPublisher-push队列出现异常："+e.getClass().getName());
			logger.error("ServiceMsgPublisher-push队列出现异常：",e);
			// Rethrown after logging so the caller sees the failure; the finally log still runs.
			throw e;
		}
		finally{
			logger.info("ServiceMsgPublisher-结束push队列");
		}
	}

	/**
	 * @Description 设置单据为字符串
	 */
	private void setBillSerStr(ServiceMessageInfo msg, String actionName,
			DynamicObjectType entityType, DynamicObject[] billArr) {
		// The map is created only when missing, so params already set by the caller are kept and
		// "bills" is added beside them.
		if (msg.getParams() == null) {
			Map<String, String> map = new HashMap<>(16);
			msg.setParams(map);
		}
		String billSerStr = "";
		boolean isWF = isWriteOff(actionName);

		//核销时，序列化单据体，方便做对象传输
		if(isWF) {
			// Only the first bill's entity name chooses the field list, so all bills in one
			// write-off message are treated as that entity.
			String entityName = billArr[0].getDynamicObjectType().getName();
			String wfRecordFields = "id,billid,verifyseq,billentryid,billtype,billno,verifyqty,billstatus,createtime,auditor,modifytime,auditdate,org,e_billid,e_billentryid,e_billno,e_billtype";
			if ("cal_purwfrecord".equals(entityName)
					|| "cal_salwfrecord".equals(entityName)) {
				wfRecordFields = wfRecordFields + ",wfseq";
			}
			// 核销字段
			Set<String> noEntryFieldKeys = new HashSet<>(Arrays.asList(wfRecordFields.split(",")));
			//将单据转成键值对并保留单据体
			List<Map<String, Object>> billFieldValueMaps = DynamicObjectUtils.dycsToMaps(billArr,noEntryFieldKeys,
					new String[]{"entry"});
			// The list of maps, one per bill, becomes a JSON string.
			billSerStr = SerializationUtils.toJsonString(billFieldValueMaps);
			//作为反序列化核销单据时的param
			msg.getParams().put("dyctomap", "true");
			// Bills leave the message here, so a write-off travels only as the JSON in "bills".
			msg.setBizBills(null);
		} else {
			// The type passed is the first bill's type taken before parsing, not the type of the
			// parsed objects.
			billSerStr= DynamicObjectSerializeUtil.serialize(billArr,entityType);
		}
		msg.getParams().put("bills", billSerStr);
	}

	/**
	 * The action name must not be null here, since equals is called on it; isEstimateAdjust has
	 * the same rule.
	 */
	private boolean isWriteOff(String actionName) {
		//采购核销或销售核销
		boolean purWf = actionName.equals(ActionEnum.PUR_WRITEOFF.getValue());
		boolean salWf = actionName.equals(ActionEnum.SALE_WRITEOFF.getValue());
		return purWf || salWf;
	}

	/**
	 * 是否是调整单事件（重估或反重估）
	 */
	private boolean isEstimateAdjust(String actionName) {
		boolean estimateAdjust = actionName.equals(ActionEnum.REESTIMATE.getValue());
		boolean un_estimateAdjust = actionName.equals(ActionEnum.UN_REESTIMATE.getValue());
		return estimateAdjust || un_estimateAdjust;
	}

	/**
	 * Does nothing when publish never created a publisher.
	 */
	public void close(){
		if(publisher!=null){
			logger.info("ServiceMsgPublisher-队列关闭");
			publisher.close();
		}
	}
}
