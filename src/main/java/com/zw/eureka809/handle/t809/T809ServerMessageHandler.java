/*
 * Handles messages on the slave link, where the upper platform connects to this service. Each
 * message is matched to a platform configuration. Unknown platforms are closed, and while
 * channelManager reports the branch status, any message other than the 36865 connect request
 * invalidates the branch. Accepted messages get the platform's protocol type and are dispatched by
 * id. Link and data types go to T809SlaveLinkMessageHandle, video types go to
 * T809SlaveLink1078Handle, and the rest are checked with checkLoseMsgSn and forwarded through
 * FeginClient. Replies go back over the branch through sendToBranchByPlateId, except the
 * sequence-number reply, which goes out on the main channel.
 */
package com.zw.eureka809.handle.t809;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809MsgHead;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.BranchVehicleInfo;
import com.zw.common.domain.t809.body.DownManageMsgReq;
import com.zw.common.domain.t809.body.UpManageMsgRsp;
import com.zw.common.utils.MsgUtil;
import com.zw.eureka809.fegin.FeginClient;
import com.zw.eureka809.manager.ChannelManager;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.utils.T809SlaveLink1078Handle;
import com.zw.eureka809.utils.T809SlaveLinkMessageHandle;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class T809ServerMessageHandler {

    private final static Logger logger = LoggerFactory.getLogger(T809ServerMessageHandler.class);

    @Autowired
    private T809Manager t809Manager;
    @Autowired
    private T809SlaveLinkMessageHandle slaveLinkMessageHandle;
    @Autowired
    private T809SlaveLink1078Handle t809SlaveLink1078Handle;
    @Autowired
    private FeginClient feginClient;
    @Autowired
    private ChannelManager channelManager;

    /**
     * 从链路消息处理
     *
     * @param ctx
     * @param message
     */
    public void handle(ChannelHandlerContext ctx, T809Message message) {
        // The head and channel are read outside the try so that the catch block can log them.
        T809MsgHead head = message.getMsgHead();
        Channel channel = ctx.channel();
        try {
            Integer centerId = head.getMsgGNSSCenterId();
            String platformId = head.getPlatId();
            String linkAddress = channel.remoteAddress().toString();
            Integer msgId = head.getMsgID();
            logger.info("T809从链路[{}|{}]接收到消息：{}", linkAddress, head.getMsgIdHex(), JSON.toJSONString(message));
            //查询平台ID对应的平台信息
            T809PlatformParam platformParam = t809Manager.getPlatformInfoByPlateId(platformId, 2);
            if (Objects.isNull(platformParam)) {
                logger.error("{}|{}|{}未找到对应的绑定平台信息;自动关闭连接链路", linkAddress, centerId, head.getMsgIdHex());
                channel.close();
                return;
            }

            // While checkBranchStatus is true, only 36865 (handled by downConnectReq) is accepted.
            // Any other id invalidates the branch channel with code 3 and returns without further
            // processing.
            if (channelManager.checkBranchStatus(platformId) &&
                    msgId != 36865) {
                logger.error("{}|{}|{}对应的平台从链路未认证成功;自动关闭连接链路", linkAddress, centerId, head.getMsgIdHex());
                channelManager.invalidateBranchChannel(platformId, 3);
                return;
            }

            //设置平台协议版本
            head.setProtocolType(platformParam.getProtocolType());

            //平台从链路
            switch (msgId) {
                case 36865:
                    slaveLinkMessageHandle.downConnectReq(message, channel, platformParam);
                    break;
                // The 36868 reply goes out over the branch before the channel is invalidated with
                // code 4. Platform status is pushed last, after the invalidation.
                case 36867:
                    //上级平台注销从链路
                {
                    //应答
                    T809Message downDisconnectResp = MsgUtil.getT809Message(36868, centerId);
                    t809Manager.sendToBranchByPlateId(downDisconnectResp, platformParam.getId());
                    //将消息转发给车辆服务处理
                    feginClient.sendMessage(MsgUtil.getToPlateMsg(message, platformParam.getId()));
                    channelManager.invalidateBranchChannel(platformParam.getId(), 4);
                    logger.info("{}|{}上级平台注销从链路", linkAddress, centerId);
                    //推送平台状态，更新平台连接状态
                    feginClient.sendMessage(MsgUtil.getT809ToPlateStatusMsg(platformParam.getId()));
                }
                break;
                // Heartbeat: the sequence check passes the message id as the data type, the
                // message is forwarded, and a 36870 reply is sent back on the branch.
                case 36869:
                    //校验心跳检测序列号
                    slaveLinkMessageHandle.checkLoseMsgSn(platformParam, head.getMsgID(), head);
                    //将消息转发给车辆服务处理
                    feginClient.sendMessage(MsgUtil.getToPlateMsg(message, platformParam.getId()));
                    //应答
                    T809Message downLinktestResp = MsgUtil.getT809Message(36870, centerId);
                    t809Manager.sendToBranchByPlateId(downLinktestResp, platformParam.getId());
                    break;
                // Unlike the heartbeat, this notice gets no reply; it is only checked, forwarded
                // and followed by a status push.
                case 36871:
                    //从链路断开通知
                {
                    slaveLinkMessageHandle.checkLoseMsgSn(platformParam, head.getMsgID(), head);
                    //将消息转发给车辆服务处理
                    feginClient.sendMessage(MsgUtil.getToPlateMsg(message, platformParam.getId()));
                    //推送平台状态，更新平台连接状态
                    feginClient.sendMessage(MsgUtil.getT809ToPlateStatusMsg(platformParam.getId()));
                }
                break;
                case 37121:
                {
                    slaveLinkMessageHandle.checkLoseMsgSn(platformParam, head.getMsgID(), head);
                    //将消息转发给车辆服务处理
                    feginClient.sendMessage(MsgUtil.getToPlateMsg(message, platformParam.getId()));
                }
                break;
                // The reply is sent as 4354 on the main channel, not on the branch. Only the start
                // and end times come from the request. The length 36, lost count 0, disconnect
                // count 1 and disconnect time 10 are fixed values.
                case 37122:
                    //平台间消息序列号获取请求
                {
                    slaveLinkMessageHandle.checkLoseMsgSn(platformParam, head.getMsgID(), head);
                    //通过主链路应答
                    DownManageMsgReq downManageMsgReq = (DownManageMsgReq) message.getMsgBody();
                    UpManageMsgRsp upManageMsgRsp = new UpManageMsgRsp();
                    upManageMsgRsp.setDataType(4354);
                    upManageMsgRsp.setDataLength(36);
                    upManageMsgRsp.setPlatformId(platformParam.getPlatformId());
                    upManageMsgRsp.setStartTime(downManageMsgReq.getStartTime());
                    upManageMsgRsp.setEndTime(downManageMsgReq.getEndTime());
                    upManageMsgRsp.setLoseDynamicSum(0);
                    upManageMsgRsp.setDisconnectNum(1);
                    upManageMsgRsp.setDisconnectTime(10);
                    T809Message t809Message = MsgUtil.getT809Message(4354,
                            centerId, upManageMsgRsp);
                    t809Manager.sendMessageToMainChannel(t809Message, platformParam.getId());
                }
                break;
                case 37376:
                    //车辆动态信息交换
                    slaveLinkMessageHandle.downExgMsg(message, platformParam);
                    break;
                case 38144:
                    //车辆监管
                    slaveLinkMessageHandle.downCtrlMsg(message, platformParam);
                    break;
                case 37632:
                    //平台间信息交互
                    slaveLinkMessageHandle.downPlatformMsg(message, platformParam);
                    break;
                // The body is copied through JSON into BranchVehicleInfo only to read its data
                // type. These types are therefore checked by body data type rather than by message
                // id.
                case 37888:
                case 39936:
                {
                    BranchVehicleInfo info = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), BranchVehicleInfo.class);
                    slaveLinkMessageHandle.checkLoseMsgSn(platformParam, info.getDataType(), head);
                    //将消息转发给车辆服务处理
                    feginClient.sendMessage(MsgUtil.getToPlateMsg(message, platformParam.getId()));
                }
                break;
                // Static vehicle information is handled the same way: its sequence is checked by
                // the body's data type before the message is forwarded.
                case 38400:
                    //车辆静态信息交换
                {
                    BranchVehicleInfo info = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), BranchVehicleInfo.class);
                    slaveLinkMessageHandle.checkLoseMsgSn(platformParam, info.getDataType(), head);
                    //将消息转发给车辆服务处理
                    feginClient.sendMessage(MsgUtil.getToPlateMsg(message, platformParam.getId()));
                }
                break;
                // The four video-related ids are passed straight to the 1078 handler with no
                // sequence check here.
                case 38912:
                    //实时视频请求
                    t809SlaveLink1078Handle.downRealvideoMsg(message, platformParam);
                    break;
                case 39168:
                    //录像资源查询
                    t809SlaveLink1078Handle.downSearchMsg(message, platformParam);
                    break;
                case 39424:
                    //录像回放
                    t809SlaveLink1078Handle.downPlaybackMsg(message, platformParam);
                    break;
                case 39680:
                    //录像下载
                    t809SlaveLink1078Handle.downDownloadMsg(message, platformParam);
                    break;
                // Unlisted ids are dropped after the receive log line.
                default:
                    break;
            }
        } catch (Exception ex) {
            // Failures are logged together with the full message JSON and are not rethrown, so the
            // branch channel stays open.
            logger.error("{}|{}从链路异常:{}|{}", channel.remoteAddress().toString(), head.getMsgIdHex(), JSON.toJSONString(message), ex.getMessage(), ex);
        }
    }
}
