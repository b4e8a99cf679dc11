package kd.fi.cal.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDException;

/**
 * 核算微服务注册表：服务名（API 接口名）到实现类
 */
public class ServiceFactory {

    private static final Map<String, String> SERVICE_MAP = new HashMap<>();

    static {
        SERVICE_MAP.put("GlobalIntSequenceService", "kd.fi.cal.mservice.GlobalIntSequenceServiceImpl");
        SERVICE_MAP.put("WriteOffService", "kd.fi.cal.mservice.writeoff.WriteOffServiceImpl");
        SERVICE_MAP.put("VoucherWriteBackService", "kd.fi.cal.mservice.VoucherWriteBackServiceImpl");
        SERVICE_MAP.put("AcaVoucherSynService", "kd.fi.cal.mservice.AcaVoucherSynServiceImpl");
    }

    private ServiceFactory() {
    }

    public static Object getService(String serviceName) {
        String className = SERVICE_MAP.get(serviceName);
        if (className == null) {
            return null;
        }
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, "cannot create service " + serviceName + ": " + e);
        }
    }
}
