/*
 * Wraps one VehicleGps for a real-time or re-reported position.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 实时/补报的单个定位
 */
@Data
public class T809GpsInfo {
    private VehicleGps gps;
}
