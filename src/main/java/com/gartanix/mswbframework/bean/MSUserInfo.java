/*
 * Holds one user's id, role, remote-mode flag, nickname and cache-message flag, and converts them
 * to and from a string-keyed map. fromMap and toMap use the same KEY_ constants and the same role
 * encoding, 1 for Owner and 2 otherwise. The constructor takes four of the five fields, so clone
 * and fromMap set isCacheMsg afterwards.
 */
package com.gartanix.mswbframework.bean;

import com.gartanix.mswbframework.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户信息类，用于存储和管理用户的基本信息
 */
public class MSUserInfo {
    private String mzNumber = ""; // 用户的唯一标识，默认为空字符串
    private MSRoleType roleType = MSRoleType.Owner; // 用户的角色类型，默认为 Owner
    private boolean isRemoteMode = false; // 是否为远程模式，默认 false
    private String nickName = ""; // 用户的昵称，默认为空

    private boolean isCacheMsg = false; // 是否缓存消息，默认 false

    /**
     * Map keys shared by fromMap and toMap; the mzNumber field is stored under the "id" key.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_ROLE_TYPE = "roleType";
    public static final String KEY_IS_REMOTE_MODE = "isRemoteMode";
    public static final String KEY_NICK_NAME = "nickName";
    public static final String KEY_IS_CACHE_MSG = "isCacheMsg";

    /**
     * 构造函数，初始化用户信息
     * @param mzNumber 用户的唯一标识
     * @param roleType 用户的角色类型
     * @param remoteMode 是否为远程模式
     * @param nickName 用户的昵称
     */
    public MSUserInfo(String mzNumber, MSRoleType roleType, boolean remoteMode, String nickName) {
        // Arguments are stored as given, so a null here replaces the empty-string defaults with
        // null.
        this.mzNumber = mzNumber;
        this.roleType = roleType;
        this.isRemoteMode = remoteMode;
        this.nickName = nickName;
    }

    /**
     * 克隆当前对象，返回一个新的 MSUserInfo 实例
     * @return 克隆后的 MSUserInfo 实例
     */
    public MSUserInfo clone() {
        // isCacheMsg is not a constructor parameter; without the next line the copy would always
        // have it false.
        MSUserInfo userInfo = new MSUserInfo(mzNumber, roleType, isRemoteMode, nickName);
        userInfo.isCacheMsg = isCacheMsg;
        return userInfo;
    }

    /**
     * 获取用户的昵称
     * @return 用户的昵称
     */
    public String getNickName() {
        return nickName;
    }

    /**
     * 设置用户的昵称
     * @param nickName 新的昵称
     */
    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    /**
     * 设置用户的唯一标识
     * @param mzNumber 新的唯一标识
     */
    public void setMzNumber(String mzNumber) {
        this.mzNumber = mzNumber;
    }

    /**
     * 设置用户的角色类型
     * @param roleType 新的角色类型
     */
    public void setRoleType(MSRoleType roleType) {
        this.roleType = roleType;
    }

    /**
     * 获取用户的唯一标识
     * @return 用户的唯一标识
     */
    public String getMzNumber() {
        return mzNumber;
    }

    /**
     * 获取用户的角色类型
     * @return 用户的角色类型
     */
    public MSRoleType getRoleType() {
        return roleType;
    }

    /**
     * 判断是否为远程模式
     * @return 如果是远程模式返回 true，否则返回 false
     */
    public boolean isRemoteMode() {
        return isRemoteMode;
    }

    /**
     * 设置是否为远程模式
     * @param remoteMode 新的远程模式状态
     */
    public void setRemoteMode(boolean remoteMode) {
        isRemoteMode = remoteMode;
    }

    /**
     * 判断是否缓存消息
     * @return 如果缓存消息返回 true，否则返回 false
     */
    public boolean isCacheMsg() {
        return isCacheMsg;
    }

    /**
     * 设置是否缓存消息
     * @param cacheMsg 新的缓存消息状态
     */
    public void setCacheMsg(boolean cacheMsg) {
        isCacheMsg = cacheMsg;
    }

    /**
     * 获取用户信息的字符串表示
     * @return 用户信息的字符串
     */
    @Override
    public String toString() {
        return "MSUserInfo{" +
                "mzNumber='" + mzNumber + '\'' +
                ", roleType=" + roleType +
                ", isRemoteMode=" + isRemoteMode +
                ", nickName='" + nickName + '\'' +
                ", isCacheMsg=" + isCacheMsg +
                '}';
    }


    public static MSUserInfo fromMap(Map<String, Object> msUserInfoMap) {
        // A null map yields null, not a default user, so callers must check the result.
        if (msUserInfoMap==null)
            return null;

        // A missing id becomes an empty string; a value that is present but not a String throws
        // ClassCastException.
        String mzNum = (String) msUserInfoMap.getOrDefault(KEY_ID, "");

        MSRoleType roleType1;
        // 1 is the fallback passed to Utils.getValue; a result of 1 gives Owner and any other
        // number, such as 2 or 0, gives Participant.
        int roleTypeInt = Utils.getValue(msUserInfoMap, KEY_ROLE_TYPE, Integer.class, 1);
        if (roleTypeInt==1){
            roleType1 = MSRoleType.Owner;

        }else{
            roleType1 = MSRoleType.Participant;

        }
        // The cast unboxes the stored value, so a present entry must be a Boolean; a missing key
        // gives false.
        boolean isRemoteMode = (boolean)msUserInfoMap.getOrDefault(KEY_IS_REMOTE_MODE, false);

        String nickName = (String)msUserInfoMap.getOrDefault(KEY_NICK_NAME, "");


        // The value under KEY_IS_CACHE_MSG is applied with setCacheMsg after construction.
        boolean isLogin = (boolean) msUserInfoMap.getOrDefault(KEY_IS_CACHE_MSG, false);

        MSUserInfo userInfo = new MSUserInfo(mzNum, roleType1, isRemoteMode, nickName);

        userInfo.setCacheMsg(isLogin);

        return userInfo;
    }

    public Map<String, Object> toMap() {
        // A new HashMap is built on every call; a null roleType is written as 2, like Participant.
        Map<String, Object> msUserInfo = new HashMap<>();
        msUserInfo.put(KEY_ID, mzNumber);
        msUserInfo.put(KEY_ROLE_TYPE, roleType==MSRoleType.Owner?1:2);
        msUserInfo.put(KEY_IS_REMOTE_MODE, isRemoteMode);
        msUserInfo.put(KEY_NICK_NAME, nickName);
        msUserInfo.put(KEY_IS_CACHE_MSG, isCacheMsg);
        return msUserInfo;
    }
}
