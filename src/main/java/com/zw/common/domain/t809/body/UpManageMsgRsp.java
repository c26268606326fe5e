/*
 * Platform running report answer body: sub-business type and length, platform code, the reporting
 * period, and counts for lost dynamic data, disconnections and disconnect time.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;
import lombok.Data;

/**
 * 上报平台运行情况应答
 */
@Data
public class UpManageMsgRsp implements T809MsgBody {
    private Integer dataType;
    private Integer dataLength;
    private String platformId;
    private Long startTime;
    private Long endTime;
    private Integer loseDynamicSum;
    private Integer disconnectNum;
    private Integer disconnectTime;
}
