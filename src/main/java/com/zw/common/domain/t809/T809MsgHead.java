/*
 * Lombok data holder for the header of one 809 message. MsgUtil.getT809Message fills the sequence
 * number, id and hex id, center id, version bytes, encryption fields and second timestamp for
 * outgoing messages. platId, msgLength and protocolType stay null unless a caller sets them.
 */
package com.zw.common.domain.t809;

import lombok.Data;

/**
 * 809消息头
 */
@Data
public class T809MsgHead {
    /**
     * 上级平台id(配置中的id)
     */
    private String platId;
    private Integer msgLength;
    private Integer msgSN;
    private Integer msgID;
    /**
     * MsgUtil builds this as 0x plus four uppercase hex digits, so msgID 255 gives 0x00FF.
     */
    private String msgIdHex;
    private Integer msgGNSSCenterId;
    private byte[] versionFlag;
    private Integer encryptFlag;
    private Long encryptKey;
    /**
     * 2019版协议的时间戳(秒)
     */
    private Long time;
    private Integer protocolType;
}
