/*
 * Generic vehicle supervision answer holding only a result code.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 车辆监管通用应答
 */
@Data
public class UpVehicleAck {
    private Integer result;
}
