/*
 * Driving record answer: a command type and the record data as raw bytes.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 上报车辆行驶记录应答
 */
@Data
public class UpTravelAck {
    private Integer commandType;
    private byte[] traveldataInfo;
}
