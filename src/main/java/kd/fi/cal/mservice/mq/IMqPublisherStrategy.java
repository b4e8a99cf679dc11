package kd.fi.cal.mservice.mq;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 推送队列策略：把单据分成本队列处理的和交给下一个策略的
 */
public interface IMqPublisherStrategy {

    /**
     * 收集符合本策略的单据
     */
    void collectData(DynamicObject[] bizBillDycs);

    /**
     * 单据是否由本策略的队列处理
     */
    boolean isExecuteStrategy(DynamicObject bizBillDyc);
}
