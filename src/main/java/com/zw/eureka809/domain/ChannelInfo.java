/*
 * Link state of one platform channel: the owning platform and center ids, the Netty channel, and
 * close, verify-code and timing fields that start at zero until the link code sets them.
 */
package com.zw.eureka809.domain;

import com.zw.common.domain.t809.T809PlatformParam;

import io.netty.channel.Channel;
import lombok.Data;

/**
 * 平台链路通道信息
 */
@Data
public class ChannelInfo {
    private String platformId;
    private Integer centerId;
    private Channel channel;
    /**
     * 关闭类型, 0-未关闭
     */
    private Integer closeType = 0;
    private Long closeTime = 0L;
    private Integer verifyCode = 0;
    private Long successTime = 0L;
    private Long linkTime = 0L;

    /**
     * Only copies the ids; the channel and status fields are filled in later.
     */
    public ChannelInfo(T809PlatformParam platformParam) {
        this.platformId = platformParam.getId();
        this.centerId = platformParam.getCenterId();
    }
}
