/*
 * Real-time audio/video start answer module holding a result code and a server IP and port.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 实时音视频请求应答
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class RealVideoStartUpAck extends MainModule {
    private Integer result;
    private String serverIp;
    private Integer serverPort;
}
