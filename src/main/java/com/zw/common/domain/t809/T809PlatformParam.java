/*
 * Holds one higher-level platform's connection settings, its encryption parameters and the current
 * states of its main and branch links. MsgUtil reads mainStatus and branchStatus from it through
 * the lookup function registered with setPlatformParams. With the defaults, a new instance starts
 * unencrypted, with both links marked disconnected and the main-link client allowed to connect.
 */
package com.zw.common.domain.t809;

import lombok.Data;

/**
 * 上级平台配置及其链路状态
 */
@Data
public class T809PlatformParam {
    /**
     * 平台id(本服务内的主键)
     */
    private String id;
    /**
     * 809平台唯一编码(11位)
     */
    private String platformId;
    private String platformName;
    private Integer centerId;
    private String ip;
    private Integer port;
    private String userName;
    private String password;
    private Integer protocolType;
    /**
     * Kept as a dotted string, whereas T809MsgHead holds the version as a byte array.
     */
    private String versionFlag = "1.0.0";
    /**
     * 是否加密 0-否 1-是, 及加密秘钥和参数
     */
    private Integer encryptFlag = 0;
    private Long encryptKey = 0L;
    private Long ia = 0L;
    private Long m = 1L;
    private Long ic = 0L;
    /**
     * 主链路状态: 0-断开 1-连接 2~7登录失败; 从链路状态: 0-断开 1-连接
     */
    private Integer mainStatus = 0;
    private Integer branchStatus = 0;
    /**
     * 主链路客户端状态: 1-允许连接 0-停止连接
     */
    private Integer mainClientStatus = 1;

    /**
     * 平台唯一编码
     */
    public String uniqueIdent() {
        // Returns platformId, not the service-internal id, so two entries with different ids but
        // the same platformId give the same value.
        return platformId;
    }
}
