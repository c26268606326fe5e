/*
 * Monthly statistics answer: a start value, an end value and the list of report files.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;
import java.util.List;

/**
 * 月度统计应答
 */
@Data
public class MonthStaticsAck {
    private Long startTime;
    private Long endTime;
    private List<MonthStaticsFile> fileList;
}
