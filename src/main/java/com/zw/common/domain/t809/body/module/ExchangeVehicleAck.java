/*
 * Vehicle exchange answer module with a result code and the source data type and sequence number;
 * equals and hashCode compare only these three fields, since the MainModule parent declares none.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 车辆交换应答
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class ExchangeVehicleAck extends MainModule {
    private Integer result;
    private Integer sourceDataType;
    private Integer sourceMsgSn;
}
