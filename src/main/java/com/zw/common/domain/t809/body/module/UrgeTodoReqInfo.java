/*
 * Alarm urging information: warning time, source data type and sequence number, supervision
 * deadline and level, and the supervisor's name, phone and email, under the field names as
 * spelled.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 报警督办(催办)信息
 */
@Data
public class UrgeTodoReqInfo {
    private Long wranTime;
    private Integer sourceDataType;
    private Integer sourceMsgSn;
    private Long supervisiorEndTime;
    private Integer supervisiorLevel;
    private String supervisior;
    private String supervisiorTel;
    private String supervisiorEmail;
}
