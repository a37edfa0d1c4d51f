/* Stand-in for the platform: an entity type that learns its properties and entries from its data. */
package kd.bos.entity;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityType;

public class EntityType implements IDataEntityType {
    private final String name;
    private final Set<String> properties = ConcurrentHashMap.newKeySet();
    private final Map<String, EntityType> entries = new ConcurrentHashMap<>();

    public EntityType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public Object getProperty(String name) {
        // Gives the name itself, not a property object as the platform does; only whether the
        // result is null means the same.
        return properties.contains(name) ? name : null;
    }

    public void addProperty(String name) {
        properties.add(name);
    }

    public Map<String, EntityType> getAllEntities() {
        return entries;
    }

    public EntityType getEntryType(String name) {
        return entries.computeIfAbsent(name, EntityType::new);
    }
}
