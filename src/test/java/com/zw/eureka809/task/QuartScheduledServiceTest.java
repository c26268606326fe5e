/*
 * Checks three scheduled jobs: the location-count report, the mail alarm for stale Kafka fetches,
 * and reopening Kafka workers. The service is built directly, with its two dependencies set by
 * reflection. Cases work through the static caches in SystemCache and PublicVariable, which
 * cleanUp clears for every id in IDS after each case.
 */
package com.zw.eureka809.task;

import static com.zw.common.utils.SystemTimeClock.nowSecondTimestamp;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;
import static org.springframework.test.util.ReflectionTestUtils.setField;

import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.TotalSendBreak;
import com.zw.eureka809.common.PublicVariable;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.domain.PlatformInfo;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.utils.EmailUtil;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class QuartScheduledServiceTest {
    /**
     * Every platform id the cases touch, so cleanUp can remove each one from the static caches.
     */
    static final List<String> IDS = List.of("qs4", "qs19", "qs11", "qsOld", "qsNew", "qsNone", "qsK1", "qsK2");
    T809Manager manager = mock(T809Manager.class);
    EmailUtil email = mock(EmailUtil.class);
    QuartScheduledService service = new QuartScheduledService();

    {
        // Runs for each new test instance, so every case gets fresh mocks.
        setField(service, "t809Manager", manager);
        setField(service, "emailUtil", email);
    }

    @AfterEach
    void cleanUp() {
        IDS.forEach(id -> {
            SystemCache.LOCATION_COUNT_MAP.remove(id);
            PublicVariable.GET_KAFKA_LAST_TIME_CACHE.remove(id);
            PublicVariable.removeKafkaThread(id);
        });
    }

    static PlatformInfo platform(String id, int type) {
        T809PlatformParam p = new T809PlatformParam();
        p.setId(id);
        p.setPlatformName("n" + id);
        p.setCenterId(77);
        p.setProtocolType(type);
        PlatformInfo info = new PlatformInfo();
        info.setPlatformParam(p);
        return info;
    }

    @Test
    void locationCountSentAs0x1101ForType4And0x9101For2019Types() {
        // Type 4 expects 0x1101, 1011 expects 0x9101, and 1001 expects no send at all.
        int[] types = {4, 1011, 1001};
        for (int i = 0; i < 3; i++) {
            String id = IDS.get(i);
            when(manager.getT809PlatformParamByPlateId(id)).thenReturn(platform(id, types[i]).getPlatformParam());
            // Counts of 3 and 4 add up to the total of 7 checked below.
            SystemCache.addLocationCount(id, 3);
            SystemCache.addLocationCount(id, 4);
        }
        long before = nowSecondTimestamp();
        service.sendLocationCount();
        int[] msgIds = {0x1101, 0x9101};
        for (int i = 0; i < 2; i++) {
            String id = IDS.get(i);
            ArgumentCaptor<T809Message> c = ArgumentCaptor.forClass(T809Message.class);
            verify(manager).sendMessageToMainChannel(c.capture(), eq(id));
            assertEquals(msgIds[i], c.getValue().getMsgHead().getMsgID(), id);
            assertEquals(77, c.getValue().getMsgHead().getMsgGNSSCenterId());
            TotalSendBreak body = (TotalSendBreak) c.getValue().getMsgBody();
            assertEquals(7, body.getTotal());
            // The start is the beginTime stored when counting began; the end falls between the two
            // timestamps taken around the call.
            assertEquals(SystemCache.LOCATION_COUNT_MAP.get(id).getLong("beginTime"), body.getStartTime());
            assertTrue(body.getEndTime() >= before && body.getEndTime() <= nowSecondTimestamp());
        }
        verify(manager, never()).sendMessageToMainChannel(any(T809Message.class), eq("qs11"));
    }

    @Test
    void mailOnlyWhenLastKafkaFetchOlderThanFiveMinutes() {
        // 301 s is past five minutes and 60 s is not; qsNone has no fetch time, so only qsOld gets
        // a mail, whose text holds platform name and center id joined by "|".
        PublicVariable.GET_KAFKA_LAST_TIME_CACHE.put("qsOld", nowSecondTimestamp() - 301);
        PublicVariable.GET_KAFKA_LAST_TIME_CACHE.put("qsNew", nowSecondTimestamp() - 60);
        when(manager.getAllPlatformList()).thenReturn(
                List.of(platform("qsOld", 4), platform("qsNew", 4), platform("qsNone", 4)));
        service.printPlatformInfo();
        verify(email).sendEmail(contains("nqsOld|77"), anyString());
        verify(email, times(1)).sendEmail(anyString(), anyString());
    }

    @Test
    void kafkaThreadReopenedOnlyWithoutRegisteredWorker() {
        when(manager.getAllPlatformList()).thenReturn(List.of(platform("qsK1", 4), platform("qsK2", 4)));
        // Every platform reports a working main channel, so registration alone decides: qsK2 is
        // skipped, and qsK1 is reopened with center id 77 and false.
        when(manager.isSendMessageToMainChannel(anyString())).thenReturn(true);
        PublicVariable.addKafkaThread("qsK2");
        service.overtimeKafkaWorker();
        verify(manager).openT809KafkaThread("qsK1", 77, false);
        verify(manager, never()).openT809KafkaThread(eq("qsK2"), any(), anyBoolean());
    }
}
