/*
 * Feeds frames from a superior platform into a slave-link EmbeddedChannel that carries the real
 * decoder, encoder and server handler inside a started Spring context. Results are checked in two
 * places: JSON posts that the app's HTTP client sends to a loopback HttpServer, and answer frames
 * written to a main-link EmbeddedChannel that is marked as logged in. Tests send with send, take
 * the single forward with forwarded, and decode the single main-link answer with answer. POSTS is
 * static and shared, and is cleared in links and after each forward is read.
 */
package com.zw.eureka809.handle.t809;

import static com.zw.common.utils.MsgUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.zw.common.domain.t809.*;
import com.zw.common.domain.t809.body.module.T809DriverInfo;
import com.zw.common.utils.*;
import com.zw.eureka809.component.*;
import com.zw.eureka809.manager.*;
import com.zw.eureka809.netty.T809ServerHandler;
import com.zw.eureka809.protocol.coder.decode.T809MessageDecoder;
import com.zw.eureka809.protocol.coder.encode.*;
import com.zw.eureka809.utils.EmailUtil;
import io.netty.buffer.*;
import io.netty.channel.embedded.EmbeddedChannel;
import java.net.*;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.*;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.*;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/**
 * Superior's frames (1011) into the real slave pipeline; forwards via the real FeginClient to loopback HTTP,
 * answers via the real T809Manager onto a logged-in main EmbeddedChannel with the real codec.
 */
@SpringBootTest(properties = {"t809.server-port=0", "vedio.check-resource-host=127.0.0.9", "vedio.check-resource-port=7788"})
@DirtiesContext
class T809DownlinkTest {
    static final String ID = "dl19", PID = "13000000019", PLATE = "京A12345";
    static final int CENTER = 4219;
    // The HttpServer handler adds posts on its own thread while the test thread reads them, hence
    // the copy-on-write list.
    static final List<JSONObject> POSTS = new CopyOnWriteArrayList<>();
    static HttpServer http;

    // These beans are replaced by Mockito mocks, so the context starts without their real
    // versions.
    @MockitoBean EmailUtil emailUtil;
    @MockitoBean F3ExecutorPoolCom f3ExecutorPoolCom;
    @Autowired T809Manager manager;
    @Autowired ChannelManager channelManager;
    @Autowired T809ServerMessageHandler handler;
    @Autowired SystemCache cache;
    EmbeddedChannel main, slave;
    int sn = 100;

    @DynamicPropertySource
    static void props(DynamicPropertyRegistry r) throws Exception {
        // The server is created here with an ephemeral loopback port because fegin.url must be
        // known before the context starts.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/t809/message", ex -> {
            POSTS.add(JSON.parseObject(ex.getRequestBody().readAllBytes(), JSONObject.class));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        http.start();
        // A free port is found and then released, so the configured superior address has nothing
        // listening on it.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        r.add("fegin.url", () -> "http://127.0.0.1:" + http.getAddress().getPort());
        // Flat key/value pairs; the loop steps by two and writes each pair as
        // t809.platforms[0].key.
        Object[] kv = {"id", ID, "platformId", PID, "centerId", CENTER, "ip", "127.0.0.1", "port", closed,
                "protocolType", 1011, "userName", "10001", "password", "1", "mainClientStatus", 0}; // no main-link client
        for (int i = 0; i < kv.length; i += 2) {
            // Copying the value into a local gives each lambda its own effectively final value; i
            // itself cannot be captured.
            Object v = kv[i + 1];
            r.add("t809.platforms[0]." + kv[i], () -> v);
        }
    }

    @AfterAll
    static void stop() {
        http.stop(0);
    }

    @BeforeEach
    void links() {
        // The main channel has only the codec and no handler, so frames the app writes stay in its
        // outbound queue for answer to decode.
        main = new EmbeddedChannel(new T809MessageDecoder(manager), new T809MessageEncoder(manager, cache));
        // Marks ID's main link as logged in on this channel, so answers are routed here.
        manager.loginSuccess(ID, main, 1);
        slave = new EmbeddedChannel(new T809MessageDecoder(manager),
                new T809MessageEncoder(manager, cache), new T809ServerHandler(manager, channelManager, handler));
        // A 0x9001 with a 4-byte value opens the slave link before every test. The posts it causes
        // are then cleared so that forwarded sees only the test's own.
        send(0x9001, Unpooled.buffer().writeInt(0x1234));
        POSTS.clear();
    }

    @Test
    void vehicleMessagesAreForwardedUnansweredWithTheirData() {
        // The third column chooses whether a forward is expected as TO_DEVICE (1) or TO_PLATE (0).
        int[][] rows = { // msgId, dataType, 1 = device
                {0x9200, 0x9203, 0}, {0x9200, 0x9204, 0}, {0x9200, 0x9208, 0}, {0x9200, 0x920D, 0},
                {0x9200, 0x9210, 0}, {0x9200, 0x9211, 0}, {0x9200, 0x9242, 0}, {0x9200, 0x920C, 1},
                {0x9500, 0x9501, 1}, {0x9600, 0x9601, 0}, {0x9900, 0x9902, 1}, {0x9B00, 0x9B01, 1}};
        for (int[] row : rows) {
            send(row[0], veh(row[1], 7, 8, 9));
            JSONObject body = forwarded(row[2] == 1 ? TO_DEVICE : TO_PLATE, row[0], row[1]);
            assertEquals(PLATE, body.getString("vehicleNo"));
            assertArrayEquals(new byte[]{7, 8, 9}, body.getJSONObject("data").getBytes("bytes"));
            // None of these data types produces a main-link frame.
            assertNull(main.readOutbound());
        }
        // 2019 flag 1: to the device even with the driver cached
        T809MsgUpManager.t809DriverInfoMap.put(PLATE, new T809DriverInfo());
        try {
            // The single data byte 1 is the flag that the forward's data must carry.
            send(0x9200, veh(0x920A, 1));
            assertEquals(1, forwarded(TO_DEVICE, 0x9200, 0x920A).getJSONObject("data").getIntValue("flag"));
            assertNull(main.readOutbound());
        } finally {
            T809MsgUpManager.t809DriverInfoMap.remove(PLATE);
        }
    }

    @Test
    void requestsAnsweredOnTheMainLink() {
        int req = send(0x9200, veh(0x9205));
        // The answer body holds a 4-byte length, the request's data type and the request's
        // sequence number. The length is 6 = 2 + 4 when no data follows.
        ByteBuf ack = answer(0x1200, 0x1205);
        assertEquals(List.of(6, 0x9205, req), List.of(ack.readInt(), ack.readUnsignedShort(), ack.readInt()));
        req = send(0x9200, veh(0x9206, 7, 8, 9));
        ack = answer(0x1200, 0x1206);
        // With three data bytes the length becomes 9 = 2 + 4 + 3, and the same three bytes follow
        // the sequence number.
        assertEquals(List.of(9, 0x9206, req), List.of(ack.readInt(), ack.readUnsignedShort(), ack.readInt()));
        assertArrayEquals(new byte[]{7, 8, 9}, ByteBufUtil.getBytes(ack));
        // These requests are answered only; nothing is forwarded.
        assertTrue(forwards().isEmpty());

        // Each row is: request message id, request data type, answer message id, answer data type.
        // Each request is both forwarded to the device and answered.
        int[][] video = {{0x9800, 0x9801, 0x1800, 0x1801}, {0x9A00, 0x9A01, 0x1A00, 0x1A01}};
        for (int[] v : video) {
            send(v[0], veh(v[1], 1, 2));
            assertArrayEquals(new byte[]{1, 2}, forwarded(TO_DEVICE, v[0], v[1]).getJSONObject("data").getBytes("bytes"));
            ack = answer(v[2], v[3]);
            // Length 35 = 1 result byte + 32-byte ASCII host + 2-byte port. The host and port come
            // from the vedio.check-resource-* properties set on the test class.
            assertEquals(List.of(35, 0, "127.0.0.9", 7788), List.of(ack.readInt(), (int) ack.readByte(),
                    CoderUtil.getASCIIString(ack, 32), ack.readUnsignedShort()));
        }
    }

    @Test
    void exchangeAndWarnMessagesForwardedWithDecodedData() {
        byte[] content = "请回复".getBytes(CoderUtil.GBK);
        // Layout: one byte, a 20-byte GBK object id, one byte, the int info id 77, the content
        // length as an int, then the GBK content. The forward must carry these as decoded named
        // fields, not raw bytes.
        ByteBuf check = Unpooled.buffer().writeByte(1).writeBytes(gbk("OBJ1", 20))
                .writeByte(5).writeInt(77).writeInt(content.length).writeBytes(content);
        send(0x9300, typed(0x9301, check));
        JSONObject data = forwarded(TO_PLATE, 0x9300, 0x9301).getJSONObject("data");
        assertEquals(List.of("OBJ1", 77, "请回复"), List.of(data.getString("objectId"), data.getIntValue("infoId"),
                data.getString("infoContent")));

        // 1011: 0x9401 has no plate prefix
        ByteBuf supervision = Unpooled.buffer().writeBytes(gbk(PID, 11)).writeLong(1700000000L)
                .writeShort(2).writeInt(55).writeLong(1700003600L).writeByte(1).writeBytes(gbk("张三", 16))
                .writeBytes(gbk("010", 20)).writeBytes(gbk("a@b.c", 32));
        send(0x9400, typed(0x9401, supervision));
        data = forwarded(TO_PLATE, 0x9400, 0x9401).getJSONObject("data");
        assertEquals(List.of(55, 1700003600L, "张三", "a@b.c"), List.of(data.getIntValue("msgSn"),
                data.getLongValue("supervisionEndTime"), data.getString("supervisor"), data.getString("supervisionEmal")));

        // 1011: 0x9402 carries the plate after the length
        ByteBuf warn = Unpooled.buffer().writeBytes(gbk(PLATE, 21)).writeByte(2).writeBytes(gbk(PID, 11))
                .writeShort(3).writeLong(1).writeLong(2).writeLong(3).writeBytes(gbk(PLATE, 21)).writeByte(2)
                .writeBytes(new byte[11]).writeInt(9).writeInt(content.length).writeBytes(content);
        send(0x9C00, typed(0x9402, warn));
        // The forward's vehicleNo is taken from the plate inside the data, since typed adds no
        // plate prefix.
        JSONObject body = forwarded(TO_PLATE, 0x9C00, 0x9402);
        data = body.getJSONObject("data");
        assertEquals(PLATE, body.getString("vehicleNo"));
        assertEquals(List.of(3, 9, "请回复"), List.of(data.getIntValue("warnType"), data.getIntValue("drvLineId"), data.getString("warnContent")));
        assertNull(main.readOutbound());
    }

    @Test
    void slaveDisconnectNoticeIsForwardedWithStatusPush() {
        // The one-byte notice produces a PLATFORM_STATUS post for ID with no code key, as well as
        // the forward. forwards ignores status posts, so forwarded still sees exactly one post.
        send(0x9007, Unpooled.buffer().writeByte(1));
        assertTrue(POSTS.stream().anyMatch(p -> PLATFORM_STATUS.equals(p.getString("msgType"))
                && ID.equals(p.getString("t809PlatId")) && !p.containsKey("code")));
        // the body is carried whole (no data type)
        assertArrayEquals(new byte[]{1}, forwarded(TO_PLATE, 0x9007, 0).getBytes("bytes"));
    }

    /** a superior's frame (2019 head) into the slave link; returns its sn */
    int send(int msgId, ByteBuf body) {
        // JUnit makes a new instance for each test, so sn restarts at 100. The connect frame in
        // links gets 101 and a test's first send gets 102.
        T809MsgHead head = getT809Message(msgId, CENTER).getMsgHead();
        head.setMsgSN(++sn);
        // toBody is never used, because toBuf receives the raw body bytes directly.
        T809EnCodeMsg en = new T809EnCodeMsg(head) {
            @Override
            public ByteBuf toBody() {
                return null;
            }
        };
        // The frame is built with the configured platform's own parameters, taken from the manager
        // by ID.
        slave.writeInbound(en.toBufMsg(en.toBuf(ByteBufUtil.getBytes(body), manager.getT809PlatformParamByPlateId(ID))));
        return sn;
    }

    static ByteBuf veh(int dataType, int... data) {
        // Vehicle body layout: 21-byte GBK plate, colour 2, 2-byte data type, 4-byte data length,
        // then one byte per value.
        ByteBuf b = Unpooled.buffer().writeBytes(gbk(PLATE, 21)).writeByte(2).writeShort(dataType).writeInt(data.length);
        for (int d : data) {
            b.writeByte(d);
        }
        return b;
    }

    static byte[] gbk(String s, int len) {
        return CoderUtil.GBKStringToBytesByLen(s, len);
    }

    static ByteBuf typed(int dataType, ByteBuf data) {
        // Wraps data that has no plate prefix with only its data type and length.
        return Unpooled.buffer().writeShort(dataType).writeInt(data.readableBytes()).writeBytes(data);
    }

    static List<JSONObject> forwards() {
        return POSTS.stream().filter(p -> List.of(TO_PLATE, TO_DEVICE).contains(p.getString("msgType"))).toList();
    }

    /** the one forward; returns message.msgBody */
    static JSONObject forwarded(String msgType, int msgId, int dataType) {
        List<JSONObject> got = forwards();
        // The message shows the data type in hex, so a failing row can be identified.
        assertEquals(1, got.size(), Integer.toHexString(dataType));
        // Clearing here means the next call counts only posts made after this one.
        POSTS.clear();
        JSONObject post = got.get(0), body = post.getJSONObject("message").getJSONObject("msgBody");
        assertEquals(List.of(msgType, ID, msgId, dataType), List.of(post.getString("msgType"),
                post.getString("t809PlatId"), post.getIntValue("msgId"), body.getIntValue("dataType")));
        return body;
    }

    /** the one main-link frame, decoded; its body after plate, colour, data type */
    ByteBuf answer(int msgId, int dataType) {
        // Feeds the app's single outbound frame back through main's own decoder. The next line
        // asserts that no second frame was written.
        main.writeInbound((ByteBuf) main.readOutbound());
        assertNull(main.readOutbound());
        T809Message m = main.readInbound();
        assertEquals(msgId, m.getMsgHead().getMsgID());
        // The decoded body arrives as a JSONObject whose bytes field is the raw body. The plate,
        // colour and data type are read off it, and the rest is returned.
        ByteBuf body = Unpooled.wrappedBuffer(((JSONObject) m.getMsgBody()).getBytes("bytes"));
        assertEquals(PLATE, CoderUtil.getGBKString(body, 21));
        assertEquals(2, body.readByte());
        assertEquals(dataType, body.readUnsignedShort());
        return body;
    }
}
