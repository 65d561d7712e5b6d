// Stand-in for the host platform (kd.bos): the application's operation log service.
package kd.bos.log.api;

public interface ILogService {
    void addLog(AppLogInfo info);
}
