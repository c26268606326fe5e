/*
 * Decodes an exchange message body from a Netty buffer. The constructor reads a 2-byte data type
 * and a 4-byte data length into an ExchangeInfo, then getData picks a payload layout by data type
 * and reads it into a typed request object. Each typed object is turned into a JSONObject by
 * serializing it to JSON text and parsing it back, and that becomes the info's data. Every read
 * advances the buffer's reader index, so the field order here must match the wire layout exactly.
 * getMsgBody returns the same ExchangeInfo the constructor filled.
 */
package com.zw.eureka809.protocol.coder.decode.body;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809MsgBody;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.module.EnterpriseHandleReq;
import com.zw.common.domain.t809.body.module.EnterpriseOnDutyReq;
import com.zw.common.domain.t809.body.module.ExchangeInfo;
import com.zw.common.domain.t809.body.module.PlatFormReqMsg;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;

import io.netty.buffer.ByteBuf;

public class DeExchange implements T809DeCodeBody {
    private final ExchangeInfo info = new ExchangeInfo();
    /**
     * Protocol parameters that getData uses to choose the object id width; it must be assigned
     * before getData runs in the constructor.
     */
    private final T809PlatformParam platformParam;

    public DeExchange(ByteBuf in, T809PlatformParam platformParam) {
        this.platformParam = platformParam;
        info.setDataType(CoderUtil.getShort(in));
        info.setDataLength(CoderUtil.getInt(in));
        // getData switches on the data type, so the type must be set first. For an unrecognised
        // type the data is null, and the payload bytes are left unread because dataLength is not
        // used to skip them.
        info.setData(getData(in));
    }

    private JSONObject getData(ByteBuf in) {
        switch (info.getDataType()) {
            case 37633:
            case 37634: {
                PlatFormReqMsg msg = new PlatFormReqMsg();
                msg.setObjectType(CoderUtil.getByte(in));
                // The object id is 12 GBK bytes, but protocol types 2001, 2301 and 1001 use 20
                // bytes; a wrong width shifts every later field.
                if (platformParam.getProtocolType() != 2001
                    && platformParam.getProtocolType() != 2301
                    && platformParam.getProtocolType() != 1001) {
                    msg.setObjectId(CoderUtil.getGBKString(in, 12));
                } else {
                    msg.setObjectId(CoderUtil.getGBKString(in, 20));
                }
                msg.setInfoId(CoderUtil.getInt(in));
                msg.setInfoLength(CoderUtil.getInt(in));
                // Validates the declared length before reading the variable-length content. For
                // example, an infoLength of 500 with only 120 bytes readable throws here.
                checkReadable(in, msg.getInfoLength());
                msg.setInfoContent(CoderUtil.getGBKString(in, msg.getInfoLength()));
                return JSON.parseObject(JSON.toJSONString(msg));
            }
            case 37637: {
                EnterpriseOnDutyReq enterpriseOnDutyReq = new EnterpriseOnDutyReq();
                // Fixed-width fields come first: 55 bytes each for enterprise and gangman, then a
                // 4-byte info id and a 4-byte length before the content.
                enterpriseOnDutyReq.setEnterprise(CoderUtil.getGBKString(in, 55));
                enterpriseOnDutyReq.setGangman(CoderUtil.getGBKString(in, 55));
                enterpriseOnDutyReq.setInfoId(CoderUtil.getInt(in));
                enterpriseOnDutyReq.setInfoLength(CoderUtil.getInt(in));
                checkReadable(in, enterpriseOnDutyReq.getInfoLength());
                enterpriseOnDutyReq.setInfoContent(CoderUtil.getGBKString(in, enterpriseOnDutyReq.getInfoLength()));
                return JSON.parseObject(JSON.toJSONString(enterpriseOnDutyReq));
            }
            case 37638: {
                EnterpriseHandleReq enterpriseHandleReq = new EnterpriseHandleReq();
                enterpriseHandleReq.setEnterprise(CoderUtil.getGBKString(in, 55));
                enterpriseHandleReq.setGangman(CoderUtil.getGBKString(in, 55));
                enterpriseHandleReq.setTel(CoderUtil.getGBKString(in, 20));
                enterpriseHandleReq.setEmail(CoderUtil.getGBKString(in, 36));
                // After 55+55+20+36 fixed text bytes come an 8-byte deadTime and a 1-byte level,
                // so the info id starts 175 bytes into this payload.
                enterpriseHandleReq.setDeadTime(CoderUtil.getLong(in));
                enterpriseHandleReq.setLevel(CoderUtil.getByte(in));
                enterpriseHandleReq.setInfoId(CoderUtil.getInt(in));
                enterpriseHandleReq.setInfoLength(CoderUtil.getInt(in));
                checkReadable(in, enterpriseHandleReq.getInfoLength());
                enterpriseHandleReq.setInfoContent(CoderUtil.getGBKString(in, enterpriseHandleReq.getInfoLength()));
                return JSON.parseObject(JSON.toJSONString(enterpriseHandleReq));
            }
            default:
                return null;
        }
    }

    /**
     * Throws IndexOutOfBoundsException when the length is negative or larger than the bytes left.
     * A length of zero, or one equal to readableBytes, is accepted.
     */
    private static void checkReadable(ByteBuf in, long length) {
        if (length < 0 || length > in.readableBytes()) {
            throw new IndexOutOfBoundsException(
                "length " + length + " exceeds readable bytes " + in.readableBytes());
        }
    }

    @Override
    public T809MsgBody getMsgBody() {
        return info;
    }
}
