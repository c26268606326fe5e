/*
 * Playback start answer module holding a result code and a server IP and port; equality compares
 * only these three fields.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 远程录像回放请求应答
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class PlayBackMsgStartUpAck extends MainModule {
    private Integer result;
    private String serverIp;
    private Integer serverPort;
}
