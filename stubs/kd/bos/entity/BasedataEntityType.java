/* Stand-in for the platform: the type of a base data entity, all in the app "hrcc". */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return "hrcc";
    }
}
