/* Stand-in for the platform: the rows of an entry. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.EntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final EntityType entryType;

    public DynamicObjectCollection(EntityType entryType) {
        this.entryType = entryType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entryType);
        add(row);
        return row;
    }
}
