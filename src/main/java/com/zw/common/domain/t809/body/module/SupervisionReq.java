/*
 * Alarm supervision request module: platform code, warning time, data type, sequence number,
 * supervision deadline and level, and the supervisor's name, phone and email. equals and hashCode
 * use only these fields.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 报警督办请求
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class SupervisionReq extends MainModule {
    private String platformId;
    private Long warnTime;
    private Integer dataType;
    private Integer msgSn;
    private Long supervisionEndTime;
    private Integer supervisionLevel;
    private String supervisor;
    private String supervisionTel;
    private String supervisionEmal;
}
