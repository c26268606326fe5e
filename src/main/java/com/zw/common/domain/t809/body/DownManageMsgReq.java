/*
 * Two-field body giving the start and end of the period for which platform running statistics are
 * requested.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;
import lombok.Data;

/**
 * 下级平台上报平台运行情况请求
 */
@Data
public class DownManageMsgReq implements T809MsgBody {
    private Long startTime;
    private Long endTime;
}
