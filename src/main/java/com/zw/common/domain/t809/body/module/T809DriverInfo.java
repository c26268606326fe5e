/*
 * Driver identity: name, driver id, licence, organization, a validity date value, and the source
 * data type and sequence number.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 驾驶员身份信息
 */
@Data
public class T809DriverInfo {
    private String driverName;
    private String driverId;
    private String licence;
    private String orgName;
    private Long validityDate;
    private Integer sourceDataType;
    private Integer sourceMsgSn;
}
