/*
 * Alarm statistics answer holding a list of per-type counts.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;
import java.util.List;

/**
 * 报警统计应答
 */
@Data
public class WarnMsgStaticsAck {
    private List<WarnMsgStaticsInfo> list;
}
