/*
 * Declares the handwriting acceleration calls and picks one device-specific implementation for the
 * whole process. getInstance reads CpuModel.getMobileType() only on its first successful pass,
 * builds MeetDraw3576Impl for the RK 3576/3588 type strings or MeetDraw982Impl otherwise, and
 * returns that same object on every later call.
 */
package com.white.wbspeedhelper;

import android.graphics.Bitmap;

import com.white.wbspeedhelper.util.CpuModel;
import com.white.wbspeedhelper.util.MyLog;

public abstract class MeetDraw {
    public static MeetDraw instance;

    public static MeetDraw getInstance() {
        // Double-checked: the outer test skips locking once an instance exists, and the inner test
        // stops two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (MeetDraw.class) {
                if (instance == null) {
                    String mobileType = CpuModel.getMobileType();
                    // The RK path is chosen when the type string contains 3576, rk3588_s or
                    // YS-EM3588; for example, a type containing YS-EM3588 selects MeetDraw3576Impl
                    // and anything else falls to the 982 branch.
                    if (mobileType.contains("3576") || mobileType.contains("rk3588_s")
                            || mobileType.contains("YS-OPS3576") || mobileType.contains("YS-EM3588")) {
                        instance = new MeetDraw3576Impl();//使用rk框架调用
                        MyLog.e("CDL", "实现3576");
                    } else {
                        instance = new MeetDraw982Impl();
                        MyLog.e("CDL", "实现982");

                    }
                }
            }
        }
        return instance;
    }

    public abstract boolean InitSpeedStatues();

    public abstract boolean accelerateInit(int width, int height, String tag);

    public abstract String getVersion();

    public abstract boolean accelerateDeInit();

    public abstract boolean startAccelerateDraw(String tag);

    public abstract boolean stopAccelerateDraw(String tag);

    public abstract boolean refreshAccelerateDraw(int left, int top, int right, int bottom, Bitmap bitmap);

    public abstract boolean refreshAccelerateDrawExt(int left, int top, int right, int bottom, Bitmap bitmap);


    public abstract void setCleanRect(int left, int top, int right, int bottom, String tag);

    public abstract boolean setCleanErase(int xPenStart, int yPenStart, int width, int height, int xDraw, int yDraw, Bitmap data);

    public abstract boolean setCleanEraseExt(int xPenStart, int yPenStart, int xDraw, int yDraw, Bitmap mBackgroundImage, Bitmap mForegroundImage);

    public abstract boolean getFBState();

    public abstract int setFlitRect(int flagId, int left, int top, int right, int bottom, String tag);

    public abstract int drawline(int bgcolor, int bgsample, int bgcomponent, int ptcolor, int ptsample, int ptcomponent);

    public abstract int drawPath(int x1, int y1, int x2, int y2,
                                 int ctx1, int cty1, int color, int pixelsize);
}
