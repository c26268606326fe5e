/*
 * Tracks the main and branch link connections to each superior platform in two static maps keyed
 * by platform id, and moves each link through registration, login success and shutdown. Every
 * lookup goes through t809Manager first, so a platform it does not know yields null and most
 * methods then return false. Closing with a type below 9 only marks the entry and closes its
 * channel. The scheduled selfCheck later removes marked entries once more than 30 seconds have
 * passed, and removes at once any entry whose platform no longer resolves.
 */
package com.zw.eureka809.manager;

import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.utils.SystemTimeClock;
import com.zw.eureka809.common.PublicVariable;
import com.zw.eureka809.domain.ChannelInfo;
import com.zw.eureka809.queue.T809MessageQueue;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 809通道管理类
 *
 */
@Component
public class ChannelManager {
    private static final Logger log = LoggerFactory.getLogger(ChannelManager.class);

    @Autowired
    private T809Manager t809Manager;

    /**
     * Both maps are static, so every instance shares them. Each holds at most one ChannelInfo per
     * platform id, and the entry's closeType decides whether selfCheck will purge it.
     */
    private static final Map<String, ChannelInfo> PLATFORM_MAIN_CHANNEL_INFO = new ConcurrentHashMap<>();
    private static final Map<String, ChannelInfo> PLATFORM_BRANCH_CHANNEL_INFO = new ConcurrentHashMap<>();

    /**
     * 注册主链路通道信息
     *
     * @param platformParam 上级平台配置
     * @return 是否添加平台主链路成功
     */
    public synchronized boolean addMainChannelInfo(T809PlatformParam platformParam) {
        // Registration is first-come: a second call for an id already present returns false and
        // leaves the existing entry untouched. synchronized keeps two concurrent callers from both
        // passing this check.
        if (PLATFORM_MAIN_CHANNEL_INFO.containsKey(platformParam.getId())) {
            return Boolean.FALSE;
        }

        ChannelInfo info = new ChannelInfo(platformParam);

        PLATFORM_MAIN_CHANNEL_INFO.put(info.getPlatformId(), info);

        return Boolean.TRUE;
    }

    /**
     * 注册从链路通道信息
     *
     * @param platformParam 上级平台配置
     * @return 是否添加平台从链路成功
     */
    public synchronized boolean addBranchChannelInfo(T809PlatformParam platformParam) {
        if (PLATFORM_BRANCH_CHANNEL_INFO.containsKey(platformParam.getId())) {
            return Boolean.FALSE;
        }
        ChannelInfo info = new ChannelInfo(platformParam);
        PLATFORM_BRANCH_CHANNEL_INFO.put(info.getPlatformId(), info);

        return Boolean.TRUE;
    }

    /**
     * 获取主链路通道
     *
     * @param platformId 平台id
     * @return 主链路通道信息，平台不存在时为null
     */
    public ChannelInfo getMainChannelInfo(String platformId) {
        T809PlatformParam platformParam = t809Manager.getT809PlatformParamByPlateId(platformId);
        if (Objects.isNull(platformParam)) {
            return null;
        }
        // If no entry is stored yet, a fresh ChannelInfo built from the platform config is
        // returned but not put into the map. It is only stored when a create or success method
        // puts it.
        return PLATFORM_MAIN_CHANNEL_INFO.getOrDefault(platformId, new ChannelInfo(platformParam));
    }

    /**
     * 建立主链路链接前，先注册，但不启用
     */
    public Boolean createMainChannel(String platformId, Channel channel) {
        ChannelInfo info = getMainChannelInfo(platformId);
        if (Objects.isNull(info)) {
            return Boolean.FALSE;
        }

        // A different remote address means a new socket for the same platform, so the old entry is
        // dropped and its channel closed before the new one is adopted. With the same address, the
        // stored channel is simply overwritten below.
        if (Objects.nonNull(info.getChannel())
                && !Objects.equals(info.getChannel().remoteAddress().toString(), channel.remoteAddress().toString())) {
            //remove表示来了新的链路，删除旧链路，强制使用新链路
            PLATFORM_MAIN_CHANNEL_INFO.remove(platformId);
            info.getChannel().close();
        }

        //强制重启
        info.setChannel(channel);
        // A zero close type clears any pending close so selfCheck will not purge the entry. Zero
        // verify code and success time mark the link as registered but not yet logged in.
        info.setCloseType(0);
        info.setVerifyCode(0);
        info.setSuccessTime(0L);

        PLATFORM_MAIN_CHANNEL_INFO.put(platformId, info);

        return Boolean.TRUE;
    }

    /**
     * 建立主链路链接前，先注册，但不启用
     */
    public Boolean createMainChannel(String platformId) {
        ChannelInfo info = getMainChannelInfo(platformId);
        if (Objects.isNull(info)) {
            return Boolean.FALSE;
        }

        //强制重启
        info.setCloseType(0);
        info.setVerifyCode(0);
        // Unlike the overload that takes a channel, this one keeps whatever channel is stored and
        // stamps the link time with the current second.
        info.setLinkTime(SystemTimeClock.nowSecondTimestamp());
        info.setSuccessTime(0L);

        PLATFORM_MAIN_CHANNEL_INFO.put(platformId, info);

        return Boolean.TRUE;
    }

    /**
     * 主链路注册成功
     *
     * @param platformId 平台id
     * @param channel    主链路连接
     * @param verifyCode 校验码
     * @return 平台不存在时为false
     */
    public Boolean successMainChannel(String platformId, Channel channel, Integer verifyCode) {
        ChannelInfo info = getMainChannelInfo(platformId);
        if (Objects.isNull(info)) {
            return Boolean.FALSE;
        }

        if (Objects.nonNull(info.getChannel())) {
            String oldAddress = info.getChannel().remoteAddress().toString();
            String nowAddress = channel.remoteAddress().toString();

            if (!Objects.equals(oldAddress, nowAddress)) {
                log.error("{}-已存在主链路链路:{} 将自动关闭连接,保留新链路:{}", platformId, oldAddress, nowAddress);
                PLATFORM_MAIN_CHANNEL_INFO.remove(platformId);
                // The old channel's channel-to-platform mapping in t809Manager is removed and the
                // channel closed before the new channel is stored.
                t809Manager.removeChannelToPlatformId(info.getChannel());
                info.getChannel().close();
            }
        }
        info.setChannel(channel);
        info.setCloseType(0);
        info.setVerifyCode(verifyCode);
        // The login verify code and the success time in seconds are recorded. Setting closeType to
        // 0 revives an entry that was marked closed but not yet purged.
        info.setSuccessTime(SystemTimeClock.nowSecondTimestamp());

        PLATFORM_MAIN_CHANNEL_INFO.put(platformId, info);

        return Boolean.TRUE;
    }

    /**
     * 从链路连接成功
     *
     * @param platformId 平台id
     * @param channel    从链路连接
     * @return 平台不存在时为false
     */
    public Boolean successBranchChannel(String platformId, Channel channel) {
        ChannelInfo info = getBranchChannelInfo(platformId);
        if (Objects.isNull(info)) {
            return Boolean.FALSE;
        }

        if (Objects.nonNull(info.getChannel())) {
            String oldAddress = info.getChannel().remoteAddress().toString();
            String nowAddress = channel.remoteAddress().toString();
            if (!Objects.equals(oldAddress, nowAddress)) {
                log.error("{}-已存在从链路链路:{} 将自动关闭连接,保留新链路:{}", platformId, oldAddress, nowAddress);
                PLATFORM_BRANCH_CHANNEL_INFO.remove(platformId);
                t809Manager.removeChannelToPlatformId(info.getChannel());
                info.getChannel().close();
            }
        }

        // Follows the same replacement rule as the main link, but no verify code is stored for the
        // branch link.
        info.setChannel(channel);
        info.setCloseType(0);
        info.setSuccessTime(SystemTimeClock.nowSecondTimestamp());

        PLATFORM_BRANCH_CHANNEL_INFO.put(platformId, info);

        return Boolean.TRUE;
    }

    /**
     * 获取从链路通道
     *
     * @param platformId 平台id
     * @return 从链路通道信息，平台不存在时为null
     */
    public ChannelInfo getBranchChannelInfo(String platformId) {
        T809PlatformParam platformParam = t809Manager.getT809PlatformParamByPlateId(platformId);
        if (Objects.isNull(platformParam)) {
            return null;
        }
        return PLATFORM_BRANCH_CHANNEL_INFO.getOrDefault(platformId, new ChannelInfo(platformParam));
    }

    /**
     * 关闭从链路通道
     *
     * @param platformId 从链路平台id
     * @param type       关闭原因1-停用，2下级平台注销，3关闭程序
     * @return 平台不存在时为false
     */
    public boolean invalidateBranchChannel(String platformId, int type) {
        //通知从链路关闭,停止从链路数据发送
        t809Manager.noticeBranchClose(platformId);
        // The close notice and this status update run before the lookup, so they happen even when
        // the platform is unknown and the method returns false.
        t809Manager.updateBranchStatus(platformId, 0, Boolean.TRUE);

        ChannelInfo info = getBranchChannelInfo(platformId);
        if (Objects.isNull(info)) {
            return Boolean.FALSE;
        }

        //关闭连接，等待alarm时间内自动删除
        if (type < 9) {
            // For any type below 9, such as the documented 1 to 3, the close time and type are
            // recorded and an open channel is closed, leaving the entry for selfCheck to remove.
            // With no channel, or with a type of 9 or more, control falls through to immediate
            // removal.
            info.setCloseTime(SystemTimeClock.nowSecondTimestamp());
            info.setCloseType(type);

            if (Objects.nonNull(info.getChannel())) {
                info.getChannel().close();
                return Boolean.TRUE;
            }
        }

        //删除链路通道ID与平台ID的关系
        t809Manager.removeChannelToPlatformId(info.getChannel());
        PLATFORM_BRANCH_CHANNEL_INFO.remove(platformId);

        //打印服务日志
        T809PlatformParam platform = t809Manager.getT809PlatformParamByPlateId(platformId);
        if (Objects.nonNull(platform)) {
            String reason = "异常链路关闭。";
            // The reason comes from the stored close type. For a type below 9 it is the one just
            // set; otherwise it is whatever was stored before, so an entry with close type 0 logs
            // the default reason.
            switch (info.getCloseType()) {
                case 1:
                    reason = "平台停用转发服务";
                    break;
                case 2:
                    reason = "平台通知断开从链路";
                    break;
                case 3:
                    reason = "平台转发服务已停止，断开链路";
                    break;
                case 4:
                    reason = "上级平台注销从链路请求，断开链路";
                    break;
                default:
                    break;
            }

            String channelAddress = "";
            if (Objects.nonNull(info.getChannel())) {
                channelAddress = info.getChannel().remoteAddress().toString();
            }
            int waitCount = T809MessageQueue.getQueueNewCount(platformId);
            log.error("{}-从链路关闭连接:{},{}|{};待发送数据:{};reason:{}",
                    platform.getPlatformName(), channelAddress, platformId, info.getCenterId(), waitCount, reason);
        }

        return Boolean.TRUE;
    }

    /**
     * Runs 30 seconds after the previous run ends. Removing entries while iterating is allowed
     * because ConcurrentHashMap iterators are weakly consistent and do not throw.
     */
    @Scheduled(fixedDelay = 30 * 1000L)
    private void selfCheck() {
        long nowTime = SystemTimeClock.nowSecondTimestamp();

        PLATFORM_MAIN_CHANNEL_INFO.values().forEach(info -> {
            T809PlatformParam platformParam = t809Manager.getPlatformInfoByPlateId(info.getPlatformId());
            if (Objects.isNull(platformParam)) {
                PLATFORM_MAIN_CHANNEL_INFO.remove(info.getPlatformId());
                if (Objects.nonNull(info.getChannel())) {
                    info.getChannel().close();
                }
                return;
            }

            if (info.getCloseType() > 0) {
                // Close time and now are both in seconds, so an entry closed at 100 is kept at 130
                // and removed at 131 or later, with its channel closed.
                if (nowTime - info.getCloseTime() > 30) {
                    PLATFORM_MAIN_CHANNEL_INFO.remove(info.getPlatformId());
                    if (Objects.nonNull(info.getChannel())) {
                        info.getChannel().close();
                    }
                }
            }
        });

        PLATFORM_BRANCH_CHANNEL_INFO.values().forEach(info -> {
            // An entry whose platform no longer resolves through this two-argument lookup is
            // removed and its channel closed right away, whatever its close type.
            T809PlatformParam platformParam = t809Manager.getPlatformInfoByPlateId(info.getPlatformId(), 2);
            if (Objects.isNull(platformParam)) {
                PLATFORM_BRANCH_CHANNEL_INFO.remove(info.getPlatformId());
                if (Objects.nonNull(info.getChannel())) {
                    info.getChannel().close();
                }
                return;
            }

            if (info.getCloseType() > 0) {
                if (nowTime - info.getCloseTime() > 30) {
                    PLATFORM_BRANCH_CHANNEL_INFO.remove(info.getPlatformId());
                    if (Objects.nonNull(info.getChannel())) {
                        info.getChannel().close();
                    }
                }
            }
        });
    }

    /**
     * 关闭主链路通道
     *
     * @param platformId 平台id
     * @param type       1-停用链路，2-注销下级，3-停用程序
     * @return 链路信息不存在时为false
     */
    public boolean invalidateMainChannel(String platformId, int type) {
        //关闭连接时，先关闭该平台的发送状态
        PublicVariable.closeT809SendStatus(platformId);

        // Sending for the platform is switched off before anything else, so even an unknown
        // platform stops sending. An unknown platform is then removed, reset to status 0 and
        // reported as true, unlike the branch version, which returns false.
        T809PlatformParam platform = t809Manager.getT809PlatformParamByPlateId(platformId);
        if (Objects.isNull(platform)) {
            PLATFORM_MAIN_CHANNEL_INFO.remove(platformId);
            //更新平台状态
            t809Manager.updateMainStatus(platformId, 0, Boolean.TRUE);
            return Boolean.TRUE;
        }
        // Main status values 2 to 5 (login refused) are kept; any other status is reset.
        switch (platform.getMainStatus()) {
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default:
                //更新平台状态
                t809Manager.updateMainStatus(platformId, 0, Boolean.TRUE);
                break;
        }

        ChannelInfo info = getMainChannelInfo(platformId);
        if (Objects.isNull(info)) {
            return Boolean.FALSE;
        }

        //关闭连接，等待alarm时间内自动删除
        if (type < 9) {
            info.setCloseTime(SystemTimeClock.nowSecondTimestamp());
            info.setCloseType(type);

            if (Objects.nonNull(info.getChannel())) {
                info.getChannel().close();
                return Boolean.TRUE;
            }
        }

        //删除链路通道ID与平台ID的关系
        t809Manager.removeChannelToPlatformId(info.getChannel());
        PLATFORM_MAIN_CHANNEL_INFO.remove(platformId);

        //打印服务日志
        String reason = "异常链路关闭，稍后自动连接。";
        // Close types 1 and 2 also reset the client status and main status to 0, while type 3
        // leaves the status as set above.
        switch (info.getCloseType()) {
            case 1:
                reason = "平台停用转发服务";
                t809Manager.updateMainClientStatus(platformId, 0);
                //更新平台状态
                t809Manager.updateMainStatus(platformId, 0, Boolean.TRUE);
                break;
            case 2:
                reason = "平台注销主链路";
                t809Manager.updateMainClientStatus(platformId, 0);
                //更新平台状态
                t809Manager.updateMainStatus(platformId, 0, Boolean.TRUE);
                break;
            case 3:
                reason = "程序内部自动关闭链路";
                break;
            default:
                break;
        }

        String channelAddress = "";
        if (Objects.nonNull(info.getChannel())) {
            channelAddress = info.getChannel().remoteAddress().toString();
        }
        int waitCount = T809MessageQueue.getQueueNewCount(platformId);
        log.error("{}-主链路关闭连接:{},{}|{};待发送数据:{};reason:{}",
                platform.getPlatformName(), channelAddress, platformId, info.getCenterId(), waitCount, reason);

        return Boolean.TRUE;
    }

    /**
     * 判断从链路是否已断开
     *
     * @param platformId 平台id
     * @return 已断开或平台不存在时为true
     */
    public boolean checkBranchStatus(String platformId) {
        ChannelInfo channelInfo = this.getBranchChannelInfo(platformId);
        if (!Objects.isNull(channelInfo)) {
            // Returns true when the link is marked closed or has no channel. This includes the
            // unsaved fresh entry returned for a platform that has not connected yet. It returns
            // false only for an unmarked entry that holds a channel.
            if (channelInfo.getCloseType() > 0 || Objects.isNull(channelInfo.getChannel())) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

}
