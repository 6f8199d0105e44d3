package com.gartanix.mars;

/**
 * Connection settings that MarsV1Engine reads during initialMars.
 */
public interface MarsServiceProfile {
    short productID();

    String longLinkHost();

    int[] longLinkPorts();

    int shortLinkPort();
}
