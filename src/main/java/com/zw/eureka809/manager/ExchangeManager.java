/*
 * Holds vehicle exchange requests keyed by vehicle number and colour, plus a volatile active flag
 * readable from any thread.
 */
package com.zw.eureka809.manager;

import com.zw.common.domain.t809.body.ExchangeManagerInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * 车辆交换(0x1207/0x1209)请求缓存, 上级应答激活后在登录成功时补发
 */
@Component
public class ExchangeManager {

    private volatile boolean active = false;

    /**
     * <vehicleNo-vehicleColor, 交换请求>
     */
    private final Map<String, ExchangeManagerInfo> infoMap = new ConcurrentHashMap<>();

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Returns the live concurrent map, not a copy, so callers see and affect its current content.
     */
    public Map<String, ExchangeManagerInfo> getInfoMap() {
        return infoMap;
    }

    public void putExchangeInfo(String key, ExchangeManagerInfo info) {
        infoMap.put(key, info);
    }

    public void removeExchangeInfo(String key) {
        infoMap.remove(key);
    }

    public void clear() {
        infoMap.clear();
    }
}
