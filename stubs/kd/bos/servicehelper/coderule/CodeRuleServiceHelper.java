/* Stand-in for the platform: code rules; the entity name plus a running number kept in the store. */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;

public class CodeRuleServiceHelper {

    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return entityNumber + Store.next(entityNumber);
    }
}
