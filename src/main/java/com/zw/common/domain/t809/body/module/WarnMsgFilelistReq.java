/*
 * Alarm attachment list request module identified only by an info id string.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 报警附件目录请求
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class WarnMsgFilelistReq extends MainModule {
    private String infoId;
}
