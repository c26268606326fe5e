/*
 * Downward alarm exchange body for the 2019 version: plate, color, sub-business type, length and
 * an untyped payload, without the external vehicle id and source fields of MainVehicleInfo.
 */
package com.zw.common.domain.t809.body.module;

import com.zw.common.domain.t809.T809MsgBody;
import lombok.Data;

/**
 * 2019版下行报警交互消息
 */
@Data
public class MainModule19 implements T809MsgBody {
    private String vehicleNo;
    private Integer vehicleColor;
    private Integer dataType;
    private Integer dataLength;
    private Object data;
}
