// Stand-in of the billing platform: its registry, one instance per service by simple class name, and @Inject filling.
package org.cyberix.commons.utils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;

public final class EjbUtils {

    private static final Map<String, Object> SERVICES = new HashMap<>();

    private EjbUtils() {
    }

    public static Object getServiceInterface(String serviceName) {
        return SERVICES.get(serviceName);
    }

    public static void clear() {
        SERVICES.clear();
    }

    public static <T> T lookup(Class<T> type) {
        Object service = SERVICES.get(type.getSimpleName());
        if (service == null) {
            try {
                service = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new BusinessException("cannot create " + type.getName(), e);
            }
            SERVICES.put(type.getSimpleName(), service);
            inject(service);
        }
        return type.cast(service);
    }

    public static <T> T inject(T bean) {
        for (Class<?> type = bean.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(Inject.class)) {
                    try {
                        field.setAccessible(true);
                        field.set(bean, lookup(field.getType()));
                    } catch (IllegalAccessException e) {
                        throw new BusinessException("cannot inject " + field, e);
                    }
                }
            }
        }
        return bean;
    }
}
