/*
 * One monthly statistics file: report type, company name and code, file type, and its URL.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 月度统计文件
 */
@Data
public class MonthStaticsFile {
    private Integer reportType;
    private String companyName;
    private String companyCode;
    private Integer fileType;
    private String url;
}
