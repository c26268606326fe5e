/*
 * Position record for one vehicle that T809EnMsgUtils writes to the wire. setGps reads encrypt
 * through alarm, and setVersion2019Gps also reads the three platformId and alarm pairs. Both write
 * null fields as 0 and read time as epoch seconds.
 */
package com.zw.common.domain.t809.body.module;

import com.zw.common.utils.T809EnMsgUtils;

import lombok.Data;

/**
 * 车辆定位信息(GNSS数据)
 */
@Data
public class VehicleGps {
    private Integer encrypt;
    private Long time;
    private Integer lon;
    private Integer lat;
    private Integer vec1;
    private Integer vec2;
    private Integer vec3;
    private Integer direction;
    private Integer altitude;
    private Integer state;
    private Integer alarm;
    /**
     * 2019版 808 位置信息的长度
     */
    private Integer dataLength = T809EnMsgUtils.GPS_808_LENGTH;
    /**
     * When platformId1 is null, setVersion2019Gps writes the platform's own code instead; a null
     * platformId2 or platformId3 becomes 11 zero bytes.
     */
    private String platformId1;
    private Integer alarm1;
    private String platformId2;
    private Integer alarm2;
    private String platformId3;
    private Integer alarm3;
}
