/*
 * Fatigue driving alarm parameters: a speed limit, a duration, a minimum rest and the setting time
 * value.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 疲劳驾驶报警参数
 */
@Data
public class VehicleFatigueThresholdReq {
    private Integer maxSpeed;
    private Integer duration;
    private Integer minRest;
    private Long setTime;
}
