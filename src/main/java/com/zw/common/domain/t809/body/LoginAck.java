/*
 * Main-link login answer body holding the result code and the verify code returned with it.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;
import lombok.Data;

/**
 * 主链路登录应答
 */
@Data
public class LoginAck implements T809MsgBody {
    private Integer result;
    private Integer verifyCode;
}
