/*
 * Platform inspection or message request: the target object's type and id, an answer time, the
 * info id, length and content, and a start and end value.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 平台查岗/下发平台间报文请求
 */
@Data
public class PlatFormReqMsg {
    private Integer objectType;
    private String objectId;
    private Integer answerTime;
    private Integer infoId;
    private Integer infoLength;
    private String infoContent;
    private Long startTime;
    private Long endTime;
}
