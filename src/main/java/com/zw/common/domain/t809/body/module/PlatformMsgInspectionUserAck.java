/*
 * Inspection personnel answer: the inspected object, the source data type and sequence number, and
 * the responder's IP address, name, phone, social security and ID card numbers, photo bytes and
 * log text.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 平台查岗人员应答
 */
@Data
public class PlatformMsgInspectionUserAck {
    private Integer objectType;
    private String objectId;
    private Integer sourceDataType;
    private Integer sourceMsgSn;
    private String responderIpAddress;
    private String responder;
    private String responderTel;
    private String socialSecurityNumber;
    private String idCardNumber;
    private byte[] responderPhoto;
    private String responderLogs;
}
