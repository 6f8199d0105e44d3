package com.gartanix.mars;

/**
 * MarsV1Engine calls this once per initialMars to obtain the profile.
 */
public interface MarsServiceProfileFactory {
    MarsServiceProfile createMarsServiceProfile();
}
