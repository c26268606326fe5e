/*
 * Vehicle photo answer: response flag, the position at capture, lens id, photo length, size type,
 * type and the photo bytes.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 车辆拍照应答
 */
@Data
public class TakePhotosAck {
    private Integer photoRspFlag;
    private VehicleGps gnssData;
    private Integer lensId;
    /**
     * Kept separately from photo; nothing here sets it from photo.length.
     */
    private Integer photoLen;
    private Integer sizeType;
    private Integer type;
    private byte[] photo;
}
