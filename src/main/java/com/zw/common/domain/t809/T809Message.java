package com.zw.common.domain.t809;

import lombok.Data;

/**
 * 809消息: 消息头 + 消息体。
 * 消息体是解码器给出的 T809MsgBody，或 kafka 中 JSON 解析出的 JSONObject，编码器都按 JSON 转换读取。
 */
@Data
public class T809Message {
    private T809MsgHead msgHead;
    /**
     * May be null: MsgUtil.getT809Message(msgId, centerId) builds messages without a body.
     */
    private Object msgBody;
}
