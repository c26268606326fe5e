/*
 * Alarm attachment address: media type, a declared URL length and the URL.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 报警附件地址
 */
@Data
public class UpMediaUrlInfo {
    private Integer mediaType;
    private Integer urlLength;
    private String url;
}
