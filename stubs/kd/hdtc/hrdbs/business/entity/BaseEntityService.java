/* Stand-in for the platform library: the service of one entity, over the store. */
package kd.hdtc.hrdbs.business.entity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class BaseEntityService implements IBaseEntityService {
    /** One shared type per entity name, so that it knows every property and entry its data has shown. */
    private static final Map<String, BasedataEntityType> TYPES = new ConcurrentHashMap<>();
    private final String entityName;

    public BaseEntityService(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(TYPES.computeIfAbsent(entityName, BasedataEntityType::new));
    }

    @Override
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return Store.load(entityName, filters).toArray(new DynamicObject[0]);
    }

    @Override
    public List<DynamicObject> queryOriginalList(String selectProperties, QFilter[] filters) {
        return Store.load(entityName, filters);
    }

    @Override
    public Object save(DynamicObject dyn) {
        return ((DynamicObject[]) save(new DynamicObject[] {dyn}))[0];
    }

    @Override
    public Object save(DynamicObject[] dyns) {
        Store.save(entityName, dyns);
        return dyns;
    }

    @Override
    public void deleteByFilter(QFilter[] filters) {
        Store.delete(entityName, filters);
    }
}
