/*
 * Enterprise on-duty answer: the duty person, the info id and the content text.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 企业值班应答
 */
@Data
public class EnterpriseOnDutyAck {
    private String dutyman;
    private Integer infoId;
    private String infoContent;
}
