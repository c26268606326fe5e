/*
 * Netty handler for one platform's main link to a superior platform, created per connect attempt
 * by T809Manager.startT809Client. It logs in as soon as the TCP connection is active. Decoded T809
 * messages are passed to the client message handler, and a heartbeat is sent on each writer-idle
 * event. On disconnect it marks the link failed only when the closed channel is the one currently
 * recorded for the platform. Any exception closes the channel, which leads back into the same
 * disconnect path.
 */
package com.zw.eureka809.netty;

import com.zw.common.domain.t809.T809Message;
import com.zw.eureka809.cache.MainLinkHandler;
import com.zw.eureka809.domain.ChannelInfo;
import com.zw.eureka809.domain.PlatformInfo;
import com.zw.eureka809.handle.t809.T809ClientMessageHandler;
import com.zw.eureka809.manager.ChannelManager;
import com.zw.eureka809.manager.T809Manager;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.ReferenceCountUtil;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 主链路客户端处理(每个上级平台一个): 连接后登录, 写空闲时心跳, 断开时更新链路状态
 */
@ChannelHandler.Sharable
public class T809ClientHandler extends ChannelInboundHandlerAdapter {
    private static final Logger log = LoggerFactory.getLogger(T809ClientHandler.class);

    private final PlatformInfo platformInfo;
    private final T809Manager t809Manager;
    private final MainLinkHandler mainLinkHandler;
    private final ChannelManager channelManager;
    private final T809ClientMessageHandler clientMessageHandler;

    public T809ClientHandler(PlatformInfo platformInfo, T809Manager t809Manager, MainLinkHandler mainLinkHandler,
                             ChannelManager channelManager, T809ClientMessageHandler clientMessageHandler) {
        this.platformInfo = platformInfo;
        this.t809Manager = t809Manager;
        this.mainLinkHandler = mainLinkHandler;
        this.channelManager = channelManager;
        this.clientMessageHandler = clientMessageHandler;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        log.info("平台:{}|{} 主链路连接成功:{}", platformInfo.getPlatformId(), platformInfo.getCenterId(), ctx.channel().remoteAddress());
        mainLinkHandler.login(ctx.channel(), platformInfo);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        if (msg instanceof T809Message) {
            clientMessageHandler.handle(ctx, (T809Message) msg);
        } else {
            // Anything that is not a decoded T809Message is released here so a reference-counted
            // buffer does not leak.
            ReferenceCountUtil.release(msg);
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // The writer-idle event comes from the IdleStateHandler placed before this handler after
        // heartSeconds without writes; other events are passed on unchanged.
        if (evt instanceof IdleStateEvent && ((IdleStateEvent) evt).state() == IdleState.WRITER_IDLE) {
            mainLinkHandler.heart(ctx.channel(), platformInfo);
            return;
        }
        super.userEventTriggered(ctx, evt);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        String platformId = platformInfo.getPlatformId();
        ChannelInfo info = channelManager.getMainChannelInfo(platformId);
        // 只有当前登记的主链路(或未登记)断开, 且尚未因失败关闭时才更新状态; 被替换的旧链路断开不影响新链路
        if (Objects.isNull(info) || Objects.isNull(info.getChannel())
                || (info.getChannel() == ctx.channel() && info.getCloseType() == 0)) {
            log.error("平台:{}|{} 主链路断开", platformId, platformInfo.getCenterId());
            mainLinkHandler.mainFailStatus(platformId, 0);
        }
        // The channel-to-platform mapping is removed on every disconnect, even when the status is
        // left alone.
        t809Manager.removeChannelToPlatformId(ctx.channel());
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        log.error("平台:{} 主链路异常:{}", platformInfo.getPlatformId(), cause.getMessage());
        // Closing fires channelInactive, which does the status update, so nothing else is done
        // here.
        ctx.close();
    }
}
