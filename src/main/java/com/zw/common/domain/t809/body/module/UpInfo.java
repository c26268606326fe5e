/*
 * Carries a message body as one raw byte array.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 整体携带的原始字节
 */
@Data
public class UpInfo {
    private byte[] bytes;
}
