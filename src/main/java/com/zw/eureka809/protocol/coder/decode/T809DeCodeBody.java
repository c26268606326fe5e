/*
 * Implemented by body decoders; callers cast getMsgBody's result to the body type they expect.
 */
package com.zw.eureka809.protocol.coder.decode;

import com.zw.common.domain.t809.T809MsgBody;

/**
 * 消息体解码器
 */
public interface T809DeCodeBody {
    T809MsgBody getMsgBody();
}
