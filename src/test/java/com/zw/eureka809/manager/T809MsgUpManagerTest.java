/*
 * Checks how upward messages are batched, answered, kept and resent, in a small Spring context
 * where the link manager, feign client, mail util and main link handler are mocks. Each case
 * pushes messages in through upManager.upMessage or the slave-link handler's down* methods. It
 * reads results back by capturing sendMessageToMainChannel calls for one platform id, or by
 * pulling from T809MessageQueue. The queue, the location count map and ReUpGpsInfoManager are
 * static and outlive a case, so each case uses its own platform ids to keep them apart.
 */
package com.zw.eureka809.manager;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import com.alibaba.fastjson.*;
import com.zw.common.domain.t809.*;
import com.zw.common.domain.t809.body.LoginAck;
import com.zw.common.domain.t809.body.module.ExchangeInfo;
import com.zw.common.utils.MsgUtil;
import com.zw.eureka809.cache.MainLinkHandler;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.fegin.FeginClient;
import com.zw.eureka809.handle.t809.T809ClientMessageHandler;
import com.zw.eureka809.protocol.coder.encode.body.EnUpExgMsg;
import com.zw.eureka809.queue.T809MessageQueue;
import com.zw.eureka809.utils.*;
import io.netty.buffer.ByteBuf;
import io.netty.channel.*;
import io.netty.channel.embedded.EmbeddedChannel;
import java.util.List;
import org.junit.jupiter.api.*;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig({T809MsgUpManager.class, ExchangeManager.class, SystemCache.class,
        T809SlaveLinkMessageHandle.class, T809ClientMessageHandler.class})
class T809MsgUpManagerTest {
    @MockitoBean T809Manager t809Manager;
    @MockitoBean FeginClient feginClient;
    @MockitoBean EmailUtil emailUtil;
    @MockitoBean MainLinkHandler mainLinkHandler;
    @Autowired T809MsgUpManager upManager;
    @Autowired ExchangeManager exchangeManager;
    @Autowired SystemCache systemCache;
    @Autowired T809SlaveLinkMessageHandle slaveHandle;
    @Autowired T809ClientMessageHandler clientHandler;

    @BeforeEach
    void linkUp() {
        // Makes every main-channel send of a message return true; without this stub the mock would
        // return false for each send.
        when(t809Manager.sendMessageToMainChannel(any(T809Message.class), anyString())).thenReturn(true);
    }

    // The center id 1001 matches the one msg() puts in each head; the serial-gap case passes 1011
    // instead of 1001 and gets different behaviour.
    static T809PlatformParam param(String id, int protocolType) {
        T809PlatformParam p = new T809PlatformParam();
        p.setId(id);
        p.setCenterId(1001);
        p.setProtocolType(protocolType);
        return p;
    }

    // The body is a plain JSONObject holding vehicle number, vehicle color 2, the sub-type in
    // dataType and the payload in data, which is the shape the up manager and slave handler read.
    static T809Message msg(int msgId, int dataType, String vehicleNo, Object data) {
        T809Message m = MsgUtil.getT809Message(msgId, 1001);
        m.setMsgBody(new JSONObject().fluentPut("vehicleNo", vehicleNo).fluentPut("vehicleColor", 2)
                .fluentPut("dataType", dataType).fluentPut("data", data));
        return m;
    }

    // Converts whatever body the code produced, bean or JSONObject, into a JSONObject so
    // assertions read fields the same way.
    static JSONObject body(T809Message m) {
        return (JSONObject) JSON.toJSON(m.getMsgBody());
    }

    List<T809Message> sent(String id) {
        ArgumentCaptor<T809Message> captor = ArgumentCaptor.forClass(T809Message.class);
        // atLeast(0) keeps verification from failing when nothing was sent, giving an empty list;
        // only sends to the given id are captured, in call order.
        verify(t809Manager, atLeast(0)).sendMessageToMainChannel(captor.capture(), eq(id));
        return captor.getAllValues();
    }

    @Test
    void singlePointsMergeByFiveAndTheRestAreFlushed() throws Exception {
        T809PlatformParam p = param("g1", 1001);
        when(t809Manager.getT809PlatformParamByPlateId("g1")).thenReturn(p);
        // Eight single-point 0x1203 messages for one vehicle, each with a different longitude.
        for (int i = 0; i < 8; i++) {
            upManager.upMessage(p, msg(0x1200, 0x1203, "V1", new JSONObject().fluentPut("gps",
                    new JSONObject().fluentPut("lon", 116000000 + i).fluentPut("lat", 39000000).fluentPut("dataLength", 28))));
        }
        // After a message already carrying a point list and a 0x1202, five of the eight single
        // points have left as one batch and three are still held.
        upManager.upMessage(p, msg(0x1200, 0x1203, "V1", new JSONObject().fluentPut("gnssCnt", 2).fluentPut("gpsList", List.of())));
        upManager.upMessage(p, msg(0x1200, 0x1202, "V1", new JSONObject()));
        assertEquals(2, sent("g1").size()); // the batch and 0x1202, no single point

        JSONObject five = body(T809MessageQueue.getMsg("g1"));
        assertEquals(0x1203, five.getIntValue("dataType"));
        assertEquals(5, five.getJSONObject("data").getIntValue("gnssCnt"));
        // 181 = 1 count byte + 5 points × 36 bytes.
        assertEquals(1 + 5 * 36, five.getIntValue("dataLength"));

        // Flushing puts the three held points into one queued message stamped with the platform id
        // and clears g1's ReUpGpsInfoManager entry.
        upManager.toQueueHistoryLocation("g1");
        T809Message rest = T809MessageQueue.getMsg("g1");
        assertEquals("g1", rest.getMsgHead().getPlatId());
        assertEquals(3, body(rest).getJSONObject("data").getJSONArray("gpsList").size());
        assertNull(ReUpGpsInfoManager.getReInfo("g1"));
        // Ten messages went in but the counter holds 11, so at least one message counts for more
        // than one.
        assertEquals(11, SystemCache.LOCATION_COUNT_MAP.get("g1").getIntValue("count"));
    }

    @Test
    void driverInfoAndWaybillAnswerTheSuperiorsRequests() {
        T809PlatformParam p = param("d1", 1001);
        // These two uploads are sends 0 and 1, which is why the answers are read at indexes 2 and
        // 3.
        upManager.upMessage(p, msg(0x1200, 0x120A, "V2", new JSONObject().fluentPut("driverName", "Zhang").fluentPut("licence", "L1")));
        upManager.upMessage(p, msg(0x1200, 0x120B, "V2", new JSONObject().fluentPut("ewaybillInfo", "W1")));
        T809Message driverReq = msg(0x9200, 0x920A, "V2", new JSONObject());
        // V9 had nothing uploaded, so its waybill request adds no send; four sends in total.
        slaveHandle.downExgMsg(driverReq, p);
        slaveHandle.downExgMsg(msg(0x9200, 0x920B, "V2", new JSONObject()), p);
        slaveHandle.downExgMsg(msg(0x9200, 0x920B, "V9", new JSONObject()), p);

        List<T809Message> sent = sent("d1");
        assertEquals(4, sent.size());
        JSONObject driver = body(sent.get(2));
        assertEquals(0x120A, driver.getIntValue("dataType"));
        // The request's serial number comes back as sourceMsgSn both at the body's top level and
        // inside data.
        assertEquals(driverReq.getMsgHead().getMsgSN(), driver.getInteger("sourceMsgSn"));
        assertEquals(driverReq.getMsgHead().getMsgSN(), driver.getJSONObject("data").getInteger("sourceMsgSn"));
        assertEquals("Zhang", driver.getJSONObject("data").getString("driverName"));
        JSONObject waybill = body(sent.get(3));
        assertEquals(0x120B, waybill.getIntValue("dataType"));
        assertEquals("W1", waybill.getJSONObject("data").getString("ewaybillInfo"));
        // Verifies the feign client was called exactly once across all the steps above.
        verify(feginClient).sendMessage(any());
    }

    @Test
    void closingAPlatformsForwardingFreesItsShareOfTheSystemLimit() {
        T809Message m = MsgUtil.getT809Message(0x1200, 1001);
        m.getMsgHead().setPlatId("closed");
        for (int i = 0; i < 20000; i++) {
            T809MessageQueue.sendMsg(m);
        }
        // Messages queued only for "closed" also block fetching for "open", so the limit counts
        // other platforms' messages.
        assertFalse(T809MessageQueue.isAllowGetKafka("open"));
        // Dropping the closed platform's messages brings the total back under the limit.
        T809MessageQueue.invalidateMessageByPlatformId("closed");
        assertTrue(T809MessageQueue.isAllowGetKafka("open"));
    }

    @Test
    void exchangeRequestIsKeptAndResentByLoginWhileActive() {
        T809PlatformParam p = param("e1", 1001);
        when(t809Manager.getPlatformInfoByPlateId("e1")).thenReturn(p);
        // Both exchange requests are stored in the exchange manager, keyed by vehicle number and
        // color, e.g. "V4-2".
        upManager.upMessage(p, msg(0x1200, 0x1207, "V3", new JSONObject().fluentPut("startTime", 100).fluentPut("endTime", 200)));
        upManager.upMessage(p, msg(0x1200, 0x1209, "V4", new JSONObject().fluentPut("startTime", 300).fluentPut("endTime", 400)));
        slaveHandle.downExgMsg(msg(0x9200, 0x9207, "V3", new JSONObject().fluentPut("result", 1)), p);
        assertEquals(List.of("V4-2"), List.copyOf(exchangeManager.getInfoMap().keySet()));

        // The client handler needs a ChannelHandlerContext, so an EmbeddedChannel with a
        // pass-through inbound handler supplies one.
        EmbeddedChannel ch = new EmbeddedChannel(new SimpleChannelInboundHandler<T809Message>() {
            @Override
            protected void channelRead0(ChannelHandlerContext ctx, T809Message m) {
                clientHandler.handle(ctx, m);
            }
        });
        // Each time this login answer with result 0 is written in, openT809KafkaThread is called
        // with true; two in total.
        T809Message login = MsgUtil.getT809Message(0x1002, 1001);
        login.getMsgHead().setPlatId("e1");
        login.setMsgBody(new LoginAck());
        ((LoginAck) login.getMsgBody()).setResult(0);
        ch.writeInbound(login);
        assertEquals(2, sent("e1").size()); // inactive: kept, not resent

        // After result 0 for V4, the next login resends its 0x1209 as the third send and empties
        // the exchange map.
        slaveHandle.downExgMsg(msg(0x9200, 0x9207, "V4", new JSONObject().fluentPut("result", 0)), p);
        ch.writeInbound(login);
        assertEquals(0x1209, body(sent("e1").get(2)).getIntValue("dataType"));
        // In the encoded body, the 21-byte plate, 1 color byte and 2-byte sub-type end at offset
        // 24, where the data length 16 sits, followed by the start and end times at 28 and 36.
        ByteBuf resent = new EnUpExgMsg(sent("e1").get(2), p).toBody();
        assertEquals(16, resent.getInt(24));
        assertEquals(300L, resent.getLong(28));
        assertEquals(400L, resent.getLong(36));
        assertTrue(exchangeManager.getInfoMap().isEmpty());
        verify(t809Manager, times(2)).openT809KafkaThread(eq("e1"), anyInt(), eq(true));
    }

    @Test
    void serialGapAsksForTheMissingRangeAndRetransmitRequestResendsFrames() {
        T809PlatformParam p = param("s1", 1011);
        // Serials jump from 11 to 15, so 12 to 14 are missing; s1 asks for them in one 0x1303
        // message while s2 sends nothing.
        for (int sn : new int[]{10, 11, 15}) {
            T809MsgHead head = MsgUtil.getT809Message(0x9200, 1001).getMsgHead();
            head.setMsgSN(sn);
            slaveHandle.checkLoseMsgSn(p, 0x9205, head);
            slaveHandle.checkLoseMsgSn(param("s2", 1001), 0x9205, head);
        }
        List<T809Message> sent = sent("s1");
        assertEquals(1, sent.size());
        JSONObject ask = body(sent.get(0));
        assertEquals(0x1303, ask.getIntValue("dataType"));
        JSONObject range = ask.getJSONObject("data");
        assertEquals(0x9205, range.getIntValue("retranDataType"));
        assertEquals(12, range.getIntValue("startSerial"));
        assertEquals(14, range.getIntValue("endSerial"));
        verify(t809Manager, never()).sendMessageToMainChannel(any(T809Message.class), eq("s2"));

        // Frames for serials 3 and 4 are cached; serial 2 is not.
        systemCache.setPlateDataTypeMsgSn("s1", 0x1202, 3, new byte[]{3});
        systemCache.setPlateDataTypeMsgSn("s1", 0x1202, 4, new byte[]{4});
        ExchangeInfo retran = new ExchangeInfo();
        retran.setDataType(0x9303);
        // A 0x9303 request for serials 2 to 4 resends the cached raw frames for 3 and 4 as byte
        // arrays; serial 2 has nothing to resend.
        retran.setData(new JSONObject().fluentPut("retranDataType", 0x1202).fluentPut("startSerial", 2).fluentPut("endSerial", 4));
        T809Message req = MsgUtil.getT809Message(0x9300, 1001);
        req.setMsgBody(retran);
        slaveHandle.downPlatformMsg(req, p);
        verify(t809Manager).sendMessageToMainChannel(new byte[]{3}, "s1");
        verify(t809Manager).sendMessageToMainChannel(new byte[]{4}, "s1");
    }
}
