/*
 * Holds several re-reported positions and counts them in gnssCnt as they are added.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * 车辆定位信息自动补报(多个定位)
 */
@Data
public class ReGpsInfo {
    private Integer gnssCnt = 0;
    private List<VehicleGps> gpsList = new ArrayList<>();

    /**
     * Appending and incrementing together keeps gnssCnt equal to gpsList.size() as long as only
     * this method is used. A null gps is appended and counted too, and the Lombok setters can
     * change either field on its own.
     */
    public void addVehicleGps(VehicleGps gps) {
        gpsList.add(gps);
        gnssCnt++;
    }
}
