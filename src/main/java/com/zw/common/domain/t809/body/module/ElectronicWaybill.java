/*
 * Electronic waybill holder: the waybill text plus the source data type and sequence number.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 电子运单
 */
@Data
public class ElectronicWaybill {
    private String ewaybillInfo;
    private Integer sourceDataType;
    private Integer sourceMsgSn;
}
