// Stand-in for the PayKun payment SDK's event bus holder (the SDK is not served): the real greenrobot EventBus.
package com.paykun.sdk.eventbus;

import org.greenrobot.eventbus.EventBus;

public class GlobalBus {

    private static final EventBus BUS = new EventBus();

    public static EventBus getBus() {
        return BUS;
    }
}
