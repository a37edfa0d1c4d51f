/* Stand-in for the platform: global ids, drawn from the store's sequence. */
package kd.bos.db;

import kd.bos.orm.Store;

public class DB {

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = 1000000L + Store.next("id");
        }
        return ids;
    }
}
