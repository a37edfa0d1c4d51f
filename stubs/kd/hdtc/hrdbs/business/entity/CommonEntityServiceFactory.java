/* Stand-in for the platform library: gives the service of any entity. */
package kd.hdtc.hrdbs.business.entity;

public class CommonEntityServiceFactory {

    public static IBaseEntityService getEntityService(String entityName) {
        return new BaseEntityService(entityName);
    }
}
