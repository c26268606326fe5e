/*
 * Message sequence number notice body: a sub-business type and length, a series total, and one
 * SnInforms entry per data type.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;
import lombok.Data;
import java.util.List;

/**
 * 平台间消息序列号通知
 */
@Data
public class ManageMsgSnInform implements T809MsgBody {
    private Integer dataType;
    private Integer dataLength;
    /**
     * Set independently of informsList, so nothing here keeps the total equal to the list size.
     */
    private Integer seriesTotal;
    private List<SnInforms> informsList;
}
