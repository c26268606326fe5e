/*
 * Enterprise on-duty request: company, contact name, and the info id, declared length and content;
 * infoLength is set on its own rather than computed from infoContent.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 企业值班请求
 */
@Data
public class EnterpriseOnDutyReq {
    private String enterprise;
    private String gangman;
    private Integer infoId;
    private Integer infoLength;
    private String infoContent;
}
