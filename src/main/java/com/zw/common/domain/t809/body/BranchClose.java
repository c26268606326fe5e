/*
 * Single-field message body carrying the reason code of a branch-link close notice.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;
import lombok.Data;

/**
 * 从链路断开通知
 */
@Data
public class BranchClose implements T809MsgBody {
    private Integer reasonCode;
}
