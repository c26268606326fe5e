/*
 * Runs a Kafka worker against an embedded KRaft broker and checks how fetched records reach the up
 * manager and the per-platform queue. The worker reads topic "t809_up_" plus the platform id and
 * hands each record to a real T809MsgUpManager whose T809Manager is a mock. It keeps running while
 * the platform's send status in PublicVariable is open. Queue contents and last-fetch times are
 * static, so the two cases use separate ids.
 */
package com.zw.eureka809.work;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.utils.MsgUtil;
import com.zw.eureka809.common.PublicVariable;
import com.zw.eureka809.manager.*;
import com.zw.eureka809.queue.T809MessageQueue;
import org.apache.kafka.clients.producer.*;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

@EmbeddedKafka(kraft = true, topics = "t809_up_k1")
class T809KafkaWorkerTest {
    T809Manager t809Manager = mock(T809Manager.class);
    T809MsgUpManager upManager = new T809MsgUpManager();

    T809KafkaWorker worker(String id, EmbeddedKafkaBroker broker) {
        // Set by reflection because the up manager is built without Spring.
        ReflectionTestUtils.setField(upManager, "t809Manager", t809Manager);
        ReflectionTestUtils.setField(upManager, "exchangeManager", new ExchangeManager());
        T809PlatformParam p = new T809PlatformParam();
        p.setId(id);
        p.setCenterId(1001);
        p.setProtocolType(1001);
        // Opened before the worker starts; closing it later makes the running worker return.
        PublicVariable.openT809SendStatus(id);
        return new T809KafkaWorker(upManager, p, broker.getBrokersAsString(), "t809_up_" + id);
    }

    @Test
    void recordGoesUpAndWaitsInQueueWhileTheLinkIsDown(EmbeddedKafkaBroker broker) throws Exception {
        try (KafkaProducer<Integer, String> producer = new KafkaProducer<>(KafkaTestUtils.producerProps(broker))) {
            // A non-JSON record comes first, and the valid record after it must still go up.
            producer.send(new ProducerRecord<>("t809_up_k1", "not json")).get();
            // msgID 4608 is 0x1200 and dataType 4610 is 0x1202.
            producer.send(new ProducerRecord<>("t809_up_k1", "{\"msgHead\":{\"msgID\":4608},\"msgBody\":{\"vehicleNo\":\"K1\","
                    + "\"vehicleColor\":2,\"dataType\":4610,\"data\":{\"gps\":{\"lon\":116300000,\"lat\":39900000}}}}")).get();
        }
        Thread thread = new Thread(worker("k1", broker));
        thread.start();
        // The unstubbed mock returns false for this send, and the message then waits in k1's
        // queue.
        verify(t809Manager, timeout(30000)).sendMessageToMainChannel(any(T809Message.class), eq("k1"));
        // The queue entry can appear shortly after the send is seen, so this polls for up to 5 s.
        for (int i = 0; i < 50 && T809MessageQueue.getQueueNewCount("k1") == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, T809MessageQueue.getQueueNewCount("k1"));
        PublicVariable.closeT809SendStatus("k1");
        thread.join(10000);
        assertFalse(thread.isAlive());
        assertNotNull(PublicVariable.GET_KAFKA_LAST_TIME_CACHE.get("k1"));

        // From here sends succeed, so the queued message can leave.
        when(t809Manager.sendMessageToMainChannel(any(T809Message.class), eq("k1"))).thenReturn(true);
        // Returns true once and then false, so the reissue worker's run() returns instead of
        // looping.
        when(t809Manager.isReissueWork("k1")).thenReturn(true, false);
        when(t809Manager.isSendMessageToMainChannel("k1")).thenReturn(true);
        new SendMessageWorker(t809Manager, "k1", "reissue-k1").run();
        ArgumentCaptor<T809Message> captor = ArgumentCaptor.forClass(T809Message.class);
        verify(t809Manager, times(2)).sendMessageToMainChannel(captor.capture(), eq("k1"));
        // The resent message has its serial and time filled in, and the queue is empty afterwards.
        T809Message up = captor.getValue();
        assertEquals(0x1200, up.getMsgHead().getMsgID());
        assertNotNull(up.getMsgHead().getMsgSN());
        assertNotNull(up.getMsgHead().getTime());
        assertEquals(0, T809MessageQueue.getQueueNewCount("k1"));
    }

    @Test
    void stopsWithoutPollingWhileThePlatformQueueIsOverItsLimit(EmbeddedKafkaBroker broker) throws Exception {
        // 501 messages put k2 over its queue limit before the worker starts.
        for (int i = 0; i <= 500; i++) {
            T809Message m = MsgUtil.getT809Message(0x1200, 1001);
            m.getMsgHead().setPlatId("k2");
            T809MessageQueue.sendMsg(m);
        }
        assertFalse(T809MessageQueue.isAllowGetKafka("k2"));
        worker("k2", broker).run();
        // No last-fetch time is recorded, which shows the worker returned without polling.
        assertNull(PublicVariable.GET_KAFKA_LAST_TIME_CACHE.get("k2"));
        // Draining k2's queue brings it back under the limit.
        while (T809MessageQueue.getMsg("k2") != null) {
        }
        assertTrue(T809MessageQueue.isAllowGetKafka("k2"));
    }
}
