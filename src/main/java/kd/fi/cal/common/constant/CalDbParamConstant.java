/*
 * Names of the accounting database parameters read through the parameter service. They cover batch
 * sizes, the balance model switch, task and queue routing, caching and feature flags. The strings
 * are the stored keys, so changing a value here breaks lookup of existing settings.
 */
package kd.fi.cal.common.constant;

/**
 * 核算数据库参数的键
 */
public class CalDbParamConstant {

    /** 查询采购核销最小记账日期的模式：0 时不返回数据 */
    public static final String QUERY_PUR_BOOKDATE_MODEL = "query_pur_bookdate_model";

    /** 分批处理的每批行数 */
    public static final String COMMON_SPLITBATCHNUM = "common_splitbatchnum";

    /** 是否使用新余额模型（cal_bal） */
    public static final String NEW_BALANCE = "new_balance";
    /** 存货核算调度任务的执行类型（JobType 的名称，不区分大小写） */
    public static final String CAL_TASK_TYPE = "cal_task_type";

    /** 业财参数历史数据是否已升级 */
    public static final String SCMBIZFINPARAM_UPGRADED = "scmbizfinparam_upgraded";

    /** 产品价值指标是否推送到测试环境（SIT） */
    public static final String CAL_VALUE_METRICS_2SIT = "cal_value_metrics_2sit";

    /** 成本调整单是否按差异子要素生成核算要素明细 */
    public static final String ENABLE_DIFF_SUBELEMENT = "enable_diff_subelement";

    /** 按物料分批查询时每批的物料数 */
    public static final String MATERIAL_BATCH_SIZE = "material_batch_size";

    /** 期初单价缓存的有效时间（秒） */
    public static final String COSTPRICE_CACHE_TIMEOUT = "costprice_cache_timeout";

    /** 核算成本记录成本更新的线程数：大于 1 时多线程分批更新 */
    public static final String UPDATE_CALCRD_ISMULTHRD = "update_calcrd_ismulthrd";

    /** 按组织配置的核算队列偏移量，格式 组织id:队列序号,组织id:队列序号 */
    public static final String PROCESS_MQ_OFFSET = "process_mq_offset";

    /** 核算队列 fi.cal.mservice_n 的个数 */
    public static final String PROCESS_MQ_COUNT = "process_mq_count";

    /** 按哪个字段拆分核算队列，owner 为按货主 */
    public static final String PROCESS_MQ_SPLIT_FIELD = "process_mq_split_field";

    /** 审核、重估时每条核算消息的单据数 */
    public static final String PAGE_SIZE_INT = "page_size_int";

    /** 是否启用日常智能排序（排序消息的消费） */
    public static final String DAILY_SORT = "daily_sort";

    /**
     * The private constructor keeps the class a holder of constants only.
     */
    private CalDbParamConstant() {
    }
}
