/*
 * Handles traffic on connections that superior platforms open to this service, with one shared
 * instance serving all of them. Each decoded message goes to the server message handler first. The
 * connection is then closed if it has a platform binding and the branch status check returns true.
 * On disconnect, the registered branch channel is invalidated only when it is this channel, and
 * the channel binding is removed in every case.
 */
package com.zw.eureka809.netty;

import com.zw.common.domain.t809.T809Message;
import com.zw.eureka809.domain.ChannelInfo;
import com.zw.eureka809.handle.t809.T809ServerMessageHandler;
import com.zw.eureka809.manager.ChannelManager;
import com.zw.eureka809.manager.T809Manager;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从链路服务端处理: 上级平台连接本服务, 消息交给 T809ServerMessageHandler
 */
@ChannelHandler.Sharable
public class T809ServerHandler extends ChannelInboundHandlerAdapter {
    private static final Logger log = LoggerFactory.getLogger(T809ServerHandler.class);

    private final T809Manager t809Manager;
    private final ChannelManager channelManager;
    private final T809ServerMessageHandler serverMessageHandler;

    public T809ServerHandler(T809Manager t809Manager, ChannelManager channelManager, T809ServerMessageHandler serverMessageHandler) {
        this.t809Manager = t809Manager;
        this.channelManager = channelManager;
        this.serverMessageHandler = serverMessageHandler;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        if (msg instanceof T809Message) {
            serverMessageHandler.handle(ctx, (T809Message) msg);
            // 从链路未认证(0x9001)时, 其他消息已被拒绝, 关闭该连接
            String platformId = t809Manager.getPlatformIdByChannel(ctx.channel());
            if (Objects.nonNull(platformId) && channelManager.checkBranchStatus(platformId)) {
                ctx.close();
            }
        } else {
            // Non-message objects are released and not passed on, so reference-counted buffers do
            // not leak.
            ReferenceCountUtil.release(msg);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        Channel channel = ctx.channel();
        String platformId = t809Manager.getPlatformIdByChannel(channel);
        if (Objects.nonNull(platformId)) {
            synchronized (channelManager) {
                // The registered channel is compared by identity, so an older connection closing
                // does not invalidate a newer one of the same platform.
                ChannelInfo info = channelManager.getBranchChannelInfo(platformId);
                // 已登记的从链路断开
                if (Objects.nonNull(info) && info.getChannel() == channel) {
                    log.error("平台:{} 从链路断开:{}", platformId, channel.remoteAddress());
                    channelManager.invalidateBranchChannel(platformId, 3);
                }
            }
        }
        t809Manager.removeChannelToPlatformId(channel);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Only the exception message is logged, not the stack trace, and the connection is then
        // closed.
        log.error("从链路异常:{}|{}", ctx.channel().remoteAddress(), cause.getMessage());
        ctx.close();
    }
}
