/*
 * Translates vehicle color codes between two numbering schemes for each protocol type, in both
 * directions, using a JSON file loaded when the class is initialized. initColor reads a fixed
 * file-system path first and falls back to the classpath copy. It fills one shared map keyed by
 * protocol, direction and source color. Lookups return the input color unchanged when no entry
 * matches.
 */
package com.zw.eureka809.cache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.CollectionUtils;
import org.springframework.util.ResourceUtils;

/**
 * 车辆颜色查询工具类
 * <p>
 * 该类用于加载车辆颜色数据文件，并将其存储在一个线程安全的静态Map中，以便于高效查询车辆颜色。
 * 通过静态初始化块，在类加载时执行车辆颜色数据的初始化操作。
 */
public class VehicleColorUtil {

    /**
     * 存储车辆颜色数据的静态Map，使用线程安全的ConcurrentHashMap实现。
     * 键为协议类型、转换方向与原颜色编码拼接的字符串，值为转换后的颜色编码。
     */
    private static final Map<String, Integer> VEHICLE_COLOR_CACHE = new ConcurrentHashMap<>();

    // 静态初始化块，在类加载时执行，用于初始化车辆颜色数据
    static {
        // Filling the map at class load makes it ready before the first lookup; initColor is
        // public, so it can also be called again to reload.
        initColor();
    }

    /**
     * 初始化车辆颜色数据
     * <p>
     * 从指定路径读取车辆颜色数据文件，并将其解析后存入VEHICLE_COLOR_CACHE中。
     * 如果文件读取失败或内容为空，则改用类路径下的文件进行初始化。
     */
    public static void initColor() {
        JSONObject vehicleColors = readJsonFile("file:/home/template/vehicle_colors.json");
        if (CollectionUtils.isEmpty(vehicleColors)) {
            vehicleColors = readJsonFile("classpath:template/vehicle_colors.json");
        }

        // If both sources fail or are empty, it returns before clearing, so the previously loaded
        // mappings stay in place.
        if (CollectionUtils.isEmpty(vehicleColors)) {
            return;
        }
        JSONObject finalVehicleColors = vehicleColors;
        // Clearing and refilling is not atomic, so a lookup during a reload can miss and fall back
        // to the unchanged color.
        VEHICLE_COLOR_CACHE.clear();
        finalVehicleColors.keySet().forEach(protocol -> {
            List<String> colors = (List<String>) finalVehicleColors.get(protocol);
            // Each entry is "left_right". For protocol "1" and entry "2_5", the map gets
            // "1_toPlat_2" = 5 and "1_to809_5" = 2.
            colors.forEach(colorStr -> {
                String[] colorStrs = colorStr.split("_");
                VEHICLE_COLOR_CACHE.put(protocol + "_toPlat_" + colorStrs[0], Integer.valueOf(colorStrs[1]));
                VEHICLE_COLOR_CACHE.put(protocol + "_to809_" + colorStrs[1], Integer.valueOf(colorStrs[0]));
            });
        });
    }

    public static int t809ColorToPlatColor(int protocolType, int color) {
        // The int protocolType is concatenated as decimal text, so the JSON keys must be written
        // the same way to match.
        return VEHICLE_COLOR_CACHE.getOrDefault(protocolType + "_toPlat_" + color, color);
    }

    public static int platColorToT809Color(int protocolType, int color) {
        return VEHICLE_COLOR_CACHE.getOrDefault(protocolType + "_to809_" + color, color);
    }

    /**
     * Any failure, whether a missing file, a read error or a parse error, returns null, which the
     * caller treats like an empty result.
     */
    private static JSONObject readJsonFile(String fileURI) {
        try {
            File file = ResourceUtils.getFile(fileURI);
            byte[] bytes = Files.readAllBytes(file.toPath());
            String json = new String(bytes, StandardCharsets.UTF_8);
            return JSON.parseObject(json);
        } catch (Exception ignored) {
        }
        return null;
    }
}
