// Stands in for the cost-accounting-data app (macc/cad), which can't be had: its service registry, which
// DispatchServiceHelper resolves "macc", "cad" service names through.
package kd.macc.cad.mservice;

public final class ServiceFactory {

    private ServiceFactory() {
    }

    public static Object getService(String serviceName) {
        return "SubElementAndMatService".equals(serviceName) ? new SubElementAndMatService() : null;
    }
}
