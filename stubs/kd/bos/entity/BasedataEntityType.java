/* Stand-in for the platform: one shared type per entity name, all in the app "hrcc". */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BasedataEntityType extends MainEntityType {
    private static final Map<String, BasedataEntityType> TYPES = new ConcurrentHashMap<>();

    private BasedataEntityType(String name) {
        super(name);
    }

    public static BasedataEntityType of(String name) {
        return TYPES.computeIfAbsent(name, BasedataEntityType::new);
    }

    public String getAppId() {
        return "hrcc";
    }
}
