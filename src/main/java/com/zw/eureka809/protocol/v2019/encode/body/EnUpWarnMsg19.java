/*
 * Encodes the body of upward warning-related T809 messages. toBody writes a 2-byte sub-type and a
 * 4-byte length, then a sub-body that setModule builds in a temporary buffer. The constructor
 * converts the message body once into a MainVehicleInfo. toBody stores that object's data in the
 * module field, and setModule reads the field, so the assignment must come first. setModule picks
 * a byte layout by sub-type, and for several sub-types by the platform's protocol type, turning
 * module into a typed object through a JSON round trip; warning reports share warnMsgAdptInfo,
 * which hands protocol type 1091 to get1402_SH.
 */
package com.zw.eureka809.protocol.v2019.encode.body;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.FaceCheckAuto;
import com.zw.common.domain.t809.body.module.MonthStaticsAck;
import com.zw.common.domain.t809.body.module.MonthStaticsFile;
import com.zw.common.domain.t809.body.module.SupervisionAck;
import com.zw.common.domain.t809.body.module.UpMediaUrlInfo;
import com.zw.common.domain.t809.body.module.UpWarn;
import com.zw.common.domain.t809.body.module.UrgeTodoReqInfo;
import com.zw.common.domain.t809.body.module.WarnMsgFileInfo;
import com.zw.common.domain.t809.body.module.WarnMsgFilelistAck;
import com.zw.common.domain.t809.body.module.WarnMsgStaticsAck;
import com.zw.common.domain.t809.body.module.WarnMsgStaticsInfo;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.cache.VehicleColorUtil;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

/**
 * 上报报警相关消息编码
 */
public class EnUpWarnMsg19 extends T809EnCodeMsg {

    /**
     * Supplies the protocol type that selects layout variants and the platform id written into
     * several 11-byte platform fields.
     */
    private final T809PlatformParam t809PlatformParam;

    /**
     * Built once in the constructor; gives each encode its sub-type, plate, color, source data
     * type, source serial and data object.
     */
    private final MainVehicleInfo mainVehicleInfo;

    /**
     * Holds the data object between toBody and setModule; the local buffer in toBody has the same
     * name and hides this field after it is declared.
     */
    private Object module;

    /**
     * Writes the message body to JSON and parses it back as MainVehicleInfo, so any body object
     * with matching property names is accepted; the header goes to the superclass.
     */
    public EnUpWarnMsg19(T809Message message, T809PlatformParam t809PlatformParam) {
        super(message.getMsgHead());
        this.t809PlatformParam = t809PlatformParam;
        mainVehicleInfo = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), MainVehicleInfo.class);
    }

    /**
     * 主链路动态信息交互消息消息体
     *
     * @return 消息体
     */
    @Override
    public ByteBuf toBody() {
        // 消息体
        ByteBuf body = Unpooled.buffer();
        // 子业务类型标识
        body.writeShort(mainVehicleInfo.getDataType());
        // 信息内容
        module = mainVehicleInfo.getData();
        // From here on, module names this local buffer, but setModule still reads the field, which
        // already holds the data object.
        ByteBuf module = Unpooled.buffer();
        // If the data object is null, nothing is written, the length below is 0, and the whole
        // body is 6 bytes: the 2-byte sub-type and a 4-byte zero.
        this.setModule(module);
        // 信息长度
        body.writeInt(module.writerIndex());
        // writeBytes copies the readable bytes into body, so the temporary buffer can be released
        // afterwards; the returned body belongs to the caller.
        body.writeBytes(module);
        // 释放临时bytebuf
        ReferenceCountUtil.release(module);
        return body;
    }

    /**
     * 设置 module 的数据
     *
     * @param body
     */
    private void setModule(ByteBuf body) {
        // Null data leaves the buffer empty, and toBody then sends a zero length.
        if (module == null) {
            return;
        }
        // 协议类型
        Integer protocolType = t809PlatformParam.getProtocolType();
        // Sub-types without a case fall to default and leave the buffer empty; protocolType is
        // compared as an Integer against int literals, so it must be non-null for any branch that
        // tests it.
        switch (mainVehicleInfo.getDataType()) {
            // 监管应答消息
            case 0x1401:
                // Each case converts module the same way, writing it to JSON and parsing it as the
                // case's type, so the data object needs matching property names rather than that
                // class.
                SupervisionAck supervisionAck = JSON.parseObject(JSON.toJSONString(module), SupervisionAck.class);
                // 监管平台给下级平台发送的数据包序列号
                body.writeInt(supervisionAck.getMsgSn());
                // 业务数据类型
                body.writeShort(supervisionAck.getSourceDataType());
                // 发送的监管平台下发数据包的序列号
                body.writeInt(supervisionAck.getSourceMsgSn());
                // 监管平台校验结果
                body.writeByte(supervisionAck.getResult());
                // Only protocol type 2601 appends the remark; the 4-byte remark length is
                // written even when it is 0, and the text is written at exactly that many bytes.
                if (protocolType == 2601) {
                    int remarkLength = supervisionAck.getRemarkLength();
                    body.writeInt(remarkLength);
                    if (remarkLength > 0) {
                        body.writeBytes(CoderUtil.GBKStringToBytesByLen(supervisionAck.getRemark(), remarkLength));
                    }
                }
                break;
            // 上报报警信息消息
            case 0x1402:
            case 0x1403:
                // 0x1402 and 0x1403 share one layout, which warnMsgAdptInfo chooses by protocol
                // type.
                UpWarn warn = JSONObject.parseObject(JSONObject.toJSONString(module), UpWarn.class);
                this.warnMsgAdptInfo(body, warn);
                break;

            // 报警附件文件列表应答
            case 0x1404:
                // Under protocol type 27, a 21-byte plate field and a 1-byte color come before
                // the shared fields, as in cases 0x1405, 0x1406 and 0x1412.
                if (protocolType == 27) {
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(mainVehicleInfo.getVehicleNo(), 21));
                    body.writeByte(VehicleColorUtil.platColorToT809Color(protocolType, mainVehicleInfo.getVehicleColor()));
                }
                WarnMsgFilelistAck warnMsgFilelistAck = JSON.parseObject(JSON.toJSONString(module),
                        WarnMsgFilelistAck.class);
                // Source data type and serial come from the outer MainVehicleInfo, not from the
                // parsed reply object.
                body.writeShort(mainVehicleInfo.getSourceDataType());
                body.writeInt(mainVehicleInfo.getSourceMsgSn());
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(warnMsgFilelistAck.getInfoId(), 40));
                // The count byte is fileCount as given, and the loop writes every entry of
                // fileInfos, so the two are not checked against each other; a null or empty list
                // writes no entries.
                body.writeByte(warnMsgFilelistAck.getFileCount());
                if (warnMsgFilelistAck.getFileInfos() != null && warnMsgFilelistAck.getFileInfos().size() > 0) {
                    for (WarnMsgFileInfo fileInfo : warnMsgFilelistAck.getFileInfos()) {
                        // Each file name and URL is GBK-encoded with a one-byte length prefix, so
                        // only the low 8 bits of a length over 255 are kept.
                        byte[] fileName = CoderUtil.GBKStringToBytes(fileInfo.getFileName());
                        body.writeByte(fileName.length);
                        body.writeBytes(fileName);
                        body.writeByte(fileInfo.getFileType());
                        body.writeInt(fileInfo.getFileSize());
                        byte[] fileUrl = CoderUtil.GBKStringToBytes(fileInfo.getFileUrl());
                        body.writeByte(fileUrl.length);
                        body.writeBytes(fileUrl);
                    }
                }
                break;
            // 上传报警信息
            case 0x1405:
                if (protocolType == 27) {
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(mainVehicleInfo.getVehicleNo(), 21));
                    body.writeByte(VehicleColorUtil.platColorToT809Color(protocolType, mainVehicleInfo.getVehicleColor()));
                }
                UpWarn warn1 = JSON.parseObject(JSON.toJSONString(module), UpWarn.class);
                body.writeShort(mainVehicleInfo.getSourceDataType());
                body.writeInt(mainVehicleInfo.getSourceMsgSn());
                // The platform id here is read from the UpWarn object, not from the platform
                // settings, and it fills both 11-byte platform fields in this layout.
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(warn1.getPlatformId(), 11));
                body.writeShort(warn1.getWarnType());
                body.writeLong(warn1.getWarnTime());
                body.writeLong(warn1.getStartTime());
                body.writeLong(warn1.getEndTime());
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(warn1.getPlatformId(), 11));
                // A null driving line id is sent as 0.
                body.writeInt(warn1.getDrvLineId() == null ? 0 : warn1.getDrvLineId());
                // Info content goes out as GBK bytes after a 4-byte byte count; two Chinese
                // characters, for example, give a length of 4.
                byte[] bytes = CoderUtil.GBKStringToBytes(warn1.getInfoContent());
                body.writeInt(bytes.length);
                body.writeBytes(bytes);
                break;
            // 报警统计应答
            case 0x1406:
                if (protocolType == 27) {
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(mainVehicleInfo.getVehicleNo(), 21));
                    body.writeByte(VehicleColorUtil.platColorToT809Color(protocolType, mainVehicleInfo.getVehicleColor()));
                }
                body.writeShort(mainVehicleInfo.getSourceDataType());
                body.writeInt(mainVehicleInfo.getSourceMsgSn());
                WarnMsgStaticsAck warnMsgStaticsAck = JSON.parseObject(JSON.toJSONString(module), WarnMsgStaticsAck.class);
                // Here the 2-byte count comes from the list itself, 0 when it is null, so count
                // and entries match; each entry takes 6 bytes, so 3 entries add 2 + 18 = 20 bytes
                // after the serial.
                body.writeShort(warnMsgStaticsAck.getList() == null ? 0 : warnMsgStaticsAck.getList().size());
                if (warnMsgStaticsAck.getList() != null && warnMsgStaticsAck.getList().size() > 0) {
                    for (WarnMsgStaticsInfo staticsInfo : warnMsgStaticsAck.getList()) {
                        body.writeShort(staticsInfo.getWarnType());
                        body.writeInt(staticsInfo.getStatics());
                    }
                }
                break;
            // 驾驶员身份核查比对结果
            case 0x1408:
                FaceCheckAuto faceCheckAuto = JSON.parseObject(JSON.toJSONString(module), FaceCheckAuto.class);
                body.writeByte(faceCheckAuto.getResult());
                body.writeByte(faceCheckAuto.getThreshold());
                body.writeShort(faceCheckAuto.getSimilarity());
                body.writeByte(faceCheckAuto.getCompareType());
                // The position bytes are written raw with no length prefix, so their size is
                // whatever array the object holds.
                body.writeBytes(faceCheckAuto.getPosition());
                body.writeByte(faceCheckAuto.getPhotoType());
                // The photo is attached only when the result is 0 or 1; any other result sends a
                // 4-byte zero length and no photo. getResult must be non-null, since equals is
                // called on it.
                if (faceCheckAuto.getResult().equals(0) || faceCheckAuto.getResult().equals(1)) {
                    body.writeInt(faceCheckAuto.getPhoto().length);
                    body.writeBytes(faceCheckAuto.getPhoto());
                } else {
                    body.writeInt(0);
                }
                break;
            // 月度统计文件应答
            case 0x1410:
                // Only protocol types 27 and 1013 write a body here; any other type leaves the
                // module empty.
                if (protocolType == 27) {
                    MonthStaticsAck monthStaticsAck = JSON.parseObject(JSONObject.toJSONString(module),
                            MonthStaticsAck.class);
                    // Times are written as 8-byte longs, and the file count as one byte; fileList
                    // must be non-null, since its size is read directly.
                    body.writeLong(monthStaticsAck.getStartTime());
                    body.writeLong(monthStaticsAck.getEndTime());
                    body.writeByte(monthStaticsAck.getFileList().size());
                    for (MonthStaticsFile monthStaticsFile : monthStaticsAck.getFileList()) {
                        body.writeShort(monthStaticsFile.getReportType());
                        byte[] companyName = CoderUtil.GBKStringToBytes(monthStaticsFile.getCompanyName());
                        body.writeByte(companyName.length);
                        body.writeBytes(companyName);
                        byte[] companyCode = CoderUtil.GBKStringToBytes(monthStaticsFile.getCompanyCode());
                        body.writeByte(companyCode.length);
                        body.writeBytes(companyCode);
                        body.writeShort(monthStaticsFile.getFileType());
                        // Unlike the GBK text fields, the URL goes through ASCIIToBytes and
                        // carries a 4-byte length prefix.
                        byte[] url = CoderUtil.ASCIIToBytes(monthStaticsFile.getUrl());
                        body.writeInt(url.length);
                        body.writeBytes(url);
                    }
                } else if (protocolType == 1013) {
                    // Protocol type 1013 has no case in warnMsgAdptInfo, so this reuse encodes the
                    // report through that method's default branch.
                    UpWarn upWarn = JSON.parseObject(JSONObject.toJSONString(module), UpWarn.class);
                    this.warnMsgAdptInfo(body, upWarn);
                }
                break;
            // 监管应答消息
            case 0x1411:
                // Only source data type, source serial and result are sent: 2 + 4 + 1 = 7 bytes.
                SupervisionAck supervisionAck2 = JSON.parseObject(JSON.toJSONString(module), SupervisionAck.class);
                body.writeShort(supervisionAck2.getSourceDataType());
                body.writeInt(supervisionAck2.getSourceMsgSn());
                body.writeByte(supervisionAck2.getResult());
                break;
            // 督办应答消息
            case 0x1412:
                SupervisionAck supervisionAck1 = JSON.parseObject(JSON.toJSONString(module), SupervisionAck.class);
                // Protocol type 27 gets the extended reply with plate, method, operator and
                // company; every other type gets only source type, serial and result.
                if (protocolType == 27) {
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(mainVehicleInfo.getVehicleNo(), 21));
                    body.writeByte(VehicleColorUtil.platColorToT809Color(protocolType, mainVehicleInfo.getVehicleColor()));
                    body.writeShort(supervisionAck1.getSourceDataType());
                    body.writeInt(supervisionAck1.getSourceMsgSn());
                    body.writeByte(supervisionAck1.getResult());
                    body.writeByte(supervisionAck1.getMethod());
                    // Operator and company are GBK-encoded, each after a one-byte length prefix.
                    byte[] operator = CoderUtil.GBKStringToBytes(supervisionAck1.getOperator());
                    body.writeByte(operator.length);
                    body.writeBytes(operator);
                    byte[] company = CoderUtil.GBKStringToBytes(supervisionAck1.getCompany());
                    body.writeByte(company.length);
                    body.writeBytes(company);
                } else {
                    // Same 7-byte layout as 0x1411.
                    body.writeShort(supervisionAck1.getSourceDataType());
                    body.writeInt(supervisionAck1.getSourceMsgSn());
                    body.writeByte(supervisionAck1.getResult());
                }
                break;
            // 上报报警督办请求消息
            case 0x1413:
                UrgeTodoReqInfo urgeTodoReqInfo = JSON.parseObject(JSON.toJSONString(module), UrgeTodoReqInfo.class);
                // The platform id comes from the platform settings, not the message; every field
                // here has a fixed width, 11 + 8 + 2 + 4 + 8 + 1 + 16 + 20 + 32 = 102 bytes in
                // all.
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(t809PlatformParam.getPlatformId(), 11));
                body.writeLong(urgeTodoReqInfo.getWranTime());
                body.writeShort(urgeTodoReqInfo.getSourceDataType());
                body.writeInt(urgeTodoReqInfo.getSourceMsgSn());
                body.writeLong(urgeTodoReqInfo.getSupervisiorEndTime());
                body.writeByte(urgeTodoReqInfo.getSupervisiorLevel());
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(urgeTodoReqInfo.getSupervisior(), 16));
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(urgeTodoReqInfo.getSupervisiorTel(), 20));
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(urgeTodoReqInfo.getSupervisiorEmail(), 32));
                break;
            // 上报多媒体文件地址
            case 0x1414:
                UpMediaUrlInfo info = JSON.parseObject(JSON.toJSONString(module), UpMediaUrlInfo.class);
                // Plate and color are written for every protocol type here, unlike 0x1404 to
                // 0x1406, where only type 27 adds them.
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(mainVehicleInfo.getVehicleNo(), 21));
                body.writeByte(VehicleColorUtil.platColorToT809Color(protocolType, mainVehicleInfo.getVehicleColor()));
                body.writeShort(mainVehicleInfo.getSourceDataType());
                body.writeInt(mainVehicleInfo.getSourceMsgSn());
                body.writeByte(info.getMediaType());
                // The same urlLength serves as the 4-byte prefix and as the width the URL is
                // written at, so both follow the given value rather than the URL's encoded size.
                body.writeInt(info.getUrlLength());
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(info.getUrl(), info.getUrlLength()));
                break;
            // 报警附件文件列表应答（按信息ID）
            case 0x1421:
                WarnMsgFilelistAck warnMsgFilelistAck2 = JSON.parseObject(JSON.toJSONString(module),
                        WarnMsgFilelistAck.class);
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(mainVehicleInfo.getVehicleNo(), 21));
                body.writeByte(VehicleColorUtil.platColorToT809Color(protocolType, mainVehicleInfo.getVehicleColor()));
                // The info id is sent as a 4-byte number parsed from its string form; a null or
                // non-numeric id makes Integer.parseInt throw NumberFormatException and stops the
                // encode.
                body.writeInt(Integer.parseInt(warnMsgFilelistAck2.getInfoId()));
                body.writeByte(warnMsgFilelistAck2.getServerType());
                body.writeByte(warnMsgFilelistAck2.getFileCount());
                if (warnMsgFilelistAck2.getFileInfos() != null && warnMsgFilelistAck2.getFileInfos().size() > 0) {
                    for (WarnMsgFileInfo fileInfo : warnMsgFilelistAck2.getFileInfos()) {
                        byte[] fileName = CoderUtil.GBKStringToBytes(fileInfo.getFileName());
                        // Name and URL lengths here are 2-byte shorts, where 0x1404 uses single
                        // bytes, so lengths up to 65535 keep their value.
                        body.writeShort(fileName.length);
                        body.writeBytes(fileName);
                        body.writeByte(fileInfo.getFileType());
                        body.writeInt(fileInfo.getFileSize());
                        byte[] fileUrl = CoderUtil.GBKStringToBytes(fileInfo.getFileUrl());
                        body.writeShort(fileUrl.length);
                        body.writeBytes(fileUrl);
                    }
                }
                break;
            // Unknown sub-types leave the module empty, and toBody sends a zero length.
            default:
                break;
        }
    }

    /**
     * 上报报警信息消息
     *
     * @param body
     * @param warn
     */
    private void warnMsgAdptInfo(ByteBuf body, UpWarn warn) {
        // Content is encoded before branching; types 27, 2302 and the default send it, while 1091
        // builds its own content block in get1402_SH.
        String infoContent = warn.getInfoContent();
        byte[] infoContents = CoderUtil.GBKStringToBytes(infoContent);
        // Switching on a null protocol type throws NullPointerException during unboxing.
        switch (t809PlatformParam.getProtocolType()) {
            case 27:
                // Type 27 leads with plate and color from MainVehicleInfo, then the platform id
                // from the settings.
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(mainVehicleInfo.getVehicleNo(), 21));
                body.writeByte(VehicleColorUtil.platColorToT809Color(t809PlatformParam.getProtocolType(),
                        mainVehicleInfo.getVehicleColor()));
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(t809PlatformParam.getPlatformId(), 11));
                body.writeShort(warn.getWarnType());
                body.writeLong(warn.getWarnTime());
                body.writeLong(warn.getStartTime());
                body.writeLong(warn.getEndTime());
                body.writeInt(warn.getDrvLineId() == null ? 0 : warn.getDrvLineId());
                // The fixed part of type 27 is 21 + 1 + 11 + 2 + 8 + 8 + 8 + 4 + 4 = 67 bytes, so
                // 10 content bytes make 77 in all.
                body.writeInt(infoContents.length);
                body.writeBytes(infoContents);
                break;
            case 1091:
                get1402_SH(warn, body);
                break;
            case 2302:
                // Type 2302 sends the warning source, type and time, a 32-byte alarm id, driver
                // details and position, without the platform and time-range fields.
                body.writeByte(warn.getWarnSrc());
                body.writeShort(warn.getWarnType());
                body.writeLong(warn.getWarnTime());
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(warn.getAlarmId(), 32));
                byte[] driverName = CoderUtil.GBKStringToBytes(warn.getDriver());
                // The driver name and number lengths are written as one byte, so text over 255
                // GBK bytes wraps the length.
                body.writeByte(driverName.length);
                body.writeBytes(driverName);
                byte[] driverNo = CoderUtil.GBKStringToBytes(warn.getDriverNo());
                body.writeByte(driverNo.length);
                body.writeBytes(driverNo);
                body.writeByte(warn.getLevel());
                // Longitude and latitude go out as 4-byte ints, then altitude, both vec values and
                // direction as 2-byte shorts, in the same order get1402_SH uses.
                body.writeInt(warn.getLon());
                body.writeInt(warn.getLat());
                body.writeShort(warn.getAltitude());
                body.writeShort(warn.getVec1());
                body.writeShort(warn.getVec2());
                body.writeByte(warn.getStatus());
                body.writeShort(warn.getDirection());
                // In this branch the content length is a 2-byte short; the other branches write 4
                // bytes.
                body.writeShort(infoContents.length);
                body.writeBytes(infoContents);
                break;
            default:
                // The default branch also handles protocol 1013 through 0x1410. It takes plate and
                // color from UpWarn, writes the color byte unconverted and sends the settings
                // platform id in both platform fields.
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(t809PlatformParam.getPlatformId(), 11));
                body.writeShort(warn.getWarnType());
                body.writeLong(warn.getWarnTime());
                body.writeLong(warn.getStartTime());
                body.writeLong(warn.getEndTime());
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(warn.getVehicleNo(), 21));
                body.writeByte(warn.getVehicleColor());
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(t809PlatformParam.getPlatformId(), 11));
                body.writeInt(warn.getDrvLineId() == null ? 0 : warn.getDrvLineId());
                body.writeInt(infoContents.length);
                body.writeBytes(infoContents);
                break;
        }
    }

    /**
     * 上报上海协议
     *
     * @param warn
     * @param body
     */
    public void get1402_SH(UpWarn warn, ByteBuf body) {
        // Header order matches the default branch of warnMsgAdptInfo, except that the first
        // 11-byte platform id comes from UpWarn rather than the platform settings.
        body.writeBytes(CoderUtil.GBKStringToBytesByLen(warn.getPlatformId(), 11));
        body.writeShort(warn.getWarnType());
        body.writeLong(warn.getWarnTime());
        body.writeLong(warn.getStartTime());
        body.writeLong(warn.getEndTime());
        body.writeBytes(CoderUtil.GBKStringToBytesByLen(warn.getVehicleNo(), 21));
        body.writeByte(warn.getVehicleColor());
        body.writeBytes(CoderUtil.GBKStringToBytesByLen(t809PlatformParam.getPlatformId(), 11));
        body.writeInt(warn.getDrvLineId() == null ? 0 : warn.getDrvLineId());
        // The content block is built in its own buffer so its size is known before the 4-byte
        // length is written.
        ByteBuf infoContent = Unpooled.buffer();
        // The block opens with the fixed 2-byte value 0x9e01 and then the 4-byte info id.
        infoContent.writeShort(0x9e01);
        infoContent.writeInt(warn.getInfoId());
        byte[] driver = CoderUtil.GBKStringToBytes(warn.getDriver());
        // Driver name and driver number are GBK-encoded, each after a one-byte length prefix.
        infoContent.writeByte(driver.length);
        infoContent.writeBytes(driver);
        byte[] driverNo = CoderUtil.GBKStringToBytes(warn.getDriverNo());
        infoContent.writeByte(driverNo.length);
        infoContent.writeBytes(driverNo);
        infoContent.writeByte(warn.getLevel());
        infoContent.writeInt(warn.getLon());
        infoContent.writeInt(warn.getLat());
        infoContent.writeShort(warn.getAltitude());
        infoContent.writeShort(warn.getVec1());
        infoContent.writeShort(warn.getVec2());
        infoContent.writeByte(warn.getStatus());
        infoContent.writeShort(warn.getDirection());
        // The block is 26 bytes plus the name and number lengths; a 6-byte name and an 8-byte
        // number, for example, give 40, written here as the length.
        body.writeInt(infoContent.writerIndex());
        // The block's bytes are copied into body, so releasing the temporary buffer below leaves
        // the result intact.
        body.writeBytes(infoContent);
        // 释放临时bytebuf
        ReferenceCountUtil.release(infoContent);
    }
}
