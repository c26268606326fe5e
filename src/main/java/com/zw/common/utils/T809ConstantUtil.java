/*
 * Holds protocol-type constants and a membership check that tells whether a platform's protocol
 * type uses the 2019 header with its 8-byte time.
 */
package com.zw.common.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 809协议类型常量
 */
public class T809ConstantUtil {

    /**
     * 按2019版协议(消息头带8字节时间)对接的协议类型
     */
    private static final Set<Integer> PROTOCOL_TYPE_2019 = new HashSet<>(Arrays.asList(27, 1011, 1013, 1091, 2302, 2601));

    /**
     * 油补对接的协议类型, 0x9200 由 DeUpExgMsgByOilRepair 解码
     */
    public static final int PROTOCOL_TYPE_OIL_REPAIR = 1602;

    private T809ConstantUtil() {
    }

    /**
     * Null returns false, as does any value outside the set.
     */
    public static boolean get2019ProtocolType(Integer protocolType) {
        return protocolType != null && PROTOCOL_TYPE_2019.contains(protocolType);
    }
}
