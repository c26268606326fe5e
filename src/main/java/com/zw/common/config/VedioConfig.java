/*
 * Spring Boot binds configuration keys under the vedio prefix into checkResourceHost and
 * checkResourcePort, and the resulting bean can be injected wherever that address must be
 * reported.
 */
package com.zw.common.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 音视频资源服务地址(应答上级平台的视频请求时告知)
 */
@Component
@ConfigurationProperties(prefix = "vedio")
@Data
public class VedioConfig {
    private String checkResourceHost;
    private Integer checkResourcePort;
}
