/*
 * Shared answer fields for platform exchange: the info id and the source data type and sequence
 * number.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 平台交互应答的公共部分
 */
@Data
public class ExchangeDetail {
    private Integer infoId;
    private Integer sourceDataType;
    private Integer sourceMsgSn;
}
