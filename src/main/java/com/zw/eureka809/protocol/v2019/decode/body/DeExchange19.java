/*
 * Decodes an information-exchange body into an ExchangeInfo. The constructor reads the data type
 * and the length. getData then picks a request class by data type and fills it field by field from
 * the buffer. It converts that object to a fastjson JSONObject, which is stored as the info's
 * data. An unlisted data type leaves data null. getMsgBody only returns the result.
 */
package com.zw.eureka809.protocol.v2019.decode.body;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809MsgBody;
import com.zw.common.domain.t809.body.PlatformMsgRetran;
import com.zw.common.domain.t809.body.module.EnterpriseHandleReq;
import com.zw.common.domain.t809.body.module.EnterpriseOnDutyReq;
import com.zw.common.domain.t809.body.module.ExchangeInfo;
import com.zw.common.domain.t809.body.module.PlatFormReqMsg;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;

import io.netty.buffer.ByteBuf;

public class DeExchange19 implements T809DeCodeBody {

    /**
     * Filled in by the constructor. getData switches on its stored data type, so the header has to
     * be decoded before getData runs.
     */
    private final ExchangeInfo info = new ExchangeInfo();

    public DeExchange19(ByteBuf in) {
        this.info.setDataType(CoderUtil.getShort(in));
        this.info.setDataLength(CoderUtil.getInt(in));
        // Must follow setDataType, because getData reads the type from info.
        this.info.setData(this.getData(in));
    }

    /**
     * Each case builds a typed object, serializes it with fastjson and parses it back. The
     * returned JSONObject carries that object's properties as keys.
     */
    private JSONObject getData(ByteBuf in) {
        PlatFormReqMsg msg;
        EnterpriseOnDutyReq dutyReq;
        EnterpriseHandleReq handleReq;
        switch (this.info.getDataType()) {
            // Layout: object type byte, 20-byte object id, answer time byte, info id, info length,
            // then info content of that length.
            case 0x9301:
                msg = new PlatFormReqMsg();
                msg.setObjectType(CoderUtil.getByte(in));
                msg.setObjectId(CoderUtil.getGBKString(in, 20));
                msg.setAnswerTime(CoderUtil.getByte(in));
                msg.setInfoId(CoderUtil.getInt(in));
                msg.setInfoLength(CoderUtil.getInt(in));
                // checkedLength stops a bad infoLength from reading past the buffer; it throws
                // instead, and decoding of the message stops.
                msg.setInfoContent(CoderUtil.getGBKString(in, checkedLength(in, msg.getInfoLength())));
                return JSON.parseObject(JSONObject.toJSONString(msg));
            // Same layout as 0x9301 without the answer-time byte, so the info id comes one byte
            // earlier.
            case 0x9302:
                msg = new PlatFormReqMsg();
                msg.setObjectType(CoderUtil.getByte(in));
                msg.setObjectId(CoderUtil.getGBKString(in, 20));
                msg.setInfoId(CoderUtil.getInt(in));
                msg.setInfoLength(CoderUtil.getInt(in));
                msg.setInfoContent(CoderUtil.getGBKString(in, checkedLength(in, msg.getInfoLength())));
                return JSON.parseObject(JSONObject.toJSONString(msg));
            case 0x9303:
                PlatformMsgRetran platformMsgRetran = new PlatformMsgRetran();
                platformMsgRetran.setRetranDataType(CoderUtil.getShort(in));
                platformMsgRetran.setSerialTotal(CoderUtil.getByte(in));
                platformMsgRetran.setStartSerial(CoderUtil.getInt(in));
                platformMsgRetran.setEndSerial(CoderUtil.getInt(in));
                platformMsgRetran.setTime(CoderUtil.getLong(in));
                return JSON.parseObject(JSONObject.toJSONString(platformMsgRetran));
            case 0x9305:
                // On-duty request: two 55-byte text fields, then id, length and length-checked
                // content.
                dutyReq = new EnterpriseOnDutyReq();
                dutyReq.setEnterprise(CoderUtil.getGBKString(in, 55));
                dutyReq.setGangman(CoderUtil.getGBKString(in, 55));
                dutyReq.setInfoId(CoderUtil.getInt(in));
                dutyReq.setInfoLength(CoderUtil.getInt(in));
                dutyReq.setInfoContent(CoderUtil.getGBKString(in, checkedLength(in, dutyReq.getInfoLength())));
                return JSON.parseObject(JSONObject.toJSONString(dutyReq));
            case 0x9306:
                // The handling request adds a 20-byte phone, a 36-byte e-mail, a deadline and a
                // level between the names and the info id.
                handleReq = new EnterpriseHandleReq();
                handleReq.setEnterprise(CoderUtil.getGBKString(in, 55));
                handleReq.setGangman(CoderUtil.getGBKString(in, 55));
                handleReq.setTel(CoderUtil.getGBKString(in, 20));
                handleReq.setEmail(CoderUtil.getGBKString(in, 36));
                handleReq.setDeadTime(CoderUtil.getLong(in));
                handleReq.setLevel(CoderUtil.getByte(in));
                handleReq.setInfoId(CoderUtil.getInt(in));
                handleReq.setInfoLength(CoderUtil.getInt(in));
                handleReq.setInfoContent(CoderUtil.getGBKString(in, checkedLength(in, handleReq.getInfoLength())));
                return JSON.parseObject(JSONObject.toJSONString(handleReq));
            case 0x9310:
                // 0x9310 ends after the answer time; 0x9311 below has the same start and appends
                // start and end times.
                msg = new PlatFormReqMsg();
                msg.setObjectType(CoderUtil.getByte(in));
                msg.setObjectId(CoderUtil.getGBKString(in, 20));
                msg.setAnswerTime(CoderUtil.getByte(in));
                return JSON.parseObject(JSONObject.toJSONString(msg));
            case 0x9311:
                msg = new PlatFormReqMsg();
                msg.setObjectType(CoderUtil.getByte(in));
                msg.setObjectId(CoderUtil.getGBKString(in, 20));
                msg.setAnswerTime(CoderUtil.getByte(in));
                msg.setStartTime(CoderUtil.getLong(in));
                msg.setEndTime(CoderUtil.getLong(in));
                return JSON.parseObject(JSONObject.toJSONString(msg));
            default:
                // Unknown type: data stays null and this class reads none of the payload bytes.
                return null;
        }
    }

    /**
     * Same guard as in the warning decoder: a length that is null, below zero or above
     * readableBytes throws IndexOutOfBoundsException.
     */
    private static int checkedLength(ByteBuf in, Integer length) {
        if (length == null || length < 0 || length > in.readableBytes()) {
            throw new IndexOutOfBoundsException("length " + length + " exceeds readable bytes " + in.readableBytes());
        }
        return length;
    }

    @Override
    public T809MsgBody getMsgBody() {
        return this.info;
    }
}
