/*
 * Alarm attachment list answer: info id, file count, server type and the file entries; fileCount
 * is set apart from fileInfos, not derived from it.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;
import java.util.List;

/**
 * 报警附件目录应答
 */
@Data
public class WarnMsgFilelistAck {
    private String infoId;
    private Integer fileCount;
    private Integer serverType;
    private List<WarnMsgFileInfo> fileInfos;
}
