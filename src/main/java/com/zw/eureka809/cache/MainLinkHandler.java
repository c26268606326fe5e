/*
 * Manages the client side of the main link to an upper platform: it sends login and heartbeat
 * messages over a Netty channel and clears link state when the link fails. login writes its
 * message only after T809Manager accepts the channel as the platform's main channel. heart writes
 * only when the channel is the one ChannelManager holds for that platform, and closes it
 * otherwise. mainFailStatus closes the send flag, records the disconnect, and invalidates the main
 * channel with a code chosen from the failure status.
 */
package com.zw.eureka809.cache;

import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.T809Login;
import com.zw.common.utils.MsgUtil;
import com.zw.eureka809.common.PublicVariable;
import com.zw.eureka809.domain.ChannelInfo;
import com.zw.eureka809.domain.PlatformInfo;
import com.zw.eureka809.manager.ChannelManager;
import com.zw.eureka809.manager.T809Manager;

import io.netty.channel.Channel;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MainLinkHandler {

    private static final Logger log = LoggerFactory.getLogger(MainLinkHandler.class);

    @Autowired
    private T809Manager t809Manager;
    @Autowired
    private ChannelManager channelManager;

    /**
     * 主链路连接非连接/连接失败的统一处理方法
     */
    public void mainFailStatus(String plateId, int status) {
        // Send status is closed before the parameter lookup, so it is closed even when no platform
        // parameters exist for plateId.
        PublicVariable.closeT809SendStatus(plateId);
        T809PlatformParam platformParam = t809Manager.getT809PlatformParamByPlateId(plateId);
        if (Objects.isNull(platformParam)) {
            return;
        }
        // 更新主链路通知状态
        t809Manager.mainDisconnectInform(platformParam, 1);
        // Statuses 2 to 5 also reset the login and registration state and invalidate with code 5;
        // status 8 invalidates with 9; any other value, such as 1 or 6, only invalidates with 3.
        switch (status) {
            case 2:
            case 3:
            case 4:
            case 5: {
                // 更新上级平台登录状态
                t809Manager.updateMainClientStatus(plateId, 0);
                // 更新注册状态
                t809Manager.updateMainStatus(plateId, status, Boolean.TRUE);
                // 更新主链路的业务数据链路和分平台链路数据
                channelManager.invalidateMainChannel(plateId, 5);
                break;
            }
            // 重复登录
            case 8:
                channelManager.invalidateMainChannel(plateId, 9);
                break;
            default:
                channelManager.invalidateMainChannel(plateId, 3);
        }
    }

    public void heart(Channel channel, PlatformInfo entity) {
        ChannelInfo channelInfo = channelManager.getMainChannelInfo(entity.getPlatformId());
        // A missing channel record, a null channel, or a different channel instance all mean this
        // channel is not the registered main link, so it is closed rather than used for the
        // heartbeat.
        if (Objects.isNull(channelInfo) || Objects.isNull(channelInfo.getChannel()) || !Objects.equals(channel, channelInfo.getChannel())) {
            log.error("平台:{}|{}主链路未正常连接或连接通道不一致,关闭链路:{}", entity.getPlatformId(), entity.getCenterId(), channel.localAddress().toString());
            channel.close();
            return;
        }
        // 心跳请求
        T809Message t809Message = MsgUtil.getT809Message(4101, entity.getCenterId());
        // The platform id is set on the header after the message is built, so the receiver can
        // tell which platform it belongs to.
        t809Message.getMsgHead().setPlatId(entity.getPlatformId());
        channel.writeAndFlush(t809Message);
    }

    public void login(Channel channel, PlatformInfo entity) {
        try {
            // If the manager rejects the channel, it is closed and no login is sent.
            if (!t809Manager.updateMainChannel(entity.getPlatformId(), channel)) {
                channel.close();
                return;
            }
            Integer centerId = entity.getCenterId();
            T809Login t809Login = new T809Login();
            t809Login.setDownLinkIp(entity.getHost());
            t809Login.setDownLinkPort(entity.getPort());
            t809Login.setMsgGnsscenterid(centerId);
            t809Login.setUserID(entity.getUserName());
            t809Login.setPassword(entity.getPassword());
            // 登录请求
            T809Message t809Message = MsgUtil.getT809Message(4097, centerId, t809Login);
            t809Message.getMsgHead().setPlatId(entity.getPlatformId());
            channel.writeAndFlush(t809Message);
        } catch (Exception e) {
            log.error("主链路登录异常:{}", e.getMessage(), e);
        }
    }
}
