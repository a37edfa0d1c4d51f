/*
 * Hands out one lazily created implementation per service interface. The static block registers a
 * constructor for each interface. getService returns the cached instance, or on the first request
 * builds one from the registered constructor and caches it, so every caller shares the same
 * object. After class setup, both plain HashMaps are read and written only inside the synchronized
 * getService.
 */
package kd.hdtc.hrcc.business.common;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.hdtc.hrcc.business.application.fileimport.IFileImportFileOpApplicationService;
import kd.hdtc.hrcc.business.application.fileimport.impl.FileImportFileOpApplicationServiceImpl;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportConfigDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportMigrationDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportTaskDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportCacheTEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskOpEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.impl.FileImportCacheTEntityServiceImpl;
import kd.hdtc.hrcc.business.domain.fileimport.entity.impl.FileImportTaskEntityServiceImpl;
import kd.hdtc.hrcc.business.domain.fileimport.entity.impl.FileImportTaskOpEntityServiceImpl;
import kd.hdtc.hrcc.business.domain.fileimport.impl.FileImportConfigDomainServiceImpl;
import kd.hdtc.hrcc.business.domain.fileimport.impl.FileImportMigrationDomainServiceImpl;
import kd.hdtc.hrcc.business.domain.fileimport.impl.FileImportTaskDomainServiceImpl;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.impl.ConfigItemDomainServiceImpl;

/**
 * 服务工厂: 接口 -> 实现, 每个实现一个实例
 */
public class ServiceFactory {
    private static final Map<Class<?>, Supplier<?>> SERVICE_MAP = new HashMap<>(16);
    private static final Map<Class<?>, Object> INSTANCE_MAP = new HashMap<>(16);

    static {
        SERVICE_MAP.put(IFileImportCacheTEntityService.class, FileImportCacheTEntityServiceImpl::new);
        SERVICE_MAP.put(IFileImportTaskEntityService.class, FileImportTaskEntityServiceImpl::new);
        SERVICE_MAP.put(IFileImportTaskOpEntityService.class, FileImportTaskOpEntityServiceImpl::new);
        SERVICE_MAP.put(IFileImportConfigDomainService.class, FileImportConfigDomainServiceImpl::new);
        SERVICE_MAP.put(IFileImportMigrationDomainService.class, FileImportMigrationDomainServiceImpl::new);
        SERVICE_MAP.put(IFileImportTaskDomainService.class, FileImportTaskDomainServiceImpl::new);
        SERVICE_MAP.put(IFileImportFileOpApplicationService.class, FileImportFileOpApplicationServiceImpl::new);
        SERVICE_MAP.put(IConfigItemDomainService.class, ConfigItemDomainServiceImpl::new);
    }

    /**
     * The lock is reentrant, so an implementation whose constructor asks for another service, as
     * FileImportFileOpApplicationServiceImpl does, can be built from inside this call. Asking for
     * an interface with no registered constructor fails with a NullPointerException.
     */
    public static synchronized <T> T getService(Class<T> clazz) {
        Object service = INSTANCE_MAP.get(clazz);
        if (service == null) {
            service = SERVICE_MAP.get(clazz).get();
            INSTANCE_MAP.put(clazz, service);
        }
        // cast throws ClassCastException if the registered constructor built an object of another
        // type.
        return clazz.cast(service);
    }
}
