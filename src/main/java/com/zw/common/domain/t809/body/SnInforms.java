/*
 * Pairs a data type with its last message sequence number and a time value; instances are the
 * entries of ManageMsgSnInform.informsList.
 */
package com.zw.common.domain.t809.body;

import lombok.Data;

/**
 * 某一数据类型最后的消息序列号
 */
@Data
public class SnInforms {
    private Integer dataType;
    private Integer msgSn;
    private Long time;
}
