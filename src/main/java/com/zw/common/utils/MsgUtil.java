/*
 * Builds outgoing 809 messages with a filled header and wraps messages or link status into
 * fastjson objects tagged with a msgType, for forwarding to the platform or device side. A
 * process-wide atomic counter supplies each header's sequence number. A lookup function registered
 * through setPlatformParams lets the status notice include the current link states. Until that
 * function is registered, the lookup returns null and status notices carry only type, platform id
 * and time.
 */
package com.zw.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809MsgBody;
import com.zw.common.domain.t809.T809MsgHead;
import com.zw.common.domain.t809.T809PlatformParam;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * 809消息的创建，以及转发给平台服务/终端服务的消息
 */
public class MsgUtil {

    public static final String TO_PLATE = "T809_TO_PLATE";
    public static final String TO_DEVICE = "T809_TO_DEVICE";
    public static final String PLATFORM_STATUS = "T809_PLATFORM_STATUS";

    /**
     * 发送消息流水号
     */
    private static final AtomicInteger MSG_SN = new AtomicInteger(0);

    /**
     * 平台id -> 平台配置(链路状态), 由平台管理登记
     */
    private static volatile Function<String, T809PlatformParam> platformParams = id -> null;

    private MsgUtil() {
    }

    public static void setPlatformParams(Function<String, T809PlatformParam> platformParams) {
        MsgUtil.platformParams = platformParams;
    }

    public static T809Message getT809Message(int msgId, Integer centerId) {
        return getT809Message(msgId, centerId, null);
    }

    public static T809Message getT809Message(int msgId, T809MsgBody body) {
        return getT809Message(msgId, null, body);
    }

    public static T809Message getT809Message(int msgId, Integer centerId, T809MsgBody body) {
        T809MsgHead head = new T809MsgHead();
        head.setMsgID(msgId);
        head.setMsgIdHex(String.format("0x%04X", msgId));
        head.setMsgGNSSCenterId(centerId);
        // updateAndGet is atomic under concurrent callers. After Integer.MAX_VALUE the next number
        // is 1, so issued numbers stay between 1 and Integer.MAX_VALUE and never turn negative.
        head.setMsgSN(MSG_SN.updateAndGet(sn -> sn == Integer.MAX_VALUE ? 1 : sn + 1));
        // A new array per message, so changing one header's version bytes does not touch
        // another's.
        head.setVersionFlag(new byte[]{1, 0, 0});
        head.setEncryptFlag(0);
        head.setEncryptKey(0L);
        // Epoch seconds, used as the header time.
        head.setTime(SystemTimeClock.nowSecondTimestamp());
        T809Message message = new T809Message();
        message.setMsgHead(head);
        message.setMsgBody(body);
        return message;
    }

    /**
     * 转发给平台服务的消息
     */
    public static JSONObject getToPlateMsg(T809Message message, String t809PlatId) {
        return getForwardMsg(TO_PLATE, message, t809PlatId);
    }

    /**
     * 转发给终端(设备)服务的消息
     */
    public static JSONObject getToDeviceMessage(T809Message message, String t809PlatId) {
        return getForwardMsg(TO_DEVICE, message, t809PlatId);
    }

    /**
     * 上级平台连接状态变化通知
     */
    public static JSONObject getT809ToPlateStatusMsg(String t809PlatId) {
        JSONObject msg = new JSONObject();
        msg.put("msgType", PLATFORM_STATUS);
        msg.put("t809PlatId", t809PlatId);
        msg.put("time", SystemTimeClock.nowSecondTimestamp());
        // A null result, including one from the default lookup, leaves out mainStatus and
        // branchStatus rather than sending defaults.
        T809PlatformParam param = platformParams.apply(t809PlatId);
        if (param != null) {
            msg.put("mainStatus", param.getMainStatus());
            msg.put("branchStatus", param.getBranchStatus());
        }
        return msg;
    }

    private static JSONObject getForwardMsg(String msgType, T809Message message, String t809PlatId) {
        JSONObject msg = new JSONObject();
        msg.put("msgType", msgType);
        msg.put("t809PlatId", t809PlatId);
        // Requires a header; a message with a null msgHead throws NullPointerException here.
        msg.put("msgId", message.getMsgHead().getMsgID());
        // fastjson converts the whole message, body included, into JSON structures at this point.
        msg.put("message", JSON.toJSON(message));
        return msg;
    }
}
