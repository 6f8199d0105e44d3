/*
 * Supplies fixed release connection settings through MarsServiceProfile: a product ID, one
 * long-link host with its port list, and a short-link port.
 */
package com.gartanix.mars;

public class ReleaseMarsServiceProfile implements MarsServiceProfile {

    public static final short PRODUCT_ID = 200;

    public static final String LONG_LINK_HOST = "longlink.example";

    public static final int[] LONG_LINK_PORTS = new int[]{8166};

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
        // This returns the shared static array itself, so writing into it changes the ports for
        // later callers.
        return LONG_LINK_PORTS;
    }

    @Override
    public int shortLinkPort() {
        return SHORT_LINK_PORT;
    }
}
