/*
 * Base encoder for outgoing T809 messages. Subclasses build the body in toBody. toBuf encrypts the
 * body bytes in place when the head's encrypt flag is 1, then writes the header followed by the
 * body. toBufMsg appends a CRC16 check code, escapes reserved bytes and wraps the result in 0x5B
 * and 0x5D flags. setHeadBuf stores the computed total length into the shared message head before
 * writing it.
 */
package com.zw.eureka809.protocol.coder.encode;

import com.zw.common.domain.t809.T809MsgHead;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.CrcUtil;
import com.zw.common.utils.T809ConstantUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class T809EnCodeMsg {

    private static final Logger log = LoggerFactory.getLogger(T809EnCodeMsg.class);
    private final T809MsgHead msgHead;

    public T809EnCodeMsg(T809MsgHead msgHead) {
        this.msgHead = msgHead;
    }

    /**
     * 设置消息头。
     *
     * @param in             添加数据缓冲区。
     * @param bodySize       消息体长度。
     * @param t809PlatformParam 平台参数
     */
    protected void setHeadBuf(ByteBuf in, int bodySize, T809PlatformParam t809PlatformParam) {
        // The length counts the 22 header bytes, the body, the 2-byte check code and both flag
        // bytes, hence 26. The 2019 types add the 8-byte time, giving 34. A 10-byte body therefore
        // gives 36, or 44 for 2019 types.
        msgHead.setMsgLength(bodySize + 26);
        //jt2019需要多8位空闲字段
        if (T809ConstantUtil.get2019ProtocolType(t809PlatformParam.getProtocolType())) {
            msgHead.setMsgLength(bodySize + 34);
        } else if (Objects.equals(t809PlatformParam.getProtocolType(), 1603)) {
            msgHead.setMsgLength(bodySize + 24);
        }
        in.writeInt(msgHead.getMsgLength());
        in.writeInt(msgHead.getMsgSN());
        in.writeShort(msgHead.getMsgID());
        in.writeInt(t809PlatformParam.getCenterId());

        //平台参数中的版本号优先
        String versionsStr = t809PlatformParam.getVersionFlag();
        // A dotted three-part version such as 2.1.3 is written as the bytes 2, 1, 3, each parsed
        // with Integer.parseInt, so a non-numeric part throws. Any other shape falls back to the
        // head's version flag bytes.
        String[] versions = versionsStr.split("\\.");
        if (versions.length == 3) {
            // 格式是 . 的格式
            for (String version : versions) {
                in.writeByte(Integer.parseInt(version));
            }
        } else {
            in.writeBytes(msgHead.getVersionFlag());
        }
        in.writeByte(msgHead.getEncryptFlag());
        in.writeInt(msgHead.getEncryptKey().intValue());

        // The time is written only for 2019 types, matching the 8 bytes added to the length above.
        if (T809ConstantUtil.get2019ProtocolType(t809PlatformParam.getProtocolType())) {
            in.writeLong(msgHead.getTime());
        }
    }

    /**
     * 完整的消息
     *
     * @param body              消息体
     * @param t809PlatformParam 平台参数
     * @return ByteBuf
     */
    public ByteBuf toBuf(byte[] body, T809PlatformParam t809PlatformParam) {
        // 自己的加密秘钥
        if (body != null && msgHead.getEncryptFlag() == 1) {
            // The hex of the plain body is captured first because encrypt overwrites the array.
            String originalBody = CoderUtil.getHexBytes(body);
            encrypt(msgHead.getEncryptKey(), body, body.length, t809PlatformParam);
            log.info("[{}]T809-Encode Body encry:{}|#|{}", t809PlatformParam.getCenterId(), originalBody, CoderUtil.getHexBytes(body));
        }

        // A null body yields a header whose length counts zero body bytes.
        ByteBuf buff = Unpooled.buffer();
        if (body != null) {
            setHeadBuf(buff, body.length, t809PlatformParam);
            buff.writeBytes(body);
        } else {
            setHeadBuf(buff, 0, t809PlatformParam);
        }
        return buff;
    }


    /**
     * 消息体，必须实现
     *
     * @return 消息body，可null
     */
    public abstract ByteBuf toBody();

    /**
     * 封装消息格式
     *
     * @param in 头+消息体
     * @return 可发送的对接平台消息格式
     */
    public ByteBuf toBufMsg(ByteBuf in) {
        ByteBuf buf = Unpooled.buffer(1024);
        // Consumes every readable byte of the input without releasing it.
        byte[] bytes = new byte[in.readableBytes()];
        in.readBytes(bytes);
        bytes = setCheckCode(bytes);
        buf.writeByte(0x5B);
        buf.writeBytes(bytes);
        buf.writeByte(0x5D);

        return buf;
    }

    /**
     * 设置检验码，并转义
     *
     * @param bytes 待加校验码的数据
     * @return byte[]
     */
    protected byte[] setCheckCode(byte[] bytes) {
        ByteBuf buf = Unpooled.buffer(1024);
        buf.writeBytes(bytes);
        // The CRC covers the unescaped bytes; the check code is then escaped along with them.
        int checkCode = CrcUtil.crc16(bytes);
        buf.writeShort(checkCode);
        return setEscape(buf);
    }

    /**
     * 转义
     */
    private static byte[] setEscape(ByteBuf in) {
        // For example, 0x5B 0x10 becomes 0x5A 0x01 0x10, and 0x5D becomes 0x5E 0x01, so no flag
        // byte appears inside a frame. The input buffer is released here and must not be used
        // afterwards.
        int len = in.readableBytes();
        ByteBuf buff = Unpooled.buffer(in.readableBytes());
        for (int i = 0; i < len; i++) {
            byte b = in.readByte();
            switch (b) {
                case 0x5A:
                    buff.writeByte(0x5A);
                    buff.writeByte(0x02);
                    break;
                case 0x5B:
                    buff.writeByte(0x5A);
                    buff.writeByte(0x01);
                    break;
                case 0x5D:
                    buff.writeByte(0x5E);
                    buff.writeByte(0x01);
                    break;
                case 0x5E:
                    buff.writeByte(0x5E);
                    buff.writeByte(0x02);
                    break;
                default:
                    buff.writeByte(b);
                    break;
            }
        }
        in.release();
        byte[] result = new byte[buff.readableBytes()];
        buff.readBytes(result);
        buff.release();
        return result;
    }

    public static void encrypt(long key, byte[] buffer, int size, T809PlatformParam t809PlatformParam) {
        long t1;
        int idx = 0;
        if (key == 0) {
            key = 0x01;
        }
        while (idx < size) {
            // Each step sets the key to (Ia * (key % M) + Ic) truncated to 32 bits, then XORs the
            // byte with key bits 20-27. Applying this again with the same key restores the data.
            // Example with Ia 1, Ic 0x100000 and M above 1: key 0 becomes 1, then 0x100001, so the
            // first byte is XORed with 0x01.
            t1 = (t809PlatformParam.getIa()) * (key % (t809PlatformParam.getM())) + (t809PlatformParam.getIc());
            t1 = t1 & 0xffffffffL;
            key = t1;
            buffer[idx++] ^= (byte) ((key >> 20) & 0xFF);
        }
    }

}
