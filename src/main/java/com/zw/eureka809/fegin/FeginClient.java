/*
 * Feign client that posts JSON messages to the service at fegin.url; T809Manager uses it to push
 * link status.
 */
package com.zw.eureka809.fegin;

import com.alibaba.fastjson.JSONObject;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 平台/终端服务: 转发上级平台消息及平台链路状态
 */
@FeignClient(name = "t809-platform", url = "${fegin.url}")
public interface FeginClient {

    @PostMapping("/t809/message")
    String sendMessage(@RequestBody JSONObject message);
}
