/*
 * Handles messages that arrive on the main link of an outgoing T809 connection. Each message is
 * logged, matched to its platform configuration by the platform id in the header, stamped with
 * that platform's protocol type and dispatched by message id. Most types are forwarded to the
 * vehicle service through FeginClient; link-status types also update MainLinkHandler. The login
 * reply drives the longest path: on success it registers the channel, pushes platform status,
 * sends a sequence-number notice, resends cached supplementary requests from ExchangeManager and
 * starts the Kafka thread; on failure it records a status code and sends an email.
 */
package com.zw.eureka809.handle.t809;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809MsgHead;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.ExchangeManagerInfo;
import com.zw.common.domain.t809.body.LoginAck;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.ManageMsgSnInform;
import com.zw.common.domain.t809.body.SnInforms;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.eureka809.cache.MainLinkHandler;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.fegin.FeginClient;
import com.zw.eureka809.manager.ExchangeManager;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.utils.EmailUtil;
import com.zw.eureka809.utils.T809SlaveLinkMessageHandle;

import io.netty.channel.ChannelHandlerContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class T809ClientMessageHandler {

    private final static Logger logger = LoggerFactory.getLogger(T809ClientMessageHandler.class);

    @Autowired
    private T809Manager t809Manager;

    @Autowired
    private EmailUtil emailUtil;

    @Autowired
    private ExchangeManager exchangeManager;

    @Autowired
    SystemCache systemCache;

    @Autowired
    private MainLinkHandler mainLinkHandler;

    @Autowired
    private FeginClient feginClient;

    @Autowired
    private T809SlaveLinkMessageHandle t809SlaveLinkMessageHandle;

    /**
     * 主链路消息处理
     *
     * @param ctx
     * @param message
     */
    public void handle(ChannelHandlerContext ctx, T809Message message) {
        // Every exception from one message is caught and logged below, so a bad message never
        // reaches the Netty pipeline and the channel stays open unless a branch closes it.
        try {
            T809MsgHead head = message.getMsgHead();
            String platformId = head.getPlatId();
            String linkAddress = ctx.channel().remoteAddress().toString();
            Integer msgId = head.getMsgID();
            Integer centerId = head.getMsgGNSSCenterId();
            logger.info("{}-T809主链路[{}]接收到消息({}):{}", linkAddress, centerId, head.getMsgIdHex(), JSON.toJSONString(message));
            // A null result means no platform is configured for this id; the message is still
            // forwarded using the raw header id, and then the link is dropped.
            T809PlatformParam platformParam = t809Manager.getPlatformInfoByPlateId(platformId);
            if (Objects.isNull(platformParam)) {
                logger.error("{}-T809主链路[{}]对应的平台已暂停服务", linkAddress, centerId);
                // The 4100 check only adds a log line; forwarding and closing happen for every
                // unknown platform, whatever the message id.
                if (Objects.equals(msgId, 4100)) {
                    logger.info("T809主链路[{}|{}]上级平台应答主链路注销", linkAddress, centerId);
                }
                feginClient.sendMessage(MsgUtil.getToPlateMsg(message, platformId));
                ctx.channel().close();
                return;
            }

            //设置平台协议版本
            head.setProtocolType(platformParam.getProtocolType());

            // The switch unboxes the Integer msgId, so a header without an id throws here and is
            // only logged by the catch.
            switch (msgId) {
                case 4098:
                    //将消息转发给车辆服务处理
                    feginClient.sendMessage(MsgUtil.getToPlateMsg(message, platformParam.getId()));
                    // The message has already been forwarded when this cast runs; a body that is
                    // not a LoginAck throws, is logged, and the login is never processed.
                    LoginAck ack = (LoginAck) message.getMsgBody();
                    loginAck(ack, platformParam, ctx);
                    break;
                case 4100:
                    logger.info("平台:{}|{}|{} 上级注销链路应答成功。关闭链路", platformId, platformParam.getPlatformName(), centerId);
                    ctx.channel().close();
                    break;
                // This type is handed to the slave-link handler's downPlatformMsg even though it
                // came in on the main link.
                case 37632:
                    t809SlaveLinkMessageHandle.downPlatformMsg(message, platformParam);
                    break;
                // 37376 falls through into 37888, so both types share one forwarding block.
                case 37376:
                    //车辆动态信息交换
                case 37888:
                    //车辆报警信息交互
                {
                    //将消息转发给车辆服务处理
                    feginClient.sendMessage(MsgUtil.getToPlateMsg(message, platformParam.getId()));
                }
                break;
                // Both link-closing notices set status 9; this one records the status before
                // forwarding, while 36872 forwards first.
                case 36871:
                    //从链路断开通知
                    mainLinkHandler.mainFailStatus(platformParam.getId(), 9);
                    feginClient.sendMessage(MsgUtil.getToPlateMsg(message, platformParam.getId()));
                    break;
                case 36872:
                    //上级平台主动关闭链路通知
                    feginClient.sendMessage(MsgUtil.getToPlateMsg(message, platformParam.getId()));
                    mainLinkHandler.mainFailStatus(platformParam.getId(), 9);
                    break;
                // Any other id is dropped silently, after the log line at the top of the method.
                default:
                    break;
            }
        } catch (Exception ex) {
            logger.error("主链路异常:{}", ex.getMessage(), ex);
        }
    }


    /**
     * Maps the login result to a status: 1 to 5 become statuses 2 to 6, and 6, 0xFF or any other
     * value become 7. For example, result 4 sets status 5, appends "密码错误" and sends an email. The
     * log text is built from the remote address and the center id.
     */
    private void loginAck(LoginAck ack, T809PlatformParam platformParam, ChannelHandlerContext ctx) {
        Integer centerId = platformParam.getCenterId();
        String address = platformParam.getIp();
        String platformId = platformParam.getId();
        StringBuilder loginMsg = new StringBuilder("T809应答主链路[");
        loginMsg.append(ctx.channel().remoteAddress().toString()).append("];平台接入码:[");
        loginMsg.append(centerId).append("];登录返回:");
        switch (ack.getResult()) {
            case 0:
                //0-成功
                t809Manager.loginSuccess(platformId, ctx.channel(), ack.getVerifyCode());
                loginMsg.append("登录成功");
                feginClient.sendMessage(MsgUtil.getT809ToPlateStatusMsg(platformId));
                //平台间消息序列号通知
                upManageMsgSnInform(platformParam);
                //补发下发信息请求
                reDownGpsInfoReq(platformParam);
                //开启kafka消费线程
                t809Manager.openT809KafkaThread(platformId, centerId, true);
                break;
            case 1:
                mainLinkHandler.mainFailStatus(platformId, 2);
                //1-IP地址不正确
                loginMsg.append("IP地址不正确");
                break;
            case 2:
                mainLinkHandler.mainFailStatus(platformId, 3);
                //2-接入码不正确
                loginMsg.append("接入码不正确");
                break;
            case 3:
                mainLinkHandler.mainFailStatus(platformId, 4);
                //3-用户没有注册
                loginMsg.append("用户没有注册");
                break;
            case 4:
                mainLinkHandler.mainFailStatus(platformId, 5);
                //4-密码错误
                loginMsg.append("密码错误");
                break;
            case 5:
                mainLinkHandler.mainFailStatus(platformId, 6);
                //5-资源紧张，稍后在连接(已经占用)
                loginMsg.append("资源紧张，稍后在连接(已经占用)");
                break;
            case 6:
            case 0xFF:
                //其他值或0xFF-其他原因
                mainLinkHandler.mainFailStatus(platformId, 7);
                loginMsg.append("其他原因");
                break;
            default:
                mainLinkHandler.mainFailStatus(platformId, 7);
                loginMsg.append("其他返回值:").append(ack.getResult());
                break;
        }
        // Only a positive result sends an email, so a successful login never produces one.
        if (ack.getResult() > 0) {
            emailUtil.sendEmail("T809主链路连接反馈结果", loginMsg.toString());
        }
        logger.error(loginMsg.toString(), address, centerId);
    }

    /**
     * 系统间序列号通知
     *
     * @param platformParam
     */
    private void upManageMsgSnInform(T809PlatformParam platformParam) {
        try {
            //系统间序列号通知
            //验证协议是否为2019版本
            if (!T809ConstantUtil.get2019ProtocolType(platformParam.getProtocolType())) {
                return;
            }
            // The return value of this call is not used; the entries are then read straight from
            // the static T809_DATA_TYPE_MSG_SN_MAP. If that map has no entry for the platform, the
            // next lines throw, the catch logs the error and no notice is sent.
            systemCache.getMsgSnsByPlateId(platformParam.getId());
            Map<Integer, JSONObject> msgSnMap = SystemCache.T809_DATA_TYPE_MSG_SN_MAP.get(platformParam.getId());
            ManageMsgSnInform manageMsgSnInform = new ManageMsgSnInform();
            manageMsgSnInform.setDataType(4355);
            // Each entry counts 14 bytes. For example, 3 cached data types give a data length of
            // 42 and a series total of 3.
            manageMsgSnInform.setDataLength(14 * msgSnMap.keySet().size());
            manageMsgSnInform.setSeriesTotal(msgSnMap.keySet().size());
            List<SnInforms> snInformsList = new ArrayList<>();
            for (Integer dataType : msgSnMap.keySet()) {
                JSONObject json = msgSnMap.get(dataType);
                SnInforms inform = new SnInforms();
                inform.setTime(json.getLong("time"));
                inform.setMsgSn(json.getInteger("msgSn"));
                // The data type comes from the stored JSON, not from the map key used to look it
                // up.
                inform.setDataType(json.getInteger("dataType"));
                snInformsList.add(inform);
            }
            manageMsgSnInform.setInformsList(snInformsList);
            // 4355 serves both as the message id and as the body's data type.
            T809Message t809Message = MsgUtil.getT809Message(4355, platformParam.getCenterId(), manageMsgSnInform);
            t809Manager.sendMessageToMainChannel(t809Message, platformParam.getId());
        } catch (Exception ex) {
            logger.error("上传平台间消息序列号通知消息异常:{}", ex.getMessage(), ex);
        }
    }

    /**
     * 重新发送车辆补发消息信息请求
     *
     * @param platformParam
     */
    private void reDownGpsInfoReq(T809PlatformParam platformParam) {
        try {
            // If the exchange manager is inactive, nothing is sent and the cached requests stay in
            // place.
            if (!exchangeManager.isActive()) {
                return;
            }
            Map<String, ExchangeManagerInfo> infoMap = exchangeManager.getInfoMap();
            for (ExchangeManagerInfo info : infoMap.values()) {
                //发送消息
                MainVehicleInfo vehicleInfo = info.getInfo();
                // The whole ExchangeManagerInfo is copied through JSON into the vehicle info's
                // data field before it is sent as message 4608.
                vehicleInfo.setData(JSON.parseObject(JSON.toJSONString(info)));
                T809Message t809Message = MsgUtil.getT809Message(4608,
                        platformParam.getCenterId(), vehicleInfo);
                t809Manager.sendMessageToMainChannel(t809Message, platformParam.getId());
            }
            //发送完成后清除缓存的请求
            exchangeManager.clear();
        } catch (Exception ex) {
            logger.error("补发消息信息请求异常:{}", ex.getMessage());
        }
    }
}
