/*
 * Alarm supervision answer: the supervised sequence number, the source type and sequence number, a
 * result, the remark length and text, the handling method, operator, company and alarm id.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 报警督办应答
 */
@Data
public class SupervisionAck {
    private Integer msgSn;
    private Integer sourceDataType;
    private Integer sourceMsgSn;
    private Integer result;
    /**
     * Set on its own and not computed from remark.
     */
    private Integer remarkLength;
    private String remark;
    private Integer method;
    private String operator;
    private String company;
    private String alarmId;
}
