/*
 * Long write-off category codes, matched against the workflow log type. The class cannot be
 * instantiated.
 */
package kd.fi.cal.common.constant;

/**
 * 核算公共常量
 */
public class CommonConstant {

    /** 核销类别：实际费用分摊（流程日志 msmod_wf_nlog.wftype） */
    public static final Long HXLB_ACTUALFEE_SHARE = 1001L;

    /** 核销类别：暂估费用分摊（流程日志 msmod_wf_nlog.wftype） */
    public static final Long HXLB_ESTFEE_SHARE = 1002L;

    private CommonConstant() {
    }
}
