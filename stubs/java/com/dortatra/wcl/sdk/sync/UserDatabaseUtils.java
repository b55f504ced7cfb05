// Engine stand-in: whether the engine keeps one user database or one per subscriber.
package com.dortatra.wcl.sdk.sync;

/**
 * Engine stand-in: whether the engine keeps one user database or one per subscriber.
 */
public class UserDatabaseUtils {

    private static boolean sSingleUserDatabase;

    public static void configure(boolean singleUserDatabase) {
        sSingleUserDatabase = singleUserDatabase;
    }

    public static boolean isSingleUserDatabase() {
        return sSingleUserDatabase;
    }
}
