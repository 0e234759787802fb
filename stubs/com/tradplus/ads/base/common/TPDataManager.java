package com.tradplus.ads.base.common;

/**
 * Stand-in for the base SDK's TPDataManager, which the host app ships beside this library.
 * Debug mode is off.
 */
public class TPDataManager {
    private static final TPDataManager INSTANCE = new TPDataManager();

    public static TPDataManager getInstance() {
        return INSTANCE;
    }

    public boolean isDebugMode() {
        return false;
    }
}
