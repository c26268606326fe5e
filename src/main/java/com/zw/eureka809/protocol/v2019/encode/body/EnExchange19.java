/*
 * Encodes an information-exchange reply body. The constructor copies the message body into an
 * ExchangeInfo through a fastjson round trip. toBody writes the data type, asks setData for the
 * payload and writes the payload's byte length before it. setData picks an ack class by data type,
 * converts the stored JSON data into it and writes its fields in wire order. Text goes out as
 * fixed-width GBK fields or as content with a length prefix. An unlisted data type produces a zero
 * length and no payload.
 */
package com.zw.eureka809.protocol.v2019.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.PlatformMsgRetran;
import com.zw.common.domain.t809.body.module.CheckAck;
import com.zw.common.domain.t809.body.module.EnterpriseHandleAck;
import com.zw.common.domain.t809.body.module.EnterpriseOnDutyAck;
import com.zw.common.domain.t809.body.module.ExchangeDetail;
import com.zw.common.domain.t809.body.module.ExchangeInfo;
import com.zw.common.domain.t809.body.module.PlatformMsgInspectionUserAck;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Objects;

public class EnExchange19 extends T809EnCodeMsg {

    /**
     * setData reads both the data type and the JSON data of this converted body.
     */
    private final ExchangeInfo info;

    public EnExchange19(T809Message msg) {
        super(msg.getMsgHead());
        // The round trip through a JSON string maps whatever body type the message carries onto
        // ExchangeInfo by property name.
        this.info = JSON.parseObject(JSON.toJSONString(msg.getMsgBody()), ExchangeInfo.class);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();
        //data type
        body.writeShort(this.info.getDataType());

        // The payload is built in its own buffer first because its length has to be written before
        // it. For example, a 0x1302 payload of a short and an int gives a length of 2 + 4 = 6.
        ByteBuf infoBody = this.setData();
        if (Objects.nonNull(infoBody)) {
            //数据体字节长度
            body.writeInt(infoBody.readableBytes());
            //数据体
            body.writeBytes(infoBody);
            // Released once its bytes are copied into body; only the copy is used after this
            // point.
            infoBody.release();
        } else {
            // Unlisted data type: a zero length is still written, so the header keeps its
            // type-then-length layout.
            body.writeInt(0);
        }

        return body;
    }

    /**
     * Returns a new buffer holding the payload for the stored data type, or null for an unlisted
     * type. Each case first rebuilds a typed ack from the JSON data, then writes its fields.
     */
    private ByteBuf setData() {
        ByteBuf body;
        switch (this.info.getDataType()) {
            case 0x1301:
                body = Unpooled.buffer();
                // Responder, phone and object id use GBKStringToBytesByLen with fixed widths of
                // 16, 20 and 20. The info content is written with GBKStringToBytes and a length
                // prefix, so the receiver can tell where it ends.
                CheckAck checkAck = JSON.parseObject(this.info.getData().toJSONString(), CheckAck.class);
                //对象类型
                body.writeByte(checkAck.getObjectType());
                //应答方
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(checkAck.getResponder(), 16));
                //应答方联系电话
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(checkAck.getResponderTel(), 20));
                //对象编码
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(checkAck.getObjectId(), 20));
                //源业务数据类型
                body.writeShort(checkAck.getSourceDataType());
                //源数据消息体包序号
                body.writeInt(checkAck.getSourceMsgSn());
                // The length written next is the encoded byte count, not the character count; two
                // Chinese characters give 4 GBK bytes.
                byte[] infoContents = CoderUtil.GBKStringToBytes(checkAck.getInfoContent());
                //信息内容长度
                body.writeInt(infoContents.length);
                //信息内容
                body.writeBytes(infoContents);
                return body;
            case 0x1302:
                body = Unpooled.buffer();
                ExchangeDetail exchangeDetail = JSON.parseObject(this.info.getData().toJSONString(), ExchangeDetail.class);
                //源业务数据类型
                body.writeShort(exchangeDetail.getSourceDataType());
                //源数据消息体包序号
                body.writeInt(exchangeDetail.getSourceMsgSn());
                return body;
            case 0x1303:
                body = Unpooled.buffer();
                // Same field order as the 0x9303 request decoded by DeExchange19: data type, total
                // packets, start and end serials, time.
                PlatformMsgRetran platformMsgRetran = JSON.parseObject(this.info.getData().toJSONString(), PlatformMsgRetran.class);
                //业务数据类型
                body.writeShort(platformMsgRetran.getRetranDataType());
                //总包数
                body.writeByte(platformMsgRetran.getSerialTotal());
                //起始包序号
                body.writeInt(platformMsgRetran.getStartSerial());
                //结束包序号
                body.writeInt(platformMsgRetran.getEndSerial());
                //时间
                body.writeLong(platformMsgRetran.getTime());
                return body;

            case 0x1305:
                body = Unpooled.buffer();
                EnterpriseOnDutyAck enterpriseOnDutyAck = JSON.parseObject(this.info.getData().toJSONString(),
                        EnterpriseOnDutyAck.class);
                //值班人员
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(enterpriseOnDutyAck.getDutyman(), 55));
                //信息id
                body.writeInt(enterpriseOnDutyAck.getInfoId());
                // Content has a prefix giving its GBK byte count, and it follows the 55-byte duty
                // person field and the info id.
                byte[] infoContent = CoderUtil.GBKStringToBytes(enterpriseOnDutyAck.getInfoContent());
                //信息长度
                body.writeInt(infoContent.length);
                //信息内容
                body.writeBytes(infoContent);
                return body;
            case 0x1306:
                body = Unpooled.buffer();
                // The handling ack has no content field: a 55-byte duty person, the info id and
                // one result byte.
                EnterpriseHandleAck enterpriseHandleAck = JSON.parseObject(this.info.getData().toJSONString(),
                        EnterpriseHandleAck.class);
                //值班人员
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(enterpriseHandleAck.getDutyman(), 55));
                //信息id
                body.writeInt(enterpriseHandleAck.getInfoId());
                //处理结果
                body.writeByte(enterpriseHandleAck.getResult());
                return body;
            case 0x1310:
                PlatformMsgInspectionUserAck inspectionUserAck = JSON.parseObject(this.info.getData().toJSONString(),
                        PlatformMsgInspectionUserAck.class);
                body = Unpooled.buffer();
                //对象类型
                body.writeByte(inspectionUserAck.getObjectType());
                //对象编码
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(inspectionUserAck.getObjectId(), 20));
                //源业务数据类型
                body.writeShort(inspectionUserAck.getSourceDataType());
                //源数据消息体包序号
                body.writeInt(inspectionUserAck.getSourceMsgSn());
                //应答方IP地址
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(inspectionUserAck.getResponderIpAddress(), 16));
                //应答方
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(inspectionUserAck.getResponder(), 16));
                //应答方联系电话
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(inspectionUserAck.getResponderTel(), 20));
                //应答方社保号
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(inspectionUserAck.getSocialSecurityNumber(), 20));
                //应答方身份证号
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(inspectionUserAck.getIdCardNumber(), 50));
                //应答方上传照片
                if (Objects.nonNull(inspectionUserAck.getResponderPhoto()) && inspectionUserAck.getResponderPhoto().length > 0) {
                    // The photo bytes are appended raw, without a length prefix, and only when
                    // present and non-empty. The photo runs to the end of the payload, so the
                    // outer data length marks where it ends.
                    body.writeBytes(inspectionUserAck.getResponderPhoto());
                }
                return body;
            case 0x1311:
                PlatformMsgInspectionUserAck inspectionLogAck = JSON.parseObject(this.info.getData().toJSONString(),
                        PlatformMsgInspectionUserAck.class);
                body = Unpooled.buffer();
                //对象类型
                body.writeByte(inspectionLogAck.getObjectType());
                //对象编码
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(inspectionLogAck.getObjectId(), 20));
                //源业务数据类型
                body.writeShort(inspectionLogAck.getSourceDataType());
                //源数据消息体包序号
                body.writeInt(inspectionLogAck.getSourceMsgSn());
                //应答方IP地址
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(inspectionLogAck.getResponderIpAddress(), 16));
                //应答方日志文件数据
                body.writeBytes(CoderUtil.GBKStringToBytes(inspectionLogAck.getResponderLogs()));
                // The log text is likewise unprefixed and last, so its size is implied by the
                // outer data length.
                return body;
            default:
                // toBody turns this null into a zero length field.
                return null;
        }
    }
}
