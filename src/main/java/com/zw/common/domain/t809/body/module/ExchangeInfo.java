/*
 * Platform exchange message body with a sub-business type, a length and a fastjson JSONObject
 * payload.
 */
package com.zw.common.domain.t809.body.module;

import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809MsgBody;
import lombok.Data;

/**
 * 平台间交互消息(子业务类型、长度、数据)
 */
@Data
public class ExchangeInfo implements T809MsgBody {
    private Integer dataType;
    /**
     * 基本类型: 调用方既传 Integer 也传 long
     */
    private long dataLength;
    private JSONObject data;
}
