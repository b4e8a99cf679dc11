// Stands in for the platform's service dispatch: resolves a service name through the app's service registry
// (kd.<cloud>.<app>.mservice.ServiceFactory.getService) and calls the method by reflection, in-process.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.lang3.ClassUtils;

import kd.bos.exception.KDException;

public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        Object[] args = params == null ? new Object[0] : params;
        try {
            Class<?> factory = Class.forName("kd." + cloudId + "." + appId + ".mservice.ServiceFactory");
            Object service = factory.getMethod("getService", String.class).invoke(null, serviceName);
            if (service == null) {
                throw new KDException("no service " + serviceName + " in " + cloudId + "." + appId);
            }
            return findMethod(service.getClass(), methodName, args).invoke(service, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new KDException(cause, String.valueOf(cause));
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, "cannot call " + serviceName + "." + methodName + ": " + e);
        }
    }

    /** The public method of that name whose parameters take the given arguments. */
    private static Method findMethod(Class<?> type, String methodName, Object[] args) throws NoSuchMethodException {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length
                    && accepts(method.getParameterTypes(), args)) {
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + methodName + " with " + args.length + " arguments");
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null ? types[i].isPrimitive()
                    : !ClassUtils.primitiveToWrapper(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
