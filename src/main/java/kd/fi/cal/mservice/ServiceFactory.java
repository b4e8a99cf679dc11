/*
 * Looks up a service implementation by name and builds a fresh instance through reflection on each
 * call. The table is filled once during class initialization and only read afterwards, so
 * concurrent lookups see the same entries. Callers receive an Object and must cast it to the
 * matching interface.
 */
package kd.fi.cal.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDException;

/**
 * 核算微服务注册表：服务名（API 接口名）到实现类
 */
public class ServiceFactory {

    /**
     * Keys are the names callers pass, and values are fully qualified class names that are loaded
     * only when requested, so a wrong class name surfaces at lookup time rather than at startup.
     */
    private static final Map<String, String> SERVICE_MAP = new HashMap<>();

    static {
        SERVICE_MAP.put("SortService", "kd.fi.cal.mservice.sort.SortServiceImpl");
        SERVICE_MAP.put("CalGroupRecordService", "kd.fi.cal.mservice.CalGroupRecordServiceImpl");
        SERVICE_MAP.put("CalCheckService", "kd.fi.cal.mservice.CalCheckServiceImpl");
        SERVICE_MAP.put("CalBizService", "kd.fi.cal.mservice.CalBizServiceImpl");
        SERVICE_MAP.put("IGlobalIntSequenceService", "kd.fi.cal.mservice.GlobalIntSequenceServiceImpl");
        SERVICE_MAP.put("WriteOffService", "kd.fi.cal.mservice.writeoff.WriteOffServiceImpl");
        SERVICE_MAP.put("VoucherWriteBackService", "kd.fi.cal.mservice.VoucherWriteBackServiceImpl");
        SERVICE_MAP.put("AcaVoucherSynService", "kd.fi.cal.mservice.AcaVoucherSynServiceImpl");
        SERVICE_MAP.put("CalEASBalTruncateService", "kd.fi.cal.mservice.CalEASBalTruncateServiceImpl");
        SERVICE_MAP.put("CalPrePeriodImBillSyncService", "kd.fi.cal.mservice.CalPrePeriodImBillSyncServiceImpl");
        SERVICE_MAP.put("CalPrePeriodWriteoffRecordSyncService", "kd.fi.cal.mservice.CalPrePeriodWriteoffRecordSyncServiceImpl");
        SERVICE_MAP.put("ICalSubElementService", "kd.fi.cal.mservice.CalSubElementServiceImpl");
        SERVICE_MAP.put("CalMaterialService", "kd.fi.cal.mservice.CalMaterialServiceImpl");
        SERVICE_MAP.put("ICalScmBizFinParamService", "kd.fi.cal.mservice.CalScmBizFinParamServiceImpl");
        SERVICE_MAP.put("CalFeeShareService", "kd.fi.cal.mservice.CalFeeShareServiceImpl");
        SERVICE_MAP.put("CalCloseService", "kd.fi.cal.mservice.CalCloseServiceImpl");
        SERVICE_MAP.put("ICALCheck4FCMService", "kd.fi.cal.mservice.CalCheck4FCMServiceImpl");
        SERVICE_MAP.put("CalCostUpdateService", "kd.fi.cal.mservice.CalCostUpdateServiceImpl");
        SERVICE_MAP.put("CalCostPriceService", "kd.fi.cal.mservice.CalCostPriceServiceImpl");
        SERVICE_MAP.put("CalCockPitService", "kd.fi.cal.mservice.CalCockPitServiceImpl");
        SERVICE_MAP.put("DiffActCostIsSameCheckService", "kd.fi.cal.mservice.DiffActCostIsSameCheckServiceImpl");
        SERVICE_MAP.put("CalChargeOffService", "kd.fi.cal.mservice.CalChargeOffServiceImpl");
        SERVICE_MAP.put("Cal4BcmRptFormulaService", "kd.fi.cal.mservice.Cal4BcmRptFormulaServiceImpl");
        SERVICE_MAP.put("CalNewReportQueryService", "kd.fi.cal.mservice.CalNewReportQueryServiceImpl");
        SERVICE_MAP.put("CalAccount4FrmService", "kd.fi.cal.mservice.CalAccount4FrmServiceImpl");
        SERVICE_MAP.put("ProfitCenterService", "kd.fi.cal.mservice.ProfitCenterServiceImpl");
        SERVICE_MAP.put("ProfitCenterRePriceService", "kd.fi.cal.mservice.ProfitCenterRePriceServiceImpl");
        SERVICE_MAP.put("CostRecordCostUpdateService", "kd.fi.cal.mservice.CostRecordCostUpdateServiceImpl");
    }

    private ServiceFactory() {
    }

    /**
     * Returns null for an unknown name instead of throwing, so callers must check; each known name
     * yields a new instance through its no-argument constructor, which must be accessible.
     */
    public static Object getService(String serviceName) {
        String className = SERVICE_MAP.get(serviceName);
        if (className == null) {
            return null;
        }
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // A missing class, a missing or inaccessible no-argument constructor, or a constructor
            // that throws all end here, wrapped in KDException with the service name.
            throw new KDException(e, "cannot create service " + serviceName + ": " + e);
        }
    }
}
