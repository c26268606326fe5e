/*
 * Encodes a warning-related message body for the 2019 protocol. The constructor maps the incoming
 * message body to a MainVehicleInfo. toBody writes a two-byte data type, a four-byte module length
 * and then the module bytes. For some data types it first writes the vehicle number and colour,
 * and setModule then picks a field layout by data type after converting the generic data object
 * into the matching module class through a JSON round trip. toBody assigns the module field before
 * calling setModule, which reads it, so that order must hold.
 */
package com.zw.eureka809.protocol.v2019.encode.body.zhongwei;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.FaceCheckAuto;
import com.zw.common.domain.t809.body.module.SupervisionAck;
import com.zw.common.domain.t809.body.module.UpWarn;
import com.zw.common.domain.t809.body.module.UrgeTodoReqInfo;
import com.zw.common.domain.t809.body.module.WarnMsgFilelistAck;
import com.zw.common.domain.t809.body.module.WarnMsgStaticsAck;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.cache.VehicleColorUtil;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

public class EnUpWarnMsg19ZhongWei extends T809EnCodeMsg {

    /**
     * Reassigned at the start of every toBody call and read by setModule, so two concurrent toBody
     * calls on one instance would share it.
     */
    private Object module;
    private final MainVehicleInfo mainVehicleInfo;
    private final T809PlatformParam platform;

    public EnUpWarnMsg19ZhongWei(T809Message message, T809PlatformParam platform) {
        super(message.getMsgHead());
        
        this.platform = platform;

        // Serialising the body to a JSON string and parsing it back means any body object with
        // matching property names can be read as a MainVehicleInfo, whatever its runtime class.
        mainVehicleInfo = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), MainVehicleInfo.class);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();

        // writeShort keeps the low 16 bits of the value. The same data type also chooses the
        // layout in both switches below.
        body.writeShort(mainVehicleInfo.getDataType());

        module = mainVehicleInfo.getData();

        ByteBuf moduleBuf = Unpooled.buffer();

        // 模块公共部分
        switch (mainVehicleInfo.getDataType()) {
            // Only these five types get the vehicle number (width 21) and the one-byte colour
            // ahead of their own fields. 0x1402, 0x1403 and 0x1421 write vehicle fields inside
            // setModule instead, and 0x1401, 0x1411 and 0x1413 carry none.
            case 0x1404:
            case 0x1405:
            case 0x1406:
            case 0x1408:
            case 0x1412:
                moduleBuf.writeBytes(CoderUtil.GBKStringToBytesByLen(mainVehicleInfo.getVehicleNo(), 21));

                // The platform colour code is translated according to the platform's protocol type
                // before it is written.
                moduleBuf.writeByte(VehicleColorUtil.platColorToT809Color(platform.getProtocolType(),
                            mainVehicleInfo.getVehicleColor()));
                break;

            default:
                break;
        }

        try {
            // With a null module nothing more is written, so the length counts only the common
            // part. Example for 0x1411: the module is 2 + 4 + 1 = 7 bytes, so the length field is
            // 7 and the whole body is 2 + 4 + 7 = 13 bytes.
            setModule(moduleBuf);

            // writerIndex equals the readable length here, because nothing has read from
            // moduleBuf yet.
            body.writeInt(moduleBuf.writerIndex());
            body.writeBytes(moduleBuf);
        } catch (RuntimeException e) {
            // The caller receives a buffer only on success, so on failure the partly written body
            // is released here before the exception is rethrown.
            ReferenceCountUtil.release(body);
            throw e;
        } finally {
            // moduleBuf has been copied into body, or the module failed, so it is released here;
            // the caller owns only the returned buffer.
            ReferenceCountUtil.release(moduleBuf);
        }

        return body;
    }

    /**
     * Writes the per-type fields into the given buffer in a fixed order. Each case converts the
     * module through a JSON round trip into its own class, and unlisted data types write nothing.
     */
    private void setModule(ByteBuf body) {
        if (module == null) {
            return;
        }

        // Holds the most recent variable-length GBK string, and stays null in cases that write
        // none.
        byte[] bytes = null;
        
        try {
            switch (mainVehicleInfo.getDataType()) {
                case 0x1401:
                    // 0x1401 layout: message serial (4), source data type (2), source serial (4),
                    // result (1), giving 11 bytes.
                    SupervisionAck supervisionAck = JSON.parseObject(JSONObject.toJSONString(module), SupervisionAck.class);

                    body.writeInt(supervisionAck.getMsgSn());
                    body.writeShort(supervisionAck.getSourceDataType());
                    body.writeInt(supervisionAck.getSourceMsgSn());
                    body.writeByte(supervisionAck.getResult());
                    break;

                case 0x1402:
                    UpWarn warn = JSON.parseObject(JSONObject.toJSONString(module), UpWarn.class);

                    // The sender identity comes from platform.uniqueIdent() with a width of 11,
                    // unlike 0x1403, which uses getPlatformId().
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(platform.uniqueIdent(), 11));
                    body.writeShort(warn.getWarnType());
                    body.writeLong(warn.getWarnTime());
                    body.writeLong(warn.getStartTime());
                    body.writeLong(warn.getEndTime());
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(mainVehicleInfo.getVehicleNo(), 21));
                    body.writeByte(VehicleColorUtil.platColorToT809Color(platform.getProtocolType(),
                            mainVehicleInfo.getVehicleColor()));
                    // A missing line id is written as 0 rather than unboxing null.
                    body.writeInt(warn.getDrvLineId() == null ? 0 : warn.getDrvLineId());
                    bytes = CoderUtil.GBKStringToBytes(warn.getInfoContent());
                    // The content has a four-byte length prefix, so content that encodes to 4
                    // bytes adds 8 bytes in total.
                    body.writeInt(bytes.length);
                    body.writeBytes(bytes);
                    break;

                case 0x1403:
                    warn = JSON.parseObject(JSONObject.toJSONString(module), UpWarn.class);

                    // 0x1403 starts with the vehicle fields and writes platform.getPlatformId() at
                    // two positions, before and after the three time fields.
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(mainVehicleInfo.getVehicleNo(), 21));
                    body.writeByte(VehicleColorUtil.platColorToT809Color(platform.getProtocolType(),
                            mainVehicleInfo.getVehicleColor()));
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(platform.getPlatformId(), 11));
                    body.writeShort(warn.getWarnType());
                    body.writeLong(warn.getWarnTime());
                    body.writeLong(warn.getStartTime());
                    body.writeLong(warn.getEndTime());
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(platform.getPlatformId(), 11));
                    body.writeInt(warn.getDrvLineId() == null ? 0 : warn.getDrvLineId());
                    bytes = CoderUtil.GBKStringToBytes(warn.getInfoContent());
                    body.writeInt(bytes.length);
                    body.writeBytes(bytes);
                    break;

                case 0x1404:
                    WarnMsgFilelistAck warnMsgFilelistAck = JSON.parseObject(JSONObject.toJSONString(module),
                            WarnMsgFilelistAck.class);

                    // The source type and serial come from MainVehicleInfo, not from the parsed
                    // module.
                    body.writeShort(mainVehicleInfo.getSourceDataType());
                    body.writeInt(mainVehicleInfo.getSourceMsgSn());
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(warnMsgFilelistAck.getInfoId(), 40));

                    // A null file list counts as zero entries. writeByte keeps only the low 8 bits
                    // of the count.
                    int fileListCount = warnMsgFilelistAck.getFileInfos() == null ? 0:warnMsgFilelistAck.getFileInfos().size();
                    body.writeByte(fileListCount);
                    if (fileListCount > 0) {
                        warnMsgFilelistAck.getFileInfos().forEach(fileInfo ->{
                            byte[] fileNames = CoderUtil.GBKStringToBytes(fileInfo.getFileName());
                            // In this layout the file name and URL have one-byte length prefixes,
                            // so each entry takes 1 + name + 1 + 4 + 1 + url bytes. 0x1421 uses
                            // two-byte prefixes instead.
                            body.writeByte(fileNames.length);
                            body.writeBytes(fileNames);

                            body.writeByte(fileInfo.getFileType());
                            body.writeInt(fileInfo.getFileSize());

                            byte[] fileUrls = CoderUtil.GBKStringToBytes(fileInfo.getFileUrl());
                            body.writeByte(fileUrls.length);
                            body.writeBytes(fileUrls);
                        });
                    }
                    break;

                case 0x1405:
                    warn = JSON.parseObject(JSONObject.toJSONString(module), UpWarn.class);

                    body.writeShort(mainVehicleInfo.getSourceDataType());
                    body.writeInt(mainVehicleInfo.getSourceMsgSn());
                    // For 0x1405 the platform id is read from the warn module itself, and it is
                    // written at two positions.
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen( warn.getPlatformId(), 11));
                    body.writeShort(warn.getWarnType());
                    body.writeLong(warn.getWarnTime());
                    body.writeLong(warn.getStartTime());
                    body.writeLong(warn.getEndTime());
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(warn.getPlatformId(), 11));
                    body.writeInt(warn.getDrvLineId() == null ? 0 : warn.getDrvLineId());
                    bytes = CoderUtil.GBKStringToBytes(warn.getInfoContent());
                    body.writeInt(bytes.length);
                    body.writeBytes(bytes);
                    break;

                case 0x1406:
                    // For 0x1406 the source fields are written before the module is parsed, so
                    // they come from MainVehicleInfo.
                    body.writeShort(mainVehicleInfo.getSourceDataType());
                    body.writeInt(mainVehicleInfo.getSourceMsgSn());

                    WarnMsgStaticsAck warnMsgStaticsAck = JSON.parseObject(JSONObject.toJSONString(module),
                            WarnMsgStaticsAck.class);
                    int ackCount = warnMsgStaticsAck.getList() == null ? 0:warnMsgStaticsAck.getList().size();

                    // The count takes two bytes and each entry takes six (type 2, statistic 4).
                    // Three entries add 2 + 18 = 20 bytes after the source fields.
                    body.writeShort(ackCount);

                    if (ackCount > 0) {
                        warnMsgStaticsAck.getList().forEach(staticsInfo -> {
                            body.writeShort(staticsInfo.getWarnType());
                            body.writeInt(staticsInfo.getStatics());
                        });
                    }
                    break;

                case 0x1408:
                    FaceCheckAuto faceCheckAuto = JSON.parseObject(JSONObject.toJSONString(module), FaceCheckAuto.class);

                    body.writeByte(faceCheckAuto.getResult());
                    body.writeByte(faceCheckAuto.getThreshold());
                    body.writeShort(faceCheckAuto.getSimilarity());
                    body.writeByte(faceCheckAuto.getCompareType());
                    // The position array is written raw, with no length prefix, so its size comes
                    // from the array as supplied.
                    body.writeBytes(faceCheckAuto.getPosition());
                    body.writeByte(faceCheckAuto.getPhotoType());
                    // 仅当 RESULT 为 00 或 01 时附带人员图像数据，否则长度写 0
                    if (faceCheckAuto.getResult().equals(0x00) || faceCheckAuto.getResult().equals(0x01)) {
                        body.writeInt(faceCheckAuto.getPhoto().length);
                        body.writeBytes(faceCheckAuto.getPhoto());
                    } else {
                        body.writeInt(0);
                    }
                    break;

                case 0x1411:
                    // 0x1411 is the 0x1401 layout without the leading message serial: 2 + 4 + 1 =
                    // 7 bytes.
                    supervisionAck = JSON.parseObject(JSONObject.toJSONString(module), SupervisionAck.class);

                    body.writeShort(supervisionAck.getSourceDataType());
                    body.writeInt(supervisionAck.getSourceMsgSn());
                    body.writeByte(supervisionAck.getResult());
                    break;

                case 0x1412:
                    SupervisionAck supervisionAck1 = JSON.parseObject(JSONObject.toJSONString(module),
                            SupervisionAck.class);

                    body.writeShort(supervisionAck1.getSourceDataType());
                    body.writeInt(supervisionAck1.getSourceMsgSn());
                    body.writeByte(supervisionAck1.getResult());
                    // 0x1412 adds a method byte, then the operator and company strings with
                    // one-byte length prefixes, then the alarm id with a width of 40.
                    body.writeByte(supervisionAck1.getMethod());
                    byte[] operator = CoderUtil.GBKStringToBytes(supervisionAck1.getOperator());
                    body.writeByte(operator.length);
                    body.writeBytes(operator);
                    byte[] company = CoderUtil.GBKStringToBytes(supervisionAck1.getCompany());
                    body.writeByte(company.length);
                    body.writeBytes(company);
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(supervisionAck1.getAlarmId(), 40));

                    break;

                case 0x1413:
                    UrgeTodoReqInfo urgeTodoReqInfo = JSON.parseObject(JSONObject.toJSONString(module),
                            UrgeTodoReqInfo.class);
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(platform.uniqueIdent(), 11));
                    // Time, source fields, deadline and level come first. The supervisor name,
                    // phone and email follow with widths 16, 20 and 32.
                    body.writeLong(urgeTodoReqInfo.getWranTime());
                    body.writeShort(urgeTodoReqInfo.getSourceDataType());
                    body.writeInt(urgeTodoReqInfo.getSourceMsgSn());
                    body.writeLong(urgeTodoReqInfo.getSupervisiorEndTime());
                    body.writeByte(urgeTodoReqInfo.getSupervisiorLevel());
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(urgeTodoReqInfo.getSupervisior(), 16));
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(urgeTodoReqInfo.getSupervisiorTel(), 20));
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(urgeTodoReqInfo.getSupervisiorEmail(), 32));
                    break;

                case 0x1421:
                    WarnMsgFilelistAck warnMsgFilelistAck1 = JSON.parseObject(JSONObject.toJSONString(module),
                            WarnMsgFilelistAck.class);

                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(mainVehicleInfo.getVehicleNo(), 21));
                    body.writeByte(VehicleColorUtil.platColorToT809Color(platform.getProtocolType(),
                            mainVehicleInfo.getVehicleColor()));
                    // Integer.parseInt throws NumberFormatException for a null or non-numeric info
                    // id. That RuntimeException reaches toBody, which then releases both buffers.
                    body.writeInt(Integer.parseInt(warnMsgFilelistAck1.getInfoId()));
                    body.writeByte(warnMsgFilelistAck1.getServerType());
                    int fileCount = warnMsgFilelistAck1.getFileInfos() == null?0:warnMsgFilelistAck1.getFileInfos().size();
                    body.writeByte(fileCount);
                    if (fileCount > 0) {
                        warnMsgFilelistAck1.getFileInfos().forEach(fileInfo -> {
                            byte[] fileNames = CoderUtil.GBKStringToBytes(fileInfo.getFileName());
                            // In this layout the name and URL lengths are two-byte shorts, so each
                            // file entry takes 2 + name + 1 + 4 + 2 + url bytes.
                            body.writeShort(fileNames.length);
                            body.writeBytes(fileNames);

                            body.writeByte(fileInfo.getFileType());
                            body.writeInt(fileInfo.getFileSize());

                            byte[] fileUrls = CoderUtil.GBKStringToBytes(fileInfo.getFileUrl());
                            body.writeShort(fileUrls.length);
                            body.writeBytes(fileUrls);
                        });
                    }
                    break;
                default:
                    // A data type in neither switch, such as 0x1407, writes nothing, so its length
                    // field is 0 and the body is six bytes.
                    break;
            }
        } finally {
            // The module bytes are released in finally so that cleanup runs even when a field
            // getter or parse throws midway. Any exception still propagates to toBody, which
            // releases moduleBuf and the body.
            if (bytes != null) ReferenceCountUtil.release(bytes);
        }
    }
}
