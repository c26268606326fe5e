/*
 * Pairs a cached upward vehicle message with the start and end of its requested range; it is not a
 * T809MsgBody, so MsgUtil.getT809Message cannot take it as a body.
 */
package com.zw.common.domain.t809.body;

import lombok.Data;

/**
 * 缓存的车辆交换(补发)请求
 */
@Data
public class ExchangeManagerInfo {
    private MainVehicleInfo info;
    private Long startTime;
    private Long endTime;
}
