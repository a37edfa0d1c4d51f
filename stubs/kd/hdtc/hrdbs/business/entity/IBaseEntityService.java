/* Stand-in for the platform library: the service of one entity, over the store. */
package kd.hdtc.hrdbs.business.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface IBaseEntityService {

    DynamicObject generateEmptyDynamicObject();

    DynamicObject[] loadDynamicObjectArray(QFilter[] filters);

    List<DynamicObject> queryOriginalList(String selectProperties, QFilter[] filters);

    Object save(DynamicObject dyn);

    Object save(DynamicObject[] dyns);

    void deleteByFilter(QFilter[] filters);
}
