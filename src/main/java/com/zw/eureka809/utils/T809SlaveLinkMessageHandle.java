/*
 * Processes messages that the superior platform sends down the slave link: platform exchanges,
 * vehicle supervision exchanges, link connection requests and control messages. Every handler
 * except downRealvideoMsg-style forwarding first calls checkLoseMsgSn. For 2019-protocol
 * platforms, that method records in SystemCache the last serial seen per platform and data type,
 * and asks the superior platform to resend any skipped range (0x1303 inside 0x1300). After that, a
 * message is handled in one of three ways: answered directly up the main channel from built or
 * cached data, forwarded to the lower platform or the device through FeginClient, or, for a
 * retransmission request, replayed from cached bytes. The cached driver and waybill maps belong to
 * T809MsgUpManager and are only read here.
 */
package com.zw.eureka809.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809MsgHead;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.BranchConnectionAck;
import com.zw.common.domain.t809.body.BranchVehicleInfo;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.PlatformMsgRetran;
import com.zw.common.domain.t809.body.module.ElectronicWaybill;
import com.zw.common.domain.t809.body.module.ExchangeInfo;
import com.zw.common.domain.t809.body.module.ExchangeVehicleAck;
import com.zw.common.domain.t809.body.module.RegisterAck;
import com.zw.common.domain.t809.body.module.ReportDriverInfo;
import com.zw.common.domain.t809.body.module.T809DriverInfo;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.fegin.FeginClient;
import com.zw.eureka809.manager.ExchangeManager;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.manager.T809MsgUpManager;

import io.netty.channel.Channel;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class T809SlaveLinkMessageHandle {
    private static final Logger logger = LoggerFactory.getLogger(T809SlaveLinkMessageHandle.class);
    @Autowired
    private T809Manager t809Manager;
    @Autowired
    private FeginClient feginClient;
    @Autowired
    private SystemCache systemCache;
    @Autowired
    private ExchangeManager exchangeManager;


    /**
     * 下发:平台交互消息
     * @param message
     * @param platformParam
     */
    public void downPlatformMsg(T809Message message, T809PlatformParam platformParam) {
        // The body is cast directly rather than converted through JSON, so the decoder must
        // already have produced an ExchangeInfo; anything else throws to the caller, since there
        // is no try block.
        ExchangeInfo exchangeInfo = (ExchangeInfo) message.getMsgBody();
        this.checkLoseMsgSn(platformParam, exchangeInfo.getDataType(), message.getMsgHead());

        String plateId = platformParam.getId();
        // A retransmission request (0x9303) is answered from this service's cache and never
        // forwarded; every other platform exchange type goes on to the lower platform.
        if(exchangeInfo.getDataType() == 0x9303){//补发请求
            PlatformMsgRetran platformMsgRetran = JSON.parseObject(JSONObject.toJSONString(exchangeInfo.getData()), PlatformMsgRetran.class);
            // The range is inclusive: start 6 and end 8 replays serials 6, 7 and 8. Serials with
            // no cached bytes are skipped silently, and a start greater than the end sends
            // nothing.
            for(int i = platformMsgRetran.getStartSerial(); i <= platformMsgRetran.getEndSerial(); i++){
                byte[] bytes = systemCache.getPlateDataTypeMsgSn(plateId, platformMsgRetran.getRetranDataType(), i);
                if(bytes != null){
                    t809Manager.sendMessageToMainChannel(bytes, plateId);
                }
            }
        } else {
            feginClient.sendMessage(MsgUtil.getToPlateMsg(message, plateId));
        }

    }

    /**
     * 下发:监管交互消息
     * @param message
     * @param platformParam
     */
    public void downExgMsg(T809Message message, T809PlatformParam platformParam) {
        // There is no try block in this method, so a conversion failure, or a failure in any
        // branch, propagates to the caller.
        BranchVehicleInfo vehicleInfo = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), BranchVehicleInfo.class);
        int type = vehicleInfo.getDataType();
        this.checkLoseMsgSn(platformParam, vehicleInfo.getDataType(), message.getMsgHead());

        // This reply skeleton is shared by the branches that answer directly: it copies the plate
        // number and colour, points back at the request's data type and serial, and leaves the
        // data length at 0.
        MainVehicleInfo mainVehicleInfo = new MainVehicleInfo();
        mainVehicleInfo.setVehicleNo(vehicleInfo.getVehicleNo());
        mainVehicleInfo.setVehicleColor(vehicleInfo.getVehicleColor());
        mainVehicleInfo.setDataLength(0);
        mainVehicleInfo.setSourceDataType(vehicleInfo.getDataType());
        mainVehicleInfo.setSourceMsgSn(message.getMsgHead().getMsgSN());

        switch (type){
            // This branch only logs. A result outside 0–3 adds no status text after "status:", and
            // the two leading placeholders take the platform IP and center ID.
            case 0x9201:// 车辆注册应答，仅记录日志
                RegisterAck registerAck = JSON.parseObject(JSON.toJSONString(vehicleInfo.getData()), RegisterAck.class);
                StringBuilder msgBuilder = new StringBuilder();
                msgBuilder.append("T809-{}-{}");
                msgBuilder.append("register msgSn:{} status:");
                switch (registerAck.getResult()){
                    case 0: msgBuilder.append("完成注册"); break;
                    case 1: msgBuilder.append("审核通过，完成注册"); break;
                    case 2: msgBuilder.append("信息错误，未完成注册"); break;
                    case 3: msgBuilder.append("审核没通过，未完成注册"); break;
                }
                logger.info(msgBuilder.toString(), platformParam.getIp(), platformParam.getCenterId(), registerAck.getSourceMsgSn());
                break;
            // These types pass straight through, unchanged, to the lower platform.
            case 0x9203:
            case 0x9204:
            case 0x9208:
            case 0x9209:
            case 0x920D:
            case 0x9210:
            case 0x9211:
            case 0x9242:
                //转发给下级平台
                feginClient.sendMessage(MsgUtil.getToPlateMsg(message, platformParam.getId()));
                break;
            // This type is answered directly with a 0x1205 reply that carries no data.
            case 0x9205:
                mainVehicleInfo.setDataType(0x1205);

                message = MsgUtil.getT809Message(0x1200,platformParam.getCenterId(), mainVehicleInfo);
                t809Manager.sendMessageToMainChannel(message, platformParam.getId());
                break;
            // This type is answered directly with 0x1206, echoing the request's data back
            // unchanged.
            case 0x9206:
                mainVehicleInfo.setDataType(0x1206);
                mainVehicleInfo.setData(vehicleInfo.getData());
                message = MsgUtil.getT809Message(0x1200,platformParam.getCenterId(), mainVehicleInfo);
                t809Manager.sendMessageToMainChannel(message, platformParam.getId());
                break;
            // The message is forwarded first, then the result drives ExchangeManager: 0 turns
            // exchange on, and any other value removes the entry keyed plate number, dash, colour,
            // so colour 2 gives "plate-2".
            case 0x9207:
                feginClient.sendMessage(MsgUtil.getToPlateMsg(message, platformParam.getId()));
                ExchangeVehicleAck exchangeVehicleAck = JSON.parseObject(JSONObject.toJSONString(vehicleInfo.getData()), ExchangeVehicleAck.class);
                if(exchangeVehicleAck.getResult() == 0){
                    exchangeManager.setActive(true);// 激活车辆交换
                } else {
                    exchangeManager.removeExchangeInfo(vehicleInfo.getVehicleNo() + "-" + vehicleInfo.getVehicleColor());//移除这个车辆交换
                }
                break;
            case 0x920A:
                // The flag defaults to 0, so non-2019 platforms always try the cached driver
                // record; on 2019 platforms a non-zero flag in the body skips the cache and goes
                // straight to the device.
                int flag = 0;
                  // 下发:车辆上报驾驶员信息
                if(T809ConstantUtil.get2019ProtocolType(platformParam.getProtocolType())){
                    ReportDriverInfo reportDriverInfo = JSONObject.parseObject(JSON.toJSONString(vehicleInfo.getData()), ReportDriverInfo.class);
                    flag = reportDriverInfo.getFlag();
                }
                // 有缓存的驾驶员信息则直接应答，否则转发给终端
                if(flag == 0){
                    // The cached object is shared, and its source type and serial are overwritten
                    // on every reply. The break exits the whole switch, so the device forward
                    // below is skipped.
                    T809DriverInfo t809DriverInfo = T809MsgUpManager.t809DriverInfoMap.get(vehicleInfo.getVehicleNo());
                    if(t809DriverInfo != null){
                        mainVehicleInfo.setDataType(0x120A);
                        t809DriverInfo.setSourceDataType(vehicleInfo.getDataType());
                        t809DriverInfo.setSourceMsgSn(message.getMsgHead().getMsgSN());
                        mainVehicleInfo.setData(JSON.parseObject(JSON.toJSONString(t809DriverInfo)));
                        message = MsgUtil.getT809Message(0x1200,platformParam.getCenterId(), mainVehicleInfo);
                        t809Manager.sendMessageToMainChannel(message, platformParam.getId());
                        break;
                    }
                }
                // This is reached when the flag is non-zero or no driver record is cached for this
                // plate number.
                feginClient.sendMessage(MsgUtil.getToDeviceMessage(message, platformParam.getId()));
                break;
            case 0x920B:// 下发:上报电子运单
                // A cached waybill is answered as 0x120B and the method returns; without one, the
                // request goes to the lower platform, not to the device.
                ElectronicWaybill electronicWaybill = T809MsgUpManager.electronicWaybillMap.get(vehicleInfo.getVehicleNo());
                if(Objects.nonNull(electronicWaybill)){
                    electronicWaybill.setSourceDataType(vehicleInfo.getDataType());
                    electronicWaybill.setSourceMsgSn(message.getMsgHead().getMsgSN());
                    mainVehicleInfo.setDataType(0x120B);
                    mainVehicleInfo.setData(JSON.parseObject(JSON.toJSONString(electronicWaybill)));
                    message = MsgUtil.getT809Message(0x1200,platformParam.getCenterId(), mainVehicleInfo);
                    t809Manager.sendMessageToMainChannel(message, platformParam.getId());
                    return;
                } else {
                    feginClient.sendMessage(MsgUtil.getToPlateMsg(message, platformParam.getId()));
                }
                break;
            case 0x920C:
                feginClient.sendMessage(MsgUtil.getToDeviceMessage(message, platformParam.getId()));
                break;
            default:
                break;
        }
    }

    /**
     * 从链路连接请求
     * @param message
     * @param channel
     * @param platformParam
     */
    public void downConnectReq(T809Message message, Channel channel, T809PlatformParam platformParam) {
        // The connection is accepted with result 0 in every case.
        BranchConnectionAck connectionAck = new BranchConnectionAck();
        connectionAck.setResult(0);
        String platformId = platformParam.getId();
        // Gaps are tracked here under the message ID rather than a data type, so connection
        // requests keep their own serial sequence in the cache.
        this.checkLoseMsgSn(platformParam, message.getMsgHead().getMsgID(), message.getMsgHead());

        // The channel is registered as the branch link before the 0x9002 reply is written on it,
        // and the request is then passed on to the lower platform.
        t809Manager.branchChannelSuccess(channel, platformId);
        channel.writeAndFlush(MsgUtil.getT809Message(0x9002,platformParam.getCenterId(), connectionAck));

        feginClient.sendMessage(MsgUtil.getToPlateMsg(message, platformParam.getId()));
    }

    /**
     * 检测上报信息是否缺少msgSn，缺少时向上级平台请求补发
     */
    public void checkLoseMsgSn(T809PlatformParam t809PlatformParam, Integer dataType, T809MsgHead t809MsgHead) {
        String plateId = t809PlatformParam.getId();

        Integer centerId = t809PlatformParam.getCenterId();
        // 仅2019版协议检测
        boolean is2019ProtocolType = T809ConstantUtil.get2019ProtocolType(t809PlatformParam.getProtocolType());
        // Older protocol versions and messages without a data type are neither recorded nor
        // checked.
        if (!is2019ProtocolType || Objects.isNull(dataType)) {
            return;
        }
        // 获取该dataType上一次记录的msgSn
        JSONObject jsonObject = systemCache.getDataTypeMaxMsgSnNotSet(plateId, dataType);
        // For the first message of this type from the platform, its serial and time are stored as
        // the baseline, since there is nothing yet to compare against.
        if(Objects.isNull(jsonObject)){
            systemCache.setDataTypeMsgSn(plateId,dataType, t809MsgHead.getMsgSN(), t809MsgHead.getTime());
            return;
        }

        Integer msgSn = jsonObject.getInteger("msgSn");
        // The new serial is stored before the gap check, so the baseline always moves to the
        // latest message, even a lower one, and each gap is requested only once.
        systemCache.setDataTypeMsgSn(plateId, dataType, t809MsgHead.getMsgSN(), t809MsgHead.getTime());

        // 流水号连续则无需补发
        if(msgSn >= t809MsgHead.getMsgSN() - 1){
            return;
        }

        ExchangeInfo exchangeInfo = new ExchangeInfo();
        PlatformMsgRetran retran = new PlatformMsgRetran();
        retran.setTime(jsonObject.getLong("time"));
        retran.setRetranDataType(dataType); //补传数据类型
        // With 5 stored and 9 incoming, the total is 3, the start is 6 and the end is 8; the time
        // sent is the one recorded with serial 5.
        retran.setSerialTotal(t809MsgHead.getMsgSN() - 1 - msgSn);
        retran.setStartSerial(msgSn + 1);//起始消息流水号
        retran.setEndSerial(t809MsgHead.getMsgSN() - 1);//结束消息流水号

        // The request goes up as data type 0x1303 inside outer message 0x1300, with a fixed data
        // length of 19.
        exchangeInfo.setDataType(0x1303);
        exchangeInfo.setDataLength(19L);
        exchangeInfo.setData(JSON.parseObject(JSON.toJSONString(retran)));

        T809Message t809Message = MsgUtil.getT809Message(0x1300,centerId, exchangeInfo);
        t809Manager.sendMessageToMainChannel(t809Message, plateId);
    }

    /**
     * 下发:车辆监管交互消息
     * @param t809Message
     * @param platformParam
     */
    public void downCtrlMsg(T809Message t809Message, T809PlatformParam platformParam) {
        try {
            // Unlike downExgMsg, conversion, gap checking and forwarding all run inside one try,
            // so any failure is logged and the message does not reach the device.
            BranchVehicleInfo vehicleInfo = JSON.parseObject(JSON.toJSONString(t809Message.getMsgBody()), BranchVehicleInfo.class);
            this.checkLoseMsgSn(platformParam, vehicleInfo.getDataType(), t809Message.getMsgHead());
            feginClient.sendMessage(MsgUtil.getToDeviceMessage(t809Message, platformParam.getId()));
        } catch (Exception ex){
            logger.error("T809-车辆监管交互消息-异常:{}", ex.getMessage(), ex);
        }
    }
}
