/*
 * Fixed debug connection profile: product id 200, one long-link host with the single port 8166,
 * and short-link port 9915. The port getter hands out the shared array, so writing into it changes
 * every later result.
 */
package com.gartanix.mars;

public class DebugMarsServiceProfile implements MarsServiceProfile {


    public static final short PRODUCT_ID = 200;

    /**
     * 长连接地址
     */
    public static final String LONG_LINK_HOST = "203.0.113.10";
    public static final int[] LONG_LINK_PORTS = new int[]{8166};
    /**
     * 短连接端口
     */
    public static final int SHORT_LINK_PORT = 9915;


    @Override
    public short productID() {
        return PRODUCT_ID;
    }

    @Override
    public String longLinkHost() {
        return LONG_LINK_HOST;
    }

    @Override
    public int[] longLinkPorts() {
        return LONG_LINK_PORTS;
    }

    @Override
    public int shortLinkPort() {
        return SHORT_LINK_PORT;
    }

}
