/*
 * Alarm check request module with a warning type and a warning time.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 报警核查请求
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class WarnMsgCheckReq extends MainModule {
    private Integer warnType;
    private Long warnTime;
}
