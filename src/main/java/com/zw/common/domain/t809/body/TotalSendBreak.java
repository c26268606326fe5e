/*
 * Notice body giving the number of vehicle positions sent between a start time and an end time.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;
import lombok.Data;

/**
 * 发送车辆定位信息数量通知
 */
@Data
public class TotalSendBreak implements T809MsgBody {
    private Long startTime;
    private Long endTime;
    private Integer total;
}
