/*
 * Vehicle registration answer: a result code plus the source data type and sequence number.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 车辆注册应答
 */
@Data
public class RegisterAck {
    private Integer result;
    private Integer sourceDataType;
    private Integer sourceMsgSn;
}
