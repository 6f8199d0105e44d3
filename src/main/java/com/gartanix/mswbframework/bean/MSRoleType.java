/*
 * The two roles a user can hold; MSUserInfo writes Owner as 1 and Participant as 2.
 */
package com.gartanix.mswbframework.bean;

public enum MSRoleType {
    Owner,              // 发起人
    Participant        // 参与者
}
