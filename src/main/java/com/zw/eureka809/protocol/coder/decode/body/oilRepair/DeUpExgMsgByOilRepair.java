/*
 * Decodes an uplink exchange body that carries a vehicle header: a 13-byte ASCII external vehicle
 * id, a 21-byte GBK plate number, a 1-byte color, a 2-byte data type and a 4-byte data length, all
 * stored in a BranchVehicleInfo. setModule then attaches data chosen by the data type, and
 * getMsgBody returns that same object.
 */
package com.zw.eureka809.protocol.coder.decode.body.oilRepair;

import com.zw.common.domain.t809.T809MsgBody;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.BranchVehicleInfo;
import com.zw.common.domain.t809.body.module.ExchangeVehicleAck;
import com.zw.common.domain.t809.body.module.MainModule;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.cache.VehicleColorUtil;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;

import io.netty.buffer.ByteBuf;

public class DeUpExgMsgByOilRepair implements T809DeCodeBody {
    private final BranchVehicleInfo vehicleInfo = new BranchVehicleInfo();
    private T809PlatformParam platformParam;

    public DeUpExgMsgByOilRepair(ByteBuf in, T809PlatformParam platformParam) {
        vehicleInfo.setExternalVehicleId(CoderUtil.getASCIIString(in, 13));
        vehicleInfo.setVehicleNo(CoderUtil.getGBKString(in, 21));
        int color = CoderUtil.getByte(in);
        // The raw color byte is mapped to the platform's color code according to the protocol
        // type, which is read from the constructor parameter.
        vehicleInfo.setVehicleColor(VehicleColorUtil.t809ColorToPlatColor(platformParam.getProtocolType(), color));
        vehicleInfo.setDataType(CoderUtil.getShort(in));
        vehicleInfo.setDataLength(CoderUtil.getInt(in));
        this.platformParam = platformParam;
        setModule(in);
    }

    private void setModule(ByteBuf in) {
        ExchangeVehicleAck vehicleAck = null;
        // Only type 37385 reads further bytes, a single result byte. Any other type gets an empty
        // MainModule and leaves its payload unread.
        switch (vehicleInfo.getDataType()) {
            case 37385:
                vehicleAck = new ExchangeVehicleAck();
                vehicleAck.setResult(CoderUtil.getByte(in));
                vehicleInfo.setData(vehicleAck);
                break;
            default:
                MainModule module = new MainModule();
                vehicleInfo.setData(module);
                break;
        }
    }

    @Override
    public T809MsgBody getMsgBody() {
        return vehicleInfo;
    }
}
