/*
 * Resends queued messages for one plate over the main channel, looping while the manager marks
 * that plate's reissue work active. The worker clears that flag itself when the channel is
 * unavailable, when a send fails, or when the run ends.
 */
package com.zw.eureka809.work;

import com.zw.common.domain.t809.T809Message;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.queue.T809MessageQueue;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendMessageWorker implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(SendMessageWorker.class);

    private final T809Manager t809Manager;

    private final String plateId;

    private final String runnableName;

    public SendMessageWorker(T809Manager t809Manager, String platId, String runnableName) {
        this.t809Manager = t809Manager;
        this.plateId = platId;
        this.runnableName = runnableName;
    }

    @Override
    public void run() {
        // Holds a message that was taken but not yet sent, so a retry or an exit reuses it rather
        // than losing it.
        T809Message t809Message = null;
        int sendSum = 0;
        try {

            log.info("线程:{} 开始进行数据补传", runnableName);
            while (t809Manager.isReissueWork(plateId)) {
                try {
                    if (!t809Manager.isSendMessageToMainChannel(plateId)) {
                        t809Manager.invalidateReissueWork(plateId);
                        break;
                    }
                    if (Objects.isNull(t809Message)) {
                        t809Message = T809MessageQueue.getMsg(plateId);
                    }
                    boolean sendFlag = t809Manager.sendMessageToMainChannel(t809Message, plateId);
                    if (sendFlag) {
                        sendSum++;
                        t809Message = null;
                    } else {
                        // On failure the message stays held; the loop then ends at its next check,
                        // and the finally block requeues the message.
                        t809Manager.invalidateReissueWork(plateId);
                    }
                } catch (Exception ex) {
                    // Logged errors do not stop the loop, which goes on while the flag stays set.
                    log.error("发送补传数据异常:{}", ex.getMessage(), ex);
                }

            }
        } finally {
            // put a message that was taken but not sent back into the queue
            if (Objects.nonNull(t809Message)) {
                T809MessageQueue.sendMsg(t809Message);
            }
            // Runs on every exit, including exceptions, so the plate's flag is cleared however the
            // loop ends.
            t809Manager.invalidateReissueWork(plateId);
            log.info("线程:{};结束数据补传,共补传数据:{}", runnableName, sendSum);
        }
    }
}
