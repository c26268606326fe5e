/*
 * Login data for one superior platform, built once per configured platform in T809Manager.init.
 */
package com.zw.eureka809.domain;

import com.zw.common.domain.t809.T809PlatformParam;

import lombok.Data;

/**
 * 上级平台主链路登录信息: host/port 为登录时告知上级平台的从链路地址
 */
@Data
public class PlatformInfo {
    private String platformId;
    private Integer centerId;
    private String host;
    private Integer port;
    private String userName;
    private String password;
    private T809PlatformParam platformParam;
}
