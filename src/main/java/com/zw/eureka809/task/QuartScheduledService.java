/*
 * Runs periodic per-platform jobs for the T809 forwarding service. It queues historical locations,
 * and it starts reissue send workers when messages are waiting in T809MessageQueue. It also uses
 * the queue limits to decide when to reopen Kafka consumption. Other jobs reconnect main links and
 * report link status, report every two hours how long ago each platform last fetched from Kafka
 * and email an alert when that is too long, and send accumulated location totals upstream.
 * Fixed-delay jobs measure their interval from the end of the previous run, so a slow run never
 * overlaps itself.
 */
package com.zw.eureka809.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.TotalSendBreak;
import com.zw.common.utils.DateTimeUtil;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.SystemTimeClock;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.eureka809.cache.VehicleColorUtil;
import com.zw.eureka809.common.PublicVariable;
import com.zw.eureka809.component.F3ExecutorPoolCom;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.queue.T809MessageQueue;
import com.zw.eureka809.utils.EmailUtil;
import com.zw.eureka809.work.SendMessageWorker;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * @description: 定时任务
 **/
@Component
public class QuartScheduledService {

    private static final Logger log = LoggerFactory.getLogger(QuartScheduledService.class);

    @Autowired
    public T809Manager t809Manager;

    @Autowired
    private F3ExecutorPoolCom f3ExecutorPoolCom;

    @Autowired
    private EmailUtil emailUtil;

    /**
     * Every 10 seconds, each known platform is asked to queue its historical location messages.
     */
    @Scheduled(fixedDelay = 10 * 1000L)
    public void toQueueHistoryLocationWorker() {
        this.t809Manager.getAllPlatformIdList().forEach(platformId -> {
            this.t809Manager.toQueueT809UpExgMsgHistoryLocation(platformId);
        });
    }

    /**
     * Every 3 seconds, a send worker is started for each platform that has queued messages and
     * whose main channel is sending. No worker starts when createReissueWork returns false.
     * Exceptions are caught per platform so one failure does not skip the rest.
     */
    @Scheduled(fixedDelay = 3 * 1000L)
    public void overtimeToMessageWorker() {
        this.t809Manager.getAllPlatformIdList().forEach(platformId -> {
            try {
                int dataCount = T809MessageQueue.getQueueNewCount(platformId);
                if (dataCount < 1 || t809Manager.isSendMessageToMainChannel(platformId) == false) {
                    return;
                }
                if (this.t809Manager.createReissueWork(platformId) == false) {
                   return;
                }
                // The timestamp suffix makes each worker name distinct across runs.
                String runnableName = "REISSUE_MESSAGE_T809_" + platformId + "-" + DateTimeUtil.getNowTimeToyymmddhhmmss();
                SendMessageWorker consumerThread = new SendMessageWorker(this.t809Manager, platformId, runnableName);
                f3ExecutorPoolCom.getF3ExecutorPool().executeRunnable(runnableName, consumerThread);
                log.info("线程:{} 开启,预计补传消费数据:{}", runnableName, dataCount);
            } catch (Exception ex) {
                log.error("监控获取kafka消息线程状态异常:{}", ex.getMessage(), ex);
            }
        });
    }

    /**
     * Six-field Spring cron: second 0, minute 0, every second hour starting at midnight.
     */
    @Scheduled(cron = "0 0 0/2 * * *")
    public void printPlatformInfo() {
        Long nowTime = SystemTimeClock.nowSecondTimestamp();
        this.t809Manager.getAllPlatformList().forEach(platForm -> {
            String plateId = platForm.getPlatformParam().getId();
            // A default of -1 marks a platform that has never fetched. For that case the
            // difference is forced to 0 below and no alert is sent.
            Long timeInterval = PublicVariable.GET_KAFKA_LAST_TIME_CACHE.getOrDefault(plateId, -1L);
            long timeDifference = nowTime - timeInterval;
            String centerId = String.valueOf(platForm.getPlatformParam().getCenterId());
            String message = "正常";
            String lastTime = DateTimeUtil.formatSecondsToBCD(timeInterval);
            // Both times are in seconds. Example: a last fetch 400 seconds ago exceeds the
            // 300-second threshold and triggers an email; one 200 seconds ago is logged as normal.
            if (timeInterval < 0) {
                message = "平台暂未获取消息";
                timeDifference = 0;
            } else if (timeDifference > 5 * 60L) {
                message = "疑是异常";
                String errorMsg = "最后一次刷新kafka数据时间:" + lastTime + ",距当前时间相差:" + timeDifference;
                emailUtil.sendEmail("平台[" + platForm.getPlatformParam().getPlatformName() + "|" + centerId + "]转发数据疑是异常", errorMsg );
            }
            log.info("平台:{}|{}|{};最后一次刷新kafka数据时间:{},距当前时间相差:{};{}", plateId,platForm.getPlatformParam().getPlatformName(), centerId, lastTime, timeDifference, message);
        });
    }

    @Scheduled(fixedDelay = 30 * 1000L)
    public void reconnectionMainLink() {
        // The vehicle colour data is reinitialised at the start of every 30-second run, before any
        // platform is examined.
        VehicleColorUtil.initColor();
        this.t809Manager.getAllPlatformList().forEach(platForm -> {
            T809PlatformParam platformParam = platForm.getPlatformParam();
            String platformId = platformParam.getId();
            // A platform is reconnected only when the manager says its main link may be opened.
            if (this.t809Manager.isAllowMainLink(platformId)) {
                log.info("[{}]({})客户端进行断线重连:{}",platformParam.getIp(), platformParam.getCenterId(), platformId);
                t809Manager.startT809Client(platformParam);
            }
            // Status notices are sent on every run while a status equals 1, passing 1 for the
            // main-status check and 2 for the branch-status check.
            if (platformParam.getMainStatus() == 1) {
                this.t809Manager.noticePlatformStatusInfo(platformParam, 1, 9);
            }
            if (platformParam.getBranchStatus() == 1) {
                this.t809Manager.noticePlatformStatusInfo(platformParam, 2, 9);
            }
        });
    }

    /**
     * Starts 10 seconds after startup and then runs every 15 seconds.
     */
    @Scheduled(initialDelay = 10 * 1000L, fixedDelay = 15 * 1000L)
    public void overtimeKafkaWorker() {
        this.t809Manager.getAllPlatformList().forEach(platForm -> {
            try {
                String plateId = platForm.getPlatformParam().getId();
                T809PlatformParam platformParam = platForm.getPlatformParam();
                int centerId = platformParam.getCenterId();
                // Skipped when the main channel is not sending or PublicVariable already has an
                // entry for this platform.
                if (this.t809Manager.isSendMessageToMainChannel(plateId) == false || PublicVariable.isExistByPlatformId(plateId)) {
                    return;
                }
                // Consumption reopens only under the queue limits: fewer than 20000 messages
                // buffered overall and at most 500 for this platform.
                if (T809MessageQueue.isAllowGetKafka(plateId)) {
                    this.t809Manager.openT809KafkaThread(plateId, centerId, false);
                    return;
                }
                log.info("平台:{},接入码:{},缓存数据超限，暂不进行获取新的数据", plateId, centerId);
            } catch (Exception ex) {
                log.error("监控获取kafka消息线程状态异常:{}", ex.getMessage(), ex);
            }
        });
    }

    /**
     * 转发链路发送总轨迹数量
     */
    @Scheduled(cron = "${scheduled.sxUpTotalSendBackMsg}")
    public void sendLocationCount() {
        // Only platforms with accumulated counts are reported; ids without platform parameters are
        // skipped.
        SystemCache.LOCATION_COUNT_MAP.keySet().forEach(plateId -> {
            T809PlatformParam param = this.t809Manager.getT809PlatformParamByPlateId(plateId);
            if (Objects.isNull(param)) {
                return;
            }
            JSONObject json = SystemCache.LOCATION_COUNT_MAP.get(plateId);
            TotalSendBreak totalSendBreak = new TotalSendBreak();
            // The window runs from the stored beginTime to now, and its total is the stored count.
            totalSendBreak.setEndTime(SystemTimeClock.nowSecondTimestamp());
            totalSendBreak.setStartTime(json.getLong("beginTime"));
            totalSendBreak.setTotal(json.getInteger("count"));
            log.info("T809发送[{}][{}]位置信息统计:{}",param.getIp(), param.getCenterId(), JSON.toJSONString(totalSendBreak));
            // Protocol type 4 uses 0x1101 and 2019-protocol types use 0x9101. For any other type
            // msgId stays 0 and nothing is sent.
            int msgId = 0;
            switch (param.getProtocolType()) {
                case 4:
                msgId = 0x1101;
                break;
                default:
                if (T809ConstantUtil.get2019ProtocolType(param.getProtocolType())) {
                    msgId = 0x9101;
                }
                break;
            }
            if (msgId > 0) {
                T809Message message = MsgUtil.getT809Message(msgId, param.getCenterId(), totalSendBreak);
                this.t809Manager.sendMessageToMainChannel(message, plateId);
            }
        });
    }
}
