/*
 * Adapts the v2 Mars bridge to the MarsEngine interface. initialMars registers the same three
 * callback singletons with AppLogic, StnLogic and SdtLogic and with the bridge, and stores a
 * profile from the factory. onCreate starts Mars, marks the app as foreground, applies that stored
 * profile and asks for the long link. onDestroy tears these down in a fixed order.
 */
package com.gartanix.mars;

import android.content.Context;

import com.tencent.mars.BaseEvent;
import com.tencent.mars.Mars;
import com.tencent.mars.app.AppLogic;
import com.tencent.mars.sdt.SdtLogic;
import com.tencent.mars.stn.StnLogic;

final class MarsV2Engine implements MarsEngine {
    private final MarsV2Bridge bridge = new MarsV2Bridge();
    private MarsServiceProfile profile;

    @Override
    public String name() {
        return "v2";
    }

    @Override
    public void initialMars(Context context, MarsServiceProfileFactory factory) {
        AppLogic.setCallBack(AppCallback.getInstance());
        StnLogic.setCallBack(StnCallback.getInstance());
        SdtLogic.setCallBack(StdCallback.getInstance());

        // The profile is only stored here and is applied in onCreate, so initialMars must run
        // before onCreate.
        profile = factory.createMarsServiceProfile();
        bridge.initManagers(context, AppCallback.getInstance(), StnCallback.getInstance(), StdCallback.getInstance());
    }

    @Override
    public int startTask(CGITask cgiTask) {
        return bridge.startTask(cgiTask);
    }

    @Override
    public void onCreate(boolean isFirstStartup) {
        Mars.onCreate(isFirstStartup);
        // Foreground is reported as true on every create, whatever the real state; later
        // onForeground calls correct it.
        BaseEvent.onForeground(true);
        bridge.applyServerProfile(profile);
        bridge.makesureLongLinkConnected();
    }

    @Override
    public void onForeground(boolean isForeground) {
        BaseEvent.onForeground(isForeground);
    }

    @Override
    public void makesureLongLinkConnected() {
        bridge.makesureLongLinkConnected();
    }

    @Override
    public void onDestroy() {
        // The bridge is reset before Mars shuts down and destroyed only after it.
        bridge.reset();
        Mars.onDestroy();
        bridge.destroy();
    }
}
