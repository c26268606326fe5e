package com.zw.common.domain.t809.body.module;

/**
 * 车辆相关消息的子业务数据(基类)
 */
public class MainModule {
}
