package com.gartanix.mswbframework;

/**
 * Rooms is the default device type in GlobalDataManager.
 */
public enum MSDeviceType {
    Rooms,  //控制面板，rooms, 刀子机
    Phone //移动端,其他
}
