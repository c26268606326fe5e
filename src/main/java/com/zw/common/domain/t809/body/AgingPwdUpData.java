/*
 * Lombok holder for an aging-password upload body: a sub-business type, the platform code and two
 * authorize code strings, usable as a T809Message body.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;
import lombok.Data;

/**
 * 上传时效口令
 */
@Data
public class AgingPwdUpData implements T809MsgBody {
    private Integer dataType;
    private String platformId;
    private String authorizeCode1;
    private String authorizeCode2;
}
