/*
 * Engine labelled "v1" that drives Mars through its static logic classes. initialMars must run
 * first. It registers the callbacks, builds the profile from the factory, and passes the long-link
 * host and ports, the short-link port and the product id to the network layer. Later calls map and
 * start tasks and forward lifecycle events.
 */
package com.gartanix.mars;

import android.content.Context;

import com.gartanix.Defines;
import com.tencent.mars.BaseEvent;
import com.tencent.mars.Mars;
import com.tencent.mars.app.AppLogic;
import com.tencent.mars.sdt.SdtLogic;
import com.tencent.mars.stn.StnLogic;

final class MarsV1Engine implements MarsEngine {
    private MarsServiceProfile profile;

    @Override
    public String name() {
        return "v1";
    }

    @Override
    public void initialMars(Context context, MarsServiceProfileFactory factory) {
        AppLogic.setCallBack(AppCallback.getInstance());
        StnLogic.setCallBack(StnCallback.getInstance());
        SdtLogic.setCallBack(StdCallback.getInstance());
        profile = factory.createMarsServiceProfile();
        StnLogic.setLonglinkSvrAddr(Defines.serverHost(profile.longLinkHost()), profile.longLinkPorts());
        StnLogic.setShortlinkSvrAddr(profile.shortLinkPort());
        // The product id is passed as the client version.
        StnLogic.setClientVersion(profile.productID());
    }

    @Override
    public int startTask(CGITask cgiTask) {
        StnLogic.Task task = MarsTaskMapper.toStnTask(cgiTask);
        StnLogic.startTask(task);
        return task.taskID;
    }

    @Override
    public void onCreate(boolean isFirstStartup) {
        // Startup also marks the app as being in the foreground and requests the long link
        // immediately.
        Mars.onCreate(isFirstStartup);
        BaseEvent.onForeground(true);
        StnLogic.makesureLongLinkConnected();
    }

    @Override
    public void onForeground(boolean isForeground) {
        BaseEvent.onForeground(isForeground);
    }

    @Override
    public void makesureLongLinkConnected() {
        StnLogic.makesureLongLinkConnected();
    }

    @Override
    public void onDestroy() {
        // Network state is reset before Mars itself is torn down.
        StnLogic.reset();
        Mars.onDestroy();
    }
}
