/*
 * Main-link login request body: user ID, password, the down-link IP and port, and the GNSS center
 * id.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;
import lombok.Data;

/**
 * 主链路登录请求
 */
@Data
public class T809Login implements T809MsgBody {
    private String userID;
    private String password;
    private String downLinkIp;
    private Integer downLinkPort;
    private Integer msgGnsscenterid;
}
