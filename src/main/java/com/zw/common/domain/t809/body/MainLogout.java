/*
 * Main-link logout request body carrying the user ID and password strings as given.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;
import lombok.Data;

/**
 * 主链路注销请求
 */
@Data
public class MainLogout implements T809MsgBody {
    private String userID;
    private String password;
}
