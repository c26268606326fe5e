/*
 * Overspeed alarm parameters: a speed limit, a duration and the setting time value.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 超速报警参数
 */
@Data
public class VehicleSpeedingThresholdReq {
    private Integer maxSpeed;
    private Integer duration;
    private Long setTime;
}
