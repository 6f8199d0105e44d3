/*
 * Singleton bridge that Mars's StnLogic calls for network events, forwarding push data, request
 * packing, response unpacking, task completion and connection status to a delegate set through
 * setDelegate. Without a delegate, each forwarding method returns a failure or neutral value.
 * onNewDns resolves hosts itself according to MarsConfig's IP strategy and returns an empty array
 * to leave Mars's own resolution in place. The authentication hooks are fixed: no identify packet
 * is produced, and the client always reports being logged on.
 */
package com.gartanix.mars;

import com.tencent.mars.stn.StnLogic;
import com.tencent.mars.xlog.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

// 添加 StnLogic 的 callback
public class StnCallback implements StnLogic.ICallBack {

    private static class StnCallbackHelper {
        private static final StnCallback INSTANCE = new StnCallback();
    }

    /**
     * Null until setDelegate runs; every forwarding callback checks it first.
     */
    private IStnCallbackInterface delegate;

    private final String TAG = "StnCallback";

    private StnCallback() {
    }


    public static StnCallback getInstance() {
        return StnCallbackHelper.INSTANCE;
    }

    // 设置 StnCallbackInterface
    public void setDelegate(IStnCallbackInterface delegate) {
        this.delegate = delegate;
    }

    public IStnCallbackInterface getDelegate() {
        return this.delegate;
    }

    // 账号续期验证
    @Override
    public boolean makesureAuthed(String string) {
        // Reports not authenticated for every argument.
        return false;
    }

    @Override
    public String[] onNewDns(String host) {
        // An empty array means Mars resolves the host itself; this is returned for OFF, for hosts
        // the config excludes, for blank hosts, when no addresses come back, when nothing is
        // selected, and on any error.
        final MarsConfig.DnsIpStrategy strategy = MarsConfig.getDnsIpStrategy();
        if (strategy == MarsConfig.DnsIpStrategy.OFF
                || !MarsConfig.shouldApplyDnsStrategy(host)) {
            // 保持 Mars 默认行为。
            return new String[0];
        }
        if (host == null || host.trim().isEmpty()) {
            return new String[0];
        }
        try {
            final InetAddress[] addresses = InetAddress.getAllByName(host);
            if (addresses == null || addresses.length == 0) {
                return new String[0];
            }

            final List<String> v4 = new ArrayList<>();
            final List<String> v6 = new ArrayList<>();
            for (InetAddress address : addresses) {
                if (address == null) {
                    continue;
                }
                String ip = address.getHostAddress();
                if (ip == null || ip.isEmpty()) {
                    continue;
                }
                // 去掉 IPv6 scope id。
                final int scopeIndex = ip.indexOf('%');
                // This strips only when '%' is past index 0; for example, fe80::1%wlan0 becomes
                // fe80::1.
                if (scopeIndex > 0) {
                    ip = ip.substring(0, scopeIndex);
                }
                if (address instanceof Inet4Address) {
                    v4.add(ip);
                } else if (address instanceof Inet6Address) {
                    v6.add(ip);
                }
            }

            final List<String> result = new ArrayList<>();
            // FORCE_IPV4 keeps only v4 addresses and PREFER_IPV4 lists v4 before v6; any other
            // strategy leaves the result empty and falls to the warning below.
            if (strategy == MarsConfig.DnsIpStrategy.FORCE_IPV4) {
                result.addAll(v4);
            } else if (strategy == MarsConfig.DnsIpStrategy.PREFER_IPV4) {
                result.addAll(v4);
                result.addAll(v6);
            }

            if (result.isEmpty()) {
                com.tencent.mars.xlog.Log.w(TAG,
                        "onNewDns no selected ip for host=" + host + ", strategy=" + strategy);
                return new String[0];
            }
            com.tencent.mars.xlog.Log.i(TAG,
                    "onNewDns host=" + host + ", strategy=" + strategy + ", selected=" + result);
            return result.toArray(new String[0]);
        } catch (Throwable e) {
            com.tencent.mars.xlog.Log.e(TAG,
                    "onNewDns resolve error host=" + host + ", err=" + e.getMessage());
            return new String[0];
        }
    }

    // longlink 主动推送下来的数据地方
    @Override
    public void onPush(int cmdId, int taskID, byte[] data) {
        if (delegate == null) {
            return;
        }

        delegate.onPush(cmdId, taskID, data);
    }

    @Override
    public boolean req2Buf(int taskID, Object userContext,
                           ByteArrayOutputStream reqBuffer, int[]
                                   errCode, int channelSelect, String host) {
        if (delegate == null) {
            return false;
        }

        // The delegate encodes the request; a null result means nothing is written and false is
        // returned.
        byte[] sendData = delegate.req2Buf(taskID, userContext);
        if (sendData == null) {
            return false;
        }

        try {
            reqBuffer.write(sendData);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only when writing to reqBuffer throws.
        return false;
    }

    // 所有请求经 Mars 处理后结果的地方
    @Override
    public int buf2Resp(int taskID, Object userContext, byte[] respBuffer, int[] errCode, int
            channelSelect) {
        Log.i(TAG, "buf2Resp -> " + taskID);
        if (delegate == null) {
            // Without a delegate, Mars is told the response failed normal handling.
            return StnLogic.RESP_FAIL_HANDLE_NORMAL;
        }

        return delegate.buf2Resp(taskID, userContext, respBuffer);
    }

    @Override
    public int onTaskEnd(int taskID, Object userContext, int errType, int
            errCode, StnLogic.CgiProfile profile) {
        Log.i(TAG, "onTaskEnd -> " + taskID);
        if (delegate == null) {
            // Returns 0 whether or not a delegate exists; the CgiProfile is not passed on.
            return 0;
        }

        delegate.onTaskEnd(taskID, userContext, errType, errCode);
        return 0;
    }

    @Override
    public void trafficData(int send, int recv) {

    }

    @Override
    public void reportConnectInfo(int status, int longlinkstatus) {
        if (delegate != null) {
            delegate.reportConnectInfo(status, longlinkstatus);
        }
    }

    // 返回 longlink 连接后，需要向服务器发送的认证包。
    @Override
    public int getLongLinkIdentifyCheckBuffer(ByteArrayOutputStream identifyReqBuf,
                                              ByteArrayOutputStream hashCodeBuffer, int[] flag) {
        // Returns ECHECK_NEVER without writing either buffer, so no identify packet is produced.
        return StnLogic.ECHECK_NEVER;
    }

    // 验证认证包是否成功
    @Override
    public boolean onLongLinkIdentifyResp(byte[] buf, byte[] hashCodeBuffer) {
        return false;
    }

    @Override
    public void requestDoSync() {

    }

    @Override
    public String[] requestNetCheckShortLinkHosts() {
        return new String[0];
    }

    @Override
    public boolean isLogoned() {
        // Reports logged on unconditionally.
        return true;
    }

    @Override
    public void reportTaskProfile(String s) {

    }
}
