/*
 * Driver identification report request carrying a single flag value.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 上报驾驶员身份识别请求
 */
@Data
public class ReportDriverInfo {
    private Integer flag;
}
