/*
 * Platform inspection answer: the inspected object's type and id, the info id and content, the
 * responder's name and phone, and the source data type and sequence number.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 平台查岗应答
 */
@Data
public class CheckAck {
    private Integer objectType;
    private String objectId;
    private Integer infoId;
    private String infoContent;
    private String responder;
    private String responderTel;
    private Integer sourceDataType;
    private Integer sourceMsgSn;
}
