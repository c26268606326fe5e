/*
 * Single-field message body carrying the result code of a branch-link connection answer.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;
import lombok.Data;

/**
 * 从链路连接应答
 */
@Data
public class BranchConnectionAck implements T809MsgBody {
    private Integer result;
}
