/*
 * Upward counterpart of BranchVehicleInfo with the same fields: vehicle identity, sub-business
 * type and length, an untyped payload, and the source data type and sequence number.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;
import lombok.Data;

/**
 * 上行车辆相关消息(车牌、颜色、子业务类型、数据)
 */
@Data
public class MainVehicleInfo implements T809MsgBody {
    private String externalVehicleId;
    private String vehicleNo;
    private Integer vehicleColor;
    private Integer dataType;
    private Integer dataLength;
    /**
     * Any object can be stored here; the class neither checks it against dataType nor keeps
     * dataLength in step with it.
     */
    private Object data;
    private Integer sourceDataType;
    private Integer sourceMsgSn;
}
