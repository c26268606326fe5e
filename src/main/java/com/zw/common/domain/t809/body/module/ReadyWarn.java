/*
 * Alarm warning module: platform codes, a warning type and time values, the vehicle plate and
 * color, a line id, and the warning length and content text.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 报警预警/实时报警
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class ReadyWarn extends MainModule {
    private String platformId;
    private Integer warnType;
    private Long warnTime;
    private Long startTime;
    private Long endTime;
    private String vehicleNo;
    private Integer vehicleColor;
    private String coverPlatformId;
    private Integer drvLineId;
    /**
     * Stored separately from warnContent; nothing here derives one from the other.
     */
    private Integer warnLength;
    private String warnContent;
}
