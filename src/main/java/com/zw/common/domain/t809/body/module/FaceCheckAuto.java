/*
 * Face comparison result: result code, threshold and similarity, comparison type, position and
 * photo as raw byte arrays, and a photo type.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 人脸比对结果
 */
@Data
public class FaceCheckAuto {
    private Integer result;
    private Integer threshold;
    private Integer similarity;
    private Integer compareType;
    private byte[] position;
    private Integer photoType;
    private byte[] photo;
}
