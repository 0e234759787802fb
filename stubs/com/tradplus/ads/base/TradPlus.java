package com.tradplus.ads.base;

/**
 * Stand-in for the base SDK's TradPlus, which the host app ships beside this library: one shared
 * instance that holds the China handler the host app registered, null until then.
 */
public class TradPlus {
    private static final TradPlus INSTANCE = new TradPlus();
    private Object chinaHandler;

    public static TradPlus invoker() {
        return INSTANCE;
    }

    public Object getChinaHandler() {
        return chinaHandler;
    }

    public void setChinaHandler(Object chinaHandler) {
        this.chinaHandler = chinaHandler;
    }
}
