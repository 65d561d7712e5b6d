// Stand-in for the host platform (kd.bos): gives the host's services by interface. The log
// service is a plain one that keeps no entries (RecordingLogService), not a log server.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put(ILogService.class, new RecordingLogService());
    }

    public static <T> T getService(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            throw new KDException("no service " + type.getName());
        }
        return type.cast(service);
    }

    /** The log service: takes the entries and keeps none. */
    public static class RecordingLogService implements ILogService {
        @Override
        public void addLog(AppLogInfo info) {
        }
    }
}
