/*
 * Upward alarm report: source platform, warning type and time values, a line id, content text,
 * source, alarm id, driver name and number, level, position fields as plain integers, status,
 * direction, plate, color and info id. Every field is boxed, so any of them stays null until set.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 上报报警信息
 */
@Data
public class UpWarn {
    private String platformId;
    private Integer warnType;
    private Long warnTime;
    private Long startTime;
    private Long endTime;
    private Integer drvLineId;
    private String infoContent;
    private Integer warnSrc;
    private String alarmId;
    private String driver;
    private String driverNo;
    private Integer level;
    private Integer lon;
    private Integer lat;
    private Integer altitude;
    private Integer vec1;
    private Integer vec2;
    private Integer status;
    private Integer direction;
    private String vehicleNo;
    private Integer vehicleColor;
    private Integer infoId;
}
