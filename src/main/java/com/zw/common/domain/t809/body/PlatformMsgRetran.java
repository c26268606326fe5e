/*
 * Retransmission request body: the data type to resend, how many serials, the first and last
 * serial number, and a time value.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;
import lombok.Data;

/**
 * 平台间消息补传请求
 */
@Data
public class PlatformMsgRetran implements T809MsgBody {
    private Integer retranDataType;
    private Integer serialTotal;
    private Integer startSerial;
    private Integer endSerial;
    private Long time;
}
