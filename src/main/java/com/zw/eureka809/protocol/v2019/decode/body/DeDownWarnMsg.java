/*
 * Decodes the body of a downlink warning message from a Netty buffer into a MainModule19 whose
 * data field holds a request object chosen by data type. The constructor does all the work in a
 * fixed order: an optional plate and color prefix, the data type, the data length, a second
 * optional plate and color block, then the payload. Where the plate block sits depends on the
 * platform's protocol type, so the same bytes decode differently from one peer to another.
 * getMsgBody only returns the finished module.
 */
package com.zw.eureka809.protocol.v2019.decode.body;

import com.zw.common.domain.t809.T809MsgBody;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.module.MainModule;
import com.zw.common.domain.t809.body.module.MainModule19;
import com.zw.common.domain.t809.body.module.ReadyWarn;
import com.zw.common.domain.t809.body.module.SupervisionReq;
import com.zw.common.domain.t809.body.module.WarnMsgCheckReq;
import com.zw.common.domain.t809.body.module.WarnMsgFilelistReq;
import com.zw.common.domain.t809.body.module.WarnMsgFilelistReq_Sh;
import com.zw.common.domain.t809.body.module.WarnMsgStaticsReq;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;

import io.netty.buffer.ByteBuf;

public class DeDownWarnMsg implements T809DeCodeBody {

    /**
     * Result filled in by the constructor and its helpers, which write plate, color and data into
     * it; getMsgBody returns it.
     */
    private final MainModule19 mainModule = new MainModule19();

    /**
     * Protocol type copied from the platform parameters; it decides where the plate block sits
     * (2302 before the data type, 1011 and 27 after the length) and how wide the 0x9404 info id
     * is.
     */
    private final Integer protocolType;

    public DeDownWarnMsg(ByteBuf in, T809PlatformParam t809PlatformParam) {
        this.protocolType = t809PlatformParam.getProtocolType();
        // Peeks the first body byte at the reader index without moving the index; a body starting
        // with 0x94 is taken to begin directly with the data type, so no plate prefix is read for
        // it.
        byte _dataType = in.getByte(in.readerIndex());

        //特殊情况处理
        if (protocolType == 2302
                && (_dataType != (byte) 0x94)) {
            // For protocol 2302, a 21-byte plate and one color byte come before the data type.
            // protocolType must be non-null, since comparing the Integer with an int literal
            // unboxes it.
            this.mainModule.setVehicleNo(CoderUtil.getGbkOrAsciiStringBy(in, 21));
            this.mainModule.setVehicleColor(CoderUtil.getByte(in));
        }

        // The data length is recorded only; the payload below is parsed by data type, not bounded
        // by this length.
        this.mainModule.setDataType(CoderUtil.getShort(in));
        this.mainModule.setDataLength(CoderUtil.getInt(in));
        if (protocolType == 1011
                || protocolType == 27) {
            // Protocols 1011 and 27 put the plate block after the length header, except for the
            // data types that getVehicleNoAndColor skips.
            this.getVehicleNoAndColor(this.mainModule.getDataType(), in);
        }
        // Runs after any plate block has been read, so the payload fields start at the current
        // reader position.
        this.mainModule.setData(this.setMainModule(this.mainModule.getDataType(), in));
    }

    /**
     * Reads a 21-byte plate and a color byte into mainModule for every data type except 0x9401,
     * 0x9410 and 0x9421. For example, 0x9402 takes these 22 bytes here before its own payload,
     * which repeats a plate inside ReadyWarn.
     */
    private void getVehicleNoAndColor(Integer dataType, ByteBuf in) {
        switch (dataType) {
            case 0x9401:
            case 0x9410:
            case 0x9421:
                break;
            default:
                this.mainModule.setVehicleNo(CoderUtil.getGbkOrAsciiStringBy(in, 21));
                this.mainModule.setVehicleColor(CoderUtil.getByte(in));
        }
    }

    /**
     * Builds the payload object for the data type by reading its fields in wire order, and returns
     * null for an unlisted type, leaving the module's data null.
     */
    private MainModule setMainModule(Integer dataType, ByteBuf in) {
        WarnMsgFilelistReq warnMsgFilelistReq = new WarnMsgFilelistReq();
        String infoId;
        switch (dataType) {
            // Supervision request: 11-byte platform id, warn time, source data type and serial,
            // end time and level, then text fields of 16, 20 and 32 bytes for supervisor, phone
            // and e-mail.
            case 0x9401:
                SupervisionReq supervision = new SupervisionReq();
                supervision.setPlatformId(CoderUtil.getGbkOrAsciiStringBy(in, 11));
                supervision.setWarnTime(CoderUtil.getLong(in));
                supervision.setDataType(CoderUtil.getShort(in));
                supervision.setMsgSn(CoderUtil.getInt(in));
                supervision.setSupervisionEndTime(CoderUtil.getLong(in));
                supervision.setSupervisionLevel(CoderUtil.getByte(in));
                supervision.setSupervisor(CoderUtil.getGBKString(in, 16));
                supervision.setSupervisionTel(CoderUtil.getGBKString(in, 20));
                supervision.setSupervisionEmal(CoderUtil.getGBKString(in, 32));
                return supervision;
            case 0x9402:
            case 0x9403:
                ReadyWarn readyWarn = new ReadyWarn();
                readyWarn.setPlatformId(CoderUtil.getGbkOrAsciiStringBy(in, 11));
                readyWarn.setWarnType(CoderUtil.getShort(in));
                readyWarn.setWarnTime(CoderUtil.getLong(in));
                readyWarn.setStartTime(CoderUtil.getLong(in));
                readyWarn.setEndTime(CoderUtil.getLong(in));
                readyWarn.setVehicleNo(CoderUtil.getGbkOrAsciiStringBy(in, 21));
                readyWarn.setVehicleColor(CoderUtil.getByte(in));
                readyWarn.setCoverPlatformId(CoderUtil.getGbkOrAsciiStringBy(in, 11));
                readyWarn.setDrvLineId(CoderUtil.getInt(in));
                readyWarn.setWarnLength(CoderUtil.getInt(in));
                // The content length comes from the warnLength just read and is checked against
                // the bytes left. A negative or oversized value throws IndexOutOfBoundsException,
                // which aborts the decoding of the whole message.
                readyWarn.setWarnContent(CoderUtil.getGBKString(in, checkedLength(in, readyWarn.getWarnLength())));
                return readyWarn;
            case 0x9404:
                // The info id width depends on the peer: 32 bytes for 2302, 40 for 27 and 1011,
                // and 21 otherwise. Only 27 and 1011 use the GBK-or-ASCII reader.
                switch (protocolType) {
                    case 2302:
                        infoId = CoderUtil.getGBKString(in, 32);
                        break;
                    case 27:
                    case 1011:
                        infoId = CoderUtil.getGbkOrAsciiStringBy(in, 40);
                        break;
                    default:
                        infoId = CoderUtil.getGBKString(in, 21);
                }
                warnMsgFilelistReq.setInfoId(infoId);
                return warnMsgFilelistReq;
            case 0x9405:
                WarnMsgCheckReq warnMsgCheckReq = new WarnMsgCheckReq();
                warnMsgCheckReq.setWarnType(CoderUtil.getShort(in));
                warnMsgCheckReq.setWarnTime(CoderUtil.getLong(in));
                return warnMsgCheckReq;
            case 0x9406:
            // 0x9406 and 0x9410 share one layout: a start time followed by an end time.
            case 0x9410:
                WarnMsgStaticsReq warnMsgStaticsReq = new WarnMsgStaticsReq();
                warnMsgStaticsReq.setStartTime(CoderUtil.getLong(in));
                warnMsgStaticsReq.setEndTime(CoderUtil.getLong(in));
                return warnMsgStaticsReq;
            case 0x9421:
                WarnMsgFilelistReq_Sh reqSh = new WarnMsgFilelistReq_Sh();
                // The info id is read as an integer and stored as its decimal string, so an id of
                // 42 becomes "42".
                reqSh.setInfoId(CoderUtil.getInt(in).toString());
                reqSh.setVehicleNo(CoderUtil.getGBKString(in, 21));
                reqSh.setVehicleColor(CoderUtil.getByte(in));
                return reqSh;
            default:
                return null;
        }
    }

    /**
     * Guards a variable-length read: the length is returned only when it is non-null, not negative
     * and no more than readableBytes. With 10 bytes left, a length of 10 passes and 11 throws.
     */
    private static int checkedLength(ByteBuf in, Integer length) {
        if (length == null || length < 0 || length > in.readableBytes()) {
            throw new IndexOutOfBoundsException("length " + length + " exceeds readable bytes " + in.readableBytes());
        }
        return length;
    }

    @Override
    public T809MsgBody getMsgBody() {
        // No decoding happens here; the module was completed in the constructor.
        return this.mainModule;
    }
}
