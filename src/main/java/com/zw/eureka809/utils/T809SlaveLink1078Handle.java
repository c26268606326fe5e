/*
 * Handles audio/video messages that the superior platform sends down. Each public method copies
 * the message body into a BranchVehicleInfo with a fastjson round trip, switches on its data type,
 * and forwards the original message to the device side through FeginClient. For a real-time video
 * start (0x9801) or a playback start (0x9A01), it also builds an acknowledgement that carries the
 * configured resource host and port. The acknowledgement is wrapped by getT809Vehicle and sent
 * back up through T809Manager's main channel. Because the acknowledgement is built on the copied
 * body, rewriting its type and serial fields does not alter the message being forwarded.
 */
package com.zw.eureka809.utils;

import com.alibaba.fastjson.JSON;
import com.zw.common.config.VedioConfig;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.BranchVehicleInfo;
import com.zw.common.domain.t809.body.module.MainModule;
import com.zw.common.domain.t809.body.module.PlayBackMsgStartUpAck;
import com.zw.common.domain.t809.body.module.RealVideoStartUpAck;
import com.zw.common.utils.MsgUtil;
import com.zw.eureka809.fegin.FeginClient;
import com.zw.eureka809.manager.T809Manager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 音视频相关操作
 */
@Component
public class T809SlaveLink1078Handle {

    private static final Logger logger = LoggerFactory.getLogger(T809SlaveLink1078Handle.class);

    @Autowired
    private T809Manager t809Manager;
    @Autowired
    private FeginClient feginClient;
    @Autowired
    private VedioConfig vedioConfig;

    /**
     * 下发:历史音视频回放消息
     * @param t809Message
     * @param platformParam
     */
    public void downPlaybackMsg(T809Message t809Message, T809PlatformParam platformParam) {
        try {
            // Serialising and re-parsing turns whatever body object the decoder produced into a
            // separate BranchVehicleInfo, so later edits to it leave t809Message untouched.
            BranchVehicleInfo vehicleInfo = JSON.parseObject(JSON.toJSONString(t809Message.getMsgBody()), BranchVehicleInfo.class);
            // Only a playback start (0x9A01) gets an acknowledgement, and every data type, that
            // one included, is still forwarded to the device below.
            switch (vehicleInfo.getDataType()){
                case 0x9A01:
                    this.downPlaybackMsgStartup(vehicleInfo, platformParam, t809Message.getMsgHead().getMsgSN());
                    break;
            }
            // This runs after the acknowledgement is sent up, so the superior platform is answered
            // before the device gets the request; an exception in either step skips the rest and
            // is only logged.
            feginClient.sendMessage(MsgUtil.getToDeviceMessage(t809Message, platformParam.getId()));
        } catch (Exception ex){
            logger.error("T809-录像回放消息-异常:" + ex.getMessage(), ex);
        }

    }
    /**
     * 下发:远程录像下载消息
     * @param t809Message
     * @param platformParam
     */
    public void downDownloadMsg(T809Message t809Message, T809PlatformParam platformParam) {
        // This is parsed outside the try block, so a body that cannot be converted throws to the
        // caller instead of being logged.
        BranchVehicleInfo vehicleInfo = JSON.parseObject(JSON.toJSONString(t809Message.getMsgBody()), BranchVehicleInfo.class);

        try {
            // It starts true so that data types other than 0x9b01 are forwarded unconditionally;
            // for 0x9b01, forwarding depends on what the startup step returns.
            boolean result = true;
            switch (vehicleInfo.getDataType()){
                case 0x9b01:
                    result = this.downDownloadMsgStartup(vehicleInfo, platformParam, t809Message.getMsgHead().getMsgSN());
                    break;
            }
            if(result){
                feginClient.sendMessage(MsgUtil.getToDeviceMessage(t809Message, platformParam.getId()));
            }
        } catch (Exception ex){
            logger.error("T809-远程录像操作异常:{}", ex.getMessage(), ex);
        }
    }

    /**
     * 远程录像下载请求
     * @param vehicleInfo
     * @param platformParam
     * @param msgSn
     */
    private boolean downDownloadMsgStartup(BranchVehicleInfo vehicleInfo, T809PlatformParam platformParam, Integer msgSn) {
        return true;
    }


    /**
     * 历史音视频回放请求
     * @param vehicleInfo
     * @param platformParam
     * @param msgSn
     */
    private void downPlaybackMsgStartup(BranchVehicleInfo vehicleInfo, T809PlatformParam platformParam, Integer msgSn) {
        // The acknowledgement body holds result 0 plus the video resource host and port read from
        // VedioConfig.
        PlayBackMsgStartUpAck playBackMsgStartUpAck = new PlayBackMsgStartUpAck();
        playBackMsgStartUpAck.setResult(0);
        playBackMsgStartUpAck.setServerIp(vedioConfig.getCheckResourceHost());
        playBackMsgStartUpAck.setServerPort(vedioConfig.getCheckResourcePort());

        // This turns the copied request into a reply header: the source type and serial point back
        // at the 0x9A01 request, and the data type becomes 0x1A01 with a fixed length of 35.
        vehicleInfo.setSourceDataType(0x9A01);
        vehicleInfo.setSourceMsgSn(msgSn);
        vehicleInfo.setDataType(0x1A01);
        vehicleInfo.setDataLength(35);
        // The reply is wrapped as outer message 0x1A00, addressed with this platform's center ID,
        // and sent up the superior platform's main channel.
        T809Message t809Message = this.getT809Vehicle(playBackMsgStartUpAck, 0x1A00, vehicleInfo, platformParam.getCenterId());
        t809Manager.sendMessageToMainChannel(t809Message, platformParam.getId());
    }

    /**
     * 下发:实时视频请求消息
     * @param message
     * @param platformParam
     */
    public void downRealvideoMsg(T809Message message, T809PlatformParam platformParam) {
        try {
            BranchVehicleInfo vehicleInfo = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), BranchVehicleInfo.class);

            // Both branches forward to the device; a start request (0x9801) also sends an
            // acknowledgement afterwards, so a failed forward means no acknowledgement goes out.
            switch (vehicleInfo.getDataType()){
                case 0x9801:
                    feginClient.sendMessage(MsgUtil.getToDeviceMessage(message, platformParam.getId()));
                    this.upRealvideoMsgStartupAck(vehicleInfo, message, platformParam, 0);
                    break;
                default:
                    feginClient.sendMessage(MsgUtil.getToDeviceMessage(message, platformParam.getId()));
                    break;
            }
        } catch (Exception ex){
            logger.error("T809-实时视频消息-异常:{}", ex.getMessage(), ex);
        }
    }


    /**
     * 实时音视频请求应答
     * @param vehicleInfo
     * @param message
     * @param platformParam
     * @param result
     */
    private void upRealvideoMsgStartupAck(BranchVehicleInfo vehicleInfo, T809Message message, T809PlatformParam platformParam, Integer result) {
        // This mirrors downPlaybackMsgStartup with the real-time types: source 0x9801 and reply
        // data type 0x1801 inside outer message 0x1800, with the serial taken from the incoming
        // message head.
        RealVideoStartUpAck realVideoStartUpAck = new RealVideoStartUpAck();
        realVideoStartUpAck.setResult(result);
        realVideoStartUpAck.setServerIp(vedioConfig.getCheckResourceHost());
        realVideoStartUpAck.setServerPort(vedioConfig.getCheckResourcePort());

        vehicleInfo.setSourceDataType(0x9801);
        vehicleInfo.setSourceMsgSn(message.getMsgHead().getMsgSN());
        vehicleInfo.setDataType(0x1801);
        vehicleInfo.setDataLength(35);
        T809Message t809Message = this.getT809Vehicle(realVideoStartUpAck, 0x1800, vehicleInfo, platformParam.getCenterId());
        t809Manager.sendMessageToMainChannel(t809Message, platformParam.getId());

    }


    /**
     * 下发:音视频资源表请求消息
     * @param message
     * @param platformParam
     */
    public void downSearchMsg(T809Message message, T809PlatformParam platformParam) {
        // This is also outside the try, so conversion failures propagate; inside, only
        // resource-list queries (0x9902) reach the device, and every other data type is dropped
        // without a log entry.
        BranchVehicleInfo vehicleInfo = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), BranchVehicleInfo.class);
        try {
            switch (vehicleInfo.getDataType()){
                case 0x9902:
                    feginClient.sendMessage(MsgUtil.getToDeviceMessage(message, platformParam.getId()));
                    break;
            }
        } catch (Exception ex){
            logger.error("T809-视频信息查询-异常:{}", ex.getMessage(), ex);
        }
    }


    /**
     * It sets module as the data of vehicleInfo, changing the caller's object, and builds a T809
     * message with the given outer msgId and centerId. For example, the playback acknowledgement
     * passes 0x1A00 with a vehicleInfo already typed 0x1A01.
     */
    public T809Message getT809Vehicle(MainModule module, Integer msgId, BranchVehicleInfo vehicleInfo, Integer centerId){
        vehicleInfo.setData(module);
        return MsgUtil.getT809Message(msgId, centerId, vehicleInfo);
    }
}
