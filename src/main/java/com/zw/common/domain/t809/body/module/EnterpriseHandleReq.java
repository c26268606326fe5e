/*
 * Enterprise alarm handling request: company, contact name, phone, email, a deadline value, a
 * level, and the info id, declared length and content; infoLength is not computed from
 * infoContent.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 企业报警处理请求
 */
@Data
public class EnterpriseHandleReq {
    private String enterprise;
    private String gangman;
    private String tel;
    private String email;
    private Long deadTime;
    private Integer level;
    private Integer infoId;
    private Integer infoLength;
    private String infoContent;
}
