/*
 * Central manager for all configured superior platforms. init builds one PlatformInfo per
 * configured platform and starts the Netty server that accepts slave links. startT809Client opens
 * a main-link connection whose handler logs in. loginSuccess, branchChannelSuccess and the update
 * methods record link state and push it out over Feign. Outgoing data goes through
 * sendMessageToMainChannel or sendToBranchByPlateId, which return false when the link can't take
 * it so callers can queue instead. The platform and channel maps, together with PublicVariable's
 * send-status and Kafka-thread sets, are the shared state. destroy sends logout on every logged-in
 * main link before closing the event loops.
 */
package com.zw.eureka809.manager;

import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.BranchClose;
import com.zw.common.domain.t809.body.MainBreak;
import com.zw.common.domain.t809.body.MainLogout;
import com.zw.common.utils.MsgUtil;
import com.zw.eureka809.cache.MainLinkHandler;
import com.zw.eureka809.common.PublicVariable;
import com.zw.eureka809.component.F3ExecutorPoolCom;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.domain.ChannelInfo;
import com.zw.eureka809.domain.PlatformInfo;
import com.zw.eureka809.fegin.FeginClient;
import com.zw.eureka809.handle.t809.T809ClientMessageHandler;
import com.zw.eureka809.handle.t809.T809ServerMessageHandler;
import com.zw.eureka809.netty.T809ClientHandler;
import com.zw.eureka809.netty.T809ServerHandler;
import com.zw.eureka809.protocol.coder.decode.T809MessageDecoder;
import com.zw.eureka809.protocol.coder.encode.T809MessageEncoder;
import com.zw.eureka809.queue.T809MessageQueue;
import com.zw.eureka809.work.T809KafkaWorker;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import lombok.Setter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 809上级平台管理: 平台配置, 主链路客户端, 从链路服务端, 链路状态及数据发送
 */
@Component
@ConfigurationProperties(prefix = "t809")
public class T809Manager {
    private static final Logger log = LoggerFactory.getLogger(T809Manager.class);

    /**
     * 从链路服务端口; 登录时告知上级平台的从链路地址
     */
    @Setter
    private Integer serverPort;
    /**
     * Copied into every PlatformInfo in init, so all platforms are given the same slave-link
     * address at login.
     */
    @Setter
    private String host;
    @Setter
    private Integer port;
    /**
     * 主链路写空闲多少秒后发送心跳
     */
    @Setter
    private Integer heartSeconds = 60;
    @Setter
    private String kafkaTopicPrefix;
    /**
     * Bound from t809.platforms and read once in init; platforms added later are not registered.
     */
    @Setter
    private List<T809PlatformParam> platforms = new ArrayList<>();

    @Value("${spring.kafka.bootstrap-servers:localhost:9092}")
    private String bootstrapServers;

    @Autowired
    private ChannelManager channelManager;
    @Autowired
    private MainLinkHandler mainLinkHandler;
    @Autowired
    private T809ClientMessageHandler t809ClientMessageHandler;
    @Autowired
    private T809ServerMessageHandler t809ServerMessageHandler;
    @Autowired
    private SystemCache systemCache;
    @Autowired
    private FeginClient feginClient;
    @Autowired
    private T809MsgUpManager t809MsgUpManager;
    @Autowired
    private F3ExecutorPoolCom f3ExecutorPoolCom;

    /**
     * 平台id -> 平台登录信息
     */
    private final Map<String, PlatformInfo> platformInfoMap = new LinkedHashMap<>();
    /**
     * 链路通道 -> 平台id
     */
    private final Map<Channel, String> channelPlatformMap = new ConcurrentHashMap<>();
    /**
     * 正在补传数据的平台
     */
    private final Set<String> reissueWorkSet = ConcurrentHashMap.newKeySet();

    /**
     * One thread accepts slave-link connections; the worker group serves both accepted channels
     * and outgoing main-link clients.
     */
    private final EventLoopGroup bossGroup = new NioEventLoopGroup(1);
    private final EventLoopGroup workerGroup = new NioEventLoopGroup();
    private Channel serverChannel;

    @PostConstruct
    public void init() {
        // Each platform's mutable T809PlatformParam is kept in its PlatformInfo, and the status
        // setters below change that same object in place.
        for (T809PlatformParam param : platforms) {
            PlatformInfo info = new PlatformInfo();
            info.setPlatformId(param.getId());
            info.setCenterId(param.getCenterId());
            info.setHost(host);
            info.setPort(port);
            info.setUserName(param.getUserName());
            info.setPassword(param.getPassword());
            info.setPlatformParam(param);
            platformInfoMap.put(param.getId(), info);
        }
        // Hands MsgUtil a lookup by platform id as a method reference.
        MsgUtil.setPlatformParams(this::getT809PlatformParamByPlateId);
        // 从链路服务端
        T809ServerHandler serverHandler = new T809ServerHandler(this, channelManager, t809ServerMessageHandler);
        ServerBootstrap bootstrap = new ServerBootstrap().group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // Inbound bytes pass the decoder and then the handler; messages written by
                        // the handler pass back through the encoder.
                        ch.pipeline().addLast(new T809MessageDecoder(T809Manager.this),
                                new T809MessageEncoder(T809Manager.this, systemCache), serverHandler);
                    }
                });
        // Blocks until the port is bound; a failed bind is rethrown, so bean creation fails
        // instead of running without a slave-link server.
        serverChannel = bootstrap.bind(serverPort).syncUninterruptibly().channel();
        log.info("T809从链路服务启动,端口:{},上级平台:{}", serverPort, platformInfoMap.keySet());
    }

    /**
     * 服务停止: 已登录的主链路发送注销请求, 再关闭链路
     */
    @PreDestroy
    public void destroy() {
        // Futures are kept so the logouts can be flushed before the channels and event loops are
        // closed.
        List<ChannelFuture> futures = new ArrayList<>();
        for (PlatformInfo info : platformInfoMap.values()) {
            T809PlatformParam param = info.getPlatformParam();
            Channel channel = getMainChannel(param.getId());
            // Only links with main status 1 (set by loginSuccess) and an active channel get a
            // logout.
            if (!Objects.equals(param.getMainStatus(), 1) || Objects.isNull(channel) || !channel.isActive()) {
                continue;
            }
            MainLogout logout = new MainLogout();
            logout.setUserID(param.getUserName());
            logout.setPassword(param.getPassword());
            T809Message message = MsgUtil.getT809Message(0x1003, param.getCenterId(), logout);
            message.getMsgHead().setPlatId(param.getId());
            futures.add(channel.writeAndFlush(message));
            log.info("平台:{}|{} 发送主链路注销请求", param.getId(), param.getCenterId());
        }
        // Waits for each future in turn, up to 3 s each, so shutdown can take 3 s per logged-in
        // platform.
        futures.forEach(future -> future.awaitUninterruptibly(3, TimeUnit.SECONDS));
        if (Objects.nonNull(serverChannel)) {
            serverChannel.close().awaitUninterruptibly();
        }
        // Quiet period 0 and at most 2 s each, after the server channel is closed.
        bossGroup.shutdownGracefully(0, 2, TimeUnit.SECONDS).syncUninterruptibly();
        workerGroup.shutdownGracefully(0, 2, TimeUnit.SECONDS).syncUninterruptibly();
    }

    /**
     * A null or unknown id yields null, so callers must check the result.
     */
    public T809PlatformParam getT809PlatformParamByPlateId(String platformId) {
        if (Objects.isNull(platformId)) {
            return null;
        }
        PlatformInfo info = platformInfoMap.get(platformId);
        return Objects.isNull(info) ? null : info.getPlatformParam();
    }

    public T809PlatformParam getPlatformInfoByPlateId(String platformId) {
        return getT809PlatformParamByPlateId(platformId);
    }

    /**
     * @param linkType 1-主链路 2-从链路
     */
    public T809PlatformParam getPlatformInfoByPlateId(String platformId, int linkType) {
        return getT809PlatformParamByPlateId(platformId);
    }

    /**
     * Linear scan that returns the first match in config order, or null.
     */
    public T809PlatformParam getPlatformParamByCenterId(Integer centerId) {
        for (PlatformInfo info : platformInfoMap.values()) {
            if (Objects.equals(info.getCenterId(), centerId)) {
                return info.getPlatformParam();
            }
        }
        return null;
    }

    /**
     * Returns live views of the map rather than copies.
     */
    public Collection<String> getAllPlatformIdList() {
        return platformInfoMap.keySet();
    }

    public Collection<PlatformInfo> getAllPlatformList() {
        return platformInfoMap.values();
    }

    public String getPlatformIdByChannel(Channel channel) {
        return Objects.isNull(channel) ? null : channelPlatformMap.get(channel);
    }

    public void bindChannel(Channel channel, String platformId) {
        // Null channel or id is ignored, so no null key or value is stored.
        if (Objects.nonNull(channel) && Objects.nonNull(platformId)) {
            channelPlatformMap.put(channel, platformId);
        }
    }

    public void removeChannelToPlatformId(Channel channel) {
        if (Objects.nonNull(channel)) {
            channelPlatformMap.remove(channel);
        }
    }

    /**
     * 主链路客户端连接上级平台, 连接成功后由 T809ClientHandler 登录
     */
    public void startT809Client(T809PlatformParam param) {
        // A platform that was not configured at startup is ignored.
        String platformId = param.getId();
        PlatformInfo info = platformInfoMap.get(platformId);
        if (Objects.isNull(info)) {
            return;
        }
        channelManager.createMainChannel(platformId);
        // A new handler is created for each connect attempt, bound to this platform's
        // PlatformInfo.
        T809ClientHandler clientHandler = new T809ClientHandler(info, this, mainLinkHandler, channelManager, t809ClientMessageHandler);
        Bootstrap bootstrap = new Bootstrap().group(workerGroup).channel(NioSocketChannel.class)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10 * 1000)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // The idle handler comes first so its writer-idle event reaches the client
                        // handler after heartSeconds without writes.
                        ch.pipeline().addLast(new IdleStateHandler(0, heartSeconds, 0),
                                new T809MessageDecoder(T809Manager.this),
                                new T809MessageEncoder(T809Manager.this, systemCache), clientHandler);
                    }
                });
        // Connect does not block; on success T809ClientHandler.channelActive logs in, and only
        // failure is handled here by marking the main link failed.
        bootstrap.connect(param.getIp(), param.getPort()).addListener((ChannelFutureListener) future -> {
            if (!future.isSuccess()) {
                log.error("平台:{}|{} 主链路连接[{}:{}]失败:{}", platformId, param.getCenterId(), param.getIp(), param.getPort(),
                        future.cause().getMessage());
                mainLinkHandler.mainFailStatus(platformId, 0);
            }
        });
    }

    /**
     * 允许连接且当前没有活动的主链路时才重连
     */
    public boolean isAllowMainLink(String platformId) {
        T809PlatformParam param = getT809PlatformParamByPlateId(platformId);
        // Requires main client status 1; an unknown platform or one with an active main channel is
        // refused.
        if (Objects.isNull(param) || !Objects.equals(param.getMainClientStatus(), 1)) {
            return false;
        }
        Channel channel = getMainChannel(platformId);
        return Objects.isNull(channel) || !channel.isActive();
    }

    public boolean updateMainChannel(String platformId, Channel channel) {
        // The channel is bound to the platform only when ChannelManager accepts it.
        if (!channelManager.createMainChannel(platformId, channel)) {
            return false;
        }
        bindChannel(channel, platformId);
        return true;
    }

    /**
     * 主链路登录成功
     */
    public void loginSuccess(String platformId, Channel channel, Integer verifyCode) {
        // Order matters: the channel is recorded and bound before send status is opened, so a
        // sender that passes the gate finds the new channel. Main status 1 is then pushed out and
        // also lets destroy send a logout.
        channelManager.successMainChannel(platformId, channel, verifyCode);
        bindChannel(channel, platformId);
        PublicVariable.openT809SendStatus(platformId);
        updateMainStatus(platformId, 1, Boolean.TRUE);
    }

    public boolean isSendMessageToMainChannel(String platformId) {
        // Both gates must pass: send status opened in PublicVariable and an active main channel.
        if (!PublicVariable.isT809SendStatus(platformId)) {
            return false;
        }
        Channel channel = getMainChannel(platformId);
        return Objects.nonNull(channel) && channel.isActive();
    }

    public boolean sendMessageToMainChannel(T809Message message, String platformId) {
        // A false result tells callers such as T809MsgUpManager to queue the message instead.
        if (Objects.isNull(message) || !isSendMessageToMainChannel(platformId)) {
            return false;
        }
        message.getMsgHead().setPlatId(platformId);
        getMainChannel(platformId).writeAndFlush(message);
        return true;
    }

    /**
     * 重发缓存的原始数据帧
     */
    public boolean sendMessageToMainChannel(byte[] bytes, String platformId) {
        if (Objects.isNull(bytes) || !isSendMessageToMainChannel(platformId)) {
            return false;
        }
        // The bytes are already encoded, so the head is not touched; wrappedBuffer wraps the array
        // without copying it.
        getMainChannel(platformId).writeAndFlush(Unpooled.wrappedBuffer(bytes));
        return true;
    }

    public void updateMainClientStatus(String platformId, int status) {
        T809PlatformParam param = getT809PlatformParamByPlateId(platformId);
        if (Objects.nonNull(param)) {
            param.setMainClientStatus(status);
        }
    }

    /**
     * Changes the shared platform param in place; only Boolean.TRUE pushes the new status, while
     * null or FALSE updates silently.
     */
    public void updateMainStatus(String platformId, int status, Boolean notice) {
        T809PlatformParam param = getT809PlatformParamByPlateId(platformId);
        if (Objects.isNull(param)) {
            return;
        }
        param.setMainStatus(status);
        if (Boolean.TRUE.equals(notice)) {
            sendStatus(MsgUtil.getT809ToPlateStatusMsg(platformId));
        }
    }

    public void updateBranchStatus(String platformId, int status, Boolean notice) {
        T809PlatformParam param = getT809PlatformParamByPlateId(platformId);
        if (Objects.isNull(param)) {
            return;
        }
        param.setBranchStatus(status);
        if (Boolean.TRUE.equals(notice)) {
            sendStatus(MsgUtil.getT809ToPlateStatusMsg(platformId));
        }
    }

    /**
     * 推送平台链路状态
     *
     * @param linkType 1-主链路 2-从链路
     */
    public void noticePlatformStatusInfo(T809PlatformParam param, int linkType, int code) {
        // Adds linkType and code to the standard status message before pushing it.
        JSONObject msg = MsgUtil.getT809ToPlateStatusMsg(param.getId());
        msg.put("linkType", linkType);
        msg.put("code", code);
        sendStatus(msg);
    }

    private void sendStatus(JSONObject msg) {
        // Failures are only logged, so a down status service never interrupts link handling.
        try {
            feginClient.sendMessage(msg);
        } catch (Exception e) {
            log.error("推送平台状态异常:{}|{}", msg, e.getMessage());
        }
    }

    /**
     * 主链路断开通知(0x1007), 经从链路发送
     */
    public void mainDisconnectInform(T809PlatformParam param, int errorCode) {
        MainBreak mainBreak = new MainBreak();
        mainBreak.setErrorCode(errorCode);
        // The return value is ignored, so the notice is dropped when the slave link can't send.
        sendToBranchByPlateId(MsgUtil.getT809Message(0x1007, param.getCenterId(), mainBreak), param.getId());
    }

    public boolean branchChannelSuccess(Channel channel, String platformId) {
        // 与旧从链路的断开处理互斥, 以免旧链路的断开作用到新链路上
        synchronized (channelManager) {
            // On rejection the channel is neither bound nor reported.
            if (!channelManager.successBranchChannel(platformId, channel)) {
                return false;
            }
            bindChannel(channel, platformId);
            updateBranchStatus(platformId, 1, Boolean.TRUE);
            return true;
        }
    }

    public boolean sendToBranchByPlateId(T809Message message, String platformId) {
        // Returns false when checkBranchStatus is true or the slave channel is not active;
        // otherwise tags the head and writes.
        if (channelManager.checkBranchStatus(platformId)) {
            return false;
        }
        Channel channel = channelManager.getBranchChannelInfo(platformId).getChannel();
        if (!channel.isActive()) {
            return false;
        }
        message.getMsgHead().setPlatId(platformId);
        channel.writeAndFlush(message);
        return true;
    }

    /**
     * 从链路关闭通知(0x1008), 经已登记的从链路发送
     */
    public void noticeBranchClose(String platformId) {
        T809PlatformParam param = getT809PlatformParamByPlateId(platformId);
        if (Objects.isNull(param)) {
            return;
        }
        BranchClose branchClose = new BranchClose();
        branchClose.setReasonCode(1);
        sendToBranchByPlateId(MsgUtil.getT809Message(0x1008, param.getCenterId(), branchClose), platformId);
    }

    public boolean createReissueWork(String platformId) {
        // Returns false when reissue is already running; invalidateReissueWork must be called
        // before another can start.
        return reissueWorkSet.add(platformId);
    }

    public boolean isReissueWork(String platformId) {
        return reissueWorkSet.contains(platformId);
    }

    public void invalidateReissueWork(String platformId) {
        reissueWorkSet.remove(platformId);
    }

    /**
     * 开启发送, 并为平台开启kafka消费线程(每个平台一个)
     */
    public synchronized void openT809KafkaThread(String platformId, Integer centerId, boolean isLogin) {
        // Send status is opened before the checks, so it stays open even when no new consumer is
        // started.
        PublicVariable.openT809SendStatus(platformId);
        T809PlatformParam param = getT809PlatformParamByPlateId(platformId);
        if (Objects.isNull(param) || PublicVariable.isExistByPlatformId(platformId)
                || !T809MessageQueue.isAllowGetKafka(platformId)) {
            return;
        }
        PublicVariable.addKafkaThread(platformId);
        // The topic is the prefix plus the id, e.g. prefix "t809_" and id "p1" give "t809_p1".
        String topic = kafkaTopicPrefix + platformId;
        T809KafkaWorker worker = new T809KafkaWorker(t809MsgUpManager, param, bootstrapServers, topic);
        // The consumer runs on the shared pool under a task name that includes the platform id.
        f3ExecutorPoolCom.getF3ExecutorPool().executeRunnable("KAFKA_T809_" + platformId, worker);
        log.info("平台:{}|{} 开启kafka消费线程:{},登录:{}", platformId, centerId, topic, isLogin);
    }

    public void toQueueT809UpExgMsgHistoryLocation(String platformId) {
        t809MsgUpManager.toQueueHistoryLocation(platformId);
    }

    private Channel getMainChannel(String platformId) {
        // Null-safe: a platform with no main channel info yields null.
        ChannelInfo info = channelManager.getMainChannelInfo(platformId);
        return Objects.isNull(info) ? null : info.getChannel();
    }
}
