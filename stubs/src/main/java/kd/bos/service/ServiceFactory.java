// Stand-in for the host platform's service locator.
package kd.bos.service;

import java.util.Map;
import kd.bos.org.api.IOrgService;
import kd.bos.org.api.OrgService;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = Map.of(IOrgService.class, new OrgService());

    /**
     * Only IOrgService is registered here; any other class gives null.
     */
    public static <T> T getService(Class<T> clazz) {
        return clazz.cast(SERVICES.get(clazz));
    }
}
