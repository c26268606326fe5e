/*
 * Starts the Spring Boot application that forwards JT/T 809 data, scanning beans and Feign clients
 * under com.zw and enabling scheduled tasks.
 */
package com.zw.eureka809;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * JT/T 809 转发服务启动类
 */
@SpringBootApplication(scanBasePackages = "com.zw")
@EnableScheduling
@EnableFeignClients(basePackages = "com.zw")
public class Eureka809Application {

    public static void main(String[] args) {
        SpringApplication.run(Eureka809Application.class, args);
    }
}
