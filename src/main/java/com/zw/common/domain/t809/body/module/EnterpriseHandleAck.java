/*
 * Enterprise alarm handling answer: the duty person, the info id and a result code.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 企业报警处理应答
 */
@Data
public class EnterpriseHandleAck {
    private String dutyman;
    private Integer infoId;
    private Integer result;
}
