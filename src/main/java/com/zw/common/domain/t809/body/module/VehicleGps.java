package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 车辆定位信息(GNSS数据)
 */
@Data
public class VehicleGps {
    private Integer encrypt;
    private Long time;
    private Integer lon;
    private Integer lat;
    private Integer vec1;
    private Integer vec2;
    private Integer vec3;
    private Integer direction;
    private Integer altitude;
    private Integer state;
    private Integer alarm;
    private Integer dataLength;
    private String platformId1;
    private Integer alarm1;
    private String platformId2;
    private Integer alarm2;
    private String platformId3;
    private Integer alarm3;
}
