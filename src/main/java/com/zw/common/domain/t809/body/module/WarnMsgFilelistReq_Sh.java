/*
 * Shanghai variant of the attachment list request module, adding the vehicle plate and color to
 * the info id.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 报警附件目录请求(上海)
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class WarnMsgFilelistReq_Sh extends MainModule {
    private String infoId;
    private String vehicleNo;
    private Integer vehicleColor;
}
