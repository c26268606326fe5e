/*
 * Exercises the main and slave links end to end over real sockets. Two loopback ServerSockets act
 * as superior platforms that the app dials for its main links, while the test itself dials the
 * app's slave-link port. Test methods run in @Order and share static state, notably main1, the
 * current main-link socket of p1, so each case starts from the link state the previous one left.
 * Cases 5 and 7 end with relogin so later cases have a logged-in main link. Frames are written
 * with the project's encoder base class and read back by an unescaping reader, matched by message
 * id.
 */
package com.zw.eureka809.manager;

import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.SystemTimeClock;
import com.zw.eureka809.component.F3ExecutorPool;
import com.zw.eureka809.component.F3ExecutorPoolCom;
import com.zw.eureka809.domain.ChannelInfo;
import com.zw.eureka809.fegin.FeginClient;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;
import com.zw.eureka809.task.QuartScheduledService;
import com.zw.eureka809.utils.EmailUtil;
import com.zw.eureka809.work.T809KafkaWorker;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.util.ReflectionTestUtils;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.awaitility.Awaitility.await;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

/**
 * 主从链路: 两个上级平台各由一个回环 ServerSocket 充当(主链路), 从链路由测试连接本服务的从链路端口
 */
@SpringBootTest
@DirtiesContext
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class T809ManagerTest {
    static ServerSocket superior1;
    static ServerSocket superior2;
    static int slavePort;
    static Socket main1;

    @MockitoBean
    FeginClient feginClient;
    @MockitoBean
    EmailUtil emailUtil;
    @MockitoBean
    F3ExecutorPoolCom f3ExecutorPoolCom;
    @Autowired
    T809Manager t809Manager;
    @Autowired
    ChannelManager channelManager;
    @Autowired
    QuartScheduledService quartScheduledService;

    @DynamicPropertySource
    static void props(DynamicPropertyRegistry registry) throws IOException {
        // The superior sockets are bound at port 0 before the context starts, so their real ports
        // can be put into the properties.
        superior1 = new ServerSocket(0);
        superior2 = new ServerSocket(0);
        // A free port is found and released, then used as the app's slave-link server port. It is
        // also reported in the login body, which the first test checks.
        try (ServerSocket s = new ServerSocket(0)) {
            slavePort = s.getLocalPort();
        }
        registry.add("t809.server-port", () -> slavePort);
        registry.add("t809.port", () -> slavePort);
        // A one-second heartbeat interval lets the first test see a 0x1005 quickly once the link
        // goes idle.
        registry.add("t809.heart-seconds", () -> 1);
        platform(registry, 0, "p1", 1001, superior1);
        platform(registry, 1, "p2", 1002, superior2);
    }

    static void platform(DynamicPropertyRegistry registry, int i, String id, int centerId, ServerSocket superior) {
        String p = "t809.platforms[" + i + "].";
        registry.add(p + "id", () -> id);
        // Yields 13000000000 for index 0 and 13000000001 for index 1.
        registry.add(p + "platformId", () -> "1300000000" + i);
        registry.add(p + "centerId", () -> centerId);
        registry.add(p + "ip", () -> "127.0.0.1");
        registry.add(p + "port", superior::getLocalPort);
        registry.add(p + "userName", () -> "10001");
        registry.add(p + "password", () -> "123456");
        registry.add(p + "protocolType", () -> 1001);
    }

    @Test
    @Order(1)
    void loginAcceptedOpensSendingAndHeartbeats() throws Exception {
        // The app dials superior1 on its own. Its first frame, 0x1001, carries the user as an int,
        // an 8-byte password, a 32-byte IP and a 2-byte port.
        main1 = accept(superior1);
        ByteBuf login = body(expect(main1, 0x1001));
        assertEquals(10001, login.readInt());
        assertEquals("123456", gbk(login, 8));
        assertEquals("127.0.0.1", gbk(login, 32));
        assertEquals(slavePort, login.readUnsignedShort());

        // The pool mock must be installed before the answer is sent, so the executor call made
        // after a successful login is captured.
        F3ExecutorPool pool = mock(F3ExecutorPool.class);
        when(f3ExecutorPoolCom.getF3ExecutorPool()).thenReturn(pool);
        // A result byte of 0 followed by a 4-byte value is accepted here. The next case sends 4
        // instead and is refused.
        send(main1, 0x1002, 1001, new byte[]{0, 0, 0, 0x12, 0x34});
        verify(pool, timeout(3000)).executeRunnable(eq("KAFKA_T809_p1"), any(T809KafkaWorker.class));
        assertTrue(t809Manager.isSendMessageToMainChannel("p1"));
        assertEquals(1, param("p1").getMainStatus());
        verify(feginClient, atLeastOnce()).sendMessage(argThat(m -> MsgUtil.PLATFORM_STATUS.equals(m.get("msgType"))));
        // 登录后链路空闲: 心跳
        expect(main1, 0x1005);
    }

    @Test
    @Order(2)
    void loginRefusedClosesWithStatusAndMail() throws Exception {
        Socket main2 = accept(superior2);
        expect(main2, 0x1001);
        send(main2, 0x1002, 1002, new byte[]{4, 0, 0, 0, 0});
        // Drains frames until read returns null, meaning the app has closed the socket.
        while (read(main2) != null) {
            // 直到链路被关闭
        }
        verify(emailUtil, timeout(3000)).sendEmail(eq("T809主链路连接反馈结果"), contains("密码错误"));
        assertEquals(5, param("p2").getMainStatus());
        assertEquals(0, param("p2").getMainClientStatus());
        assertFalse(t809Manager.isAllowMainLink("p2"));
    }

    @Test
    @Order(3)
    void slaveLinkRefusedBeforeConnectRequest() throws Exception {
        // A 0x9005 sent on a slave connection that never sent 0x9001 is closed without any reply,
        // and the branch status stays 0.
        Socket slave = new Socket("127.0.0.1", slavePort);
        slave.setSoTimeout(5000);
        send(slave, 0x9005, 1001, new byte[0]);
        assertNull(read(slave));
        assertEquals(0, param("p1").getBranchStatus());
    }

    @Test
    @Order(4)
    void slaveLinkConnectsAnswersAndCloses() throws Exception {
        Socket slave = new Socket("127.0.0.1", slavePort);
        slave.setSoTimeout(5000);
        // A 0x9001 with a 4-byte value is answered by 0x9002 with result 0, and the branch status
        // becomes 1.
        send(slave, 0x9001, 1001, new byte[]{0, 0, 0x12, 0x34});
        assertEquals(0, body(expect(slave, 0x9002)).readByte());
        assertEquals(1, param("p1").getBranchStatus());

        send(slave, 0x9005, 1001, new byte[0]);
        expect(slave, 0x9006);

        // 上报平台运行情况请求, 经主链路应答
        ByteBuf req = Unpooled.buffer();
        // Layout: a 2-byte data type and 4 + 11 bytes left as zeros, then the start and end times
        // 1000 and 2000. The answer goes out on main1 and echoes both times after 4 + 11 bytes.
        req.writeZero(2 + 4 + 11).writeLong(1000L).writeLong(2000L);
        send(slave, 0x9102, 1001, ByteBufUtil.getBytes(req));
        ByteBuf rsp = body(expect(main1, 0x1102));
        assertEquals(0x1102, rsp.readUnsignedShort());
        rsp.skipBytes(4 + 11);
        assertEquals(1000L, rsp.readLong());
        assertEquals(2000L, rsp.readLong());

        // After answering 0x9004, the app sends 0x1008 with byte 1 and then closes the slave link,
        // which returns the branch status to 0.
        send(slave, 0x9003, 1001, new byte[0]);
        expect(slave, 0x9004);
        assertEquals(1, body(expect(slave, 0x1008)).readByte());
        assertNull(read(slave));
        assertEquals(0, param("p1").getBranchStatus());
    }

    @Test
    @Order(5)
    void superiorBreakNoticesCloseMainLinkThenScheduleReconnects() throws Exception {
        // 0x9007 从链路断开通知, 0x9008 上级平台主动关闭链路通知
        for (int msgId : new int[]{0x9007, 0x9008}) {
            // try-with-resources closes the slave socket before relogin, so each loop pass opens a
            // fresh slave link.
            try (Socket slave = slave()) {
                // The notice arrives on the main link. It is forwarded as TO_PLATE with its own
                // message id, then the app announces 0x1007 on the slave link and closes main1
                // with close type 3.
                send(main1, msgId, 1001, new byte[]{1});
                verify(feginClient, timeout(3000)).sendMessage(
                        argThat(m -> MsgUtil.TO_PLATE.equals(m.get("msgType")) && Objects.equals(msgId, m.get("msgId"))));
                // 主链路断开通知经从链路发出
                assertEquals(1, body(expect(slave, 0x1007)).readByte());
                closed(main1);
                assertEquals(0, param("p1").getMainStatus());
                assertEquals(3, channelManager.getMainChannelInfo("p1").getCloseType());
                assertFalse(t809Manager.isSendMessageToMainChannel("p1"));
            }
            relogin();
        }
    }

    @Test
    @Order(6)
    void logoutAnswerClosesMainLink() throws Exception {
        // The 0x1004 answer makes the app close the main link. await polls because the close type
        // may be recorded after the socket end has been seen.
        send(main1, 0x1004, 1001, new byte[0]);
        closed(main1);
        await().atMost(3, SECONDS).until(() -> channelManager.getMainChannelInfo("p1").getCloseType() == 3);
        assertEquals(0, param("p1").getMainStatus());
        assertFalse(t809Manager.isSendMessageToMainChannel("p1"));
    }

    @Test
    @Order(7)
    @SuppressWarnings("unchecked")
    void closedMainLinkSweptBySelfCheckAfter30Seconds() throws Exception {
        // The static map is read by reflection so the self-check can be observed directly.
        Map<String, ChannelInfo> mains = (Map<String, ChannelInfo>) ReflectionTestUtils.getField(ChannelManager.class, "PLATFORM_MAIN_CHANNEL_INFO");
        ChannelInfo info = mains.get("p1");
        assertEquals(3, info.getCloseType());
        // A link closed under 30 seconds ago is kept; the same ChannelInfo instance is still
        // present.
        ReflectionTestUtils.invokeMethod(channelManager, "selfCheck");
        assertSame(info, mains.get("p1"));

        // Backdating the close time by 31 seconds puts it past the limit, so the next self-check
        // removes the entry. Afterwards getMainChannelInfo still returns an object, but with a
        // null channel.
        info.setCloseTime(SystemTimeClock.nowSecondTimestamp() - 31);
        ReflectionTestUtils.invokeMethod(channelManager, "selfCheck");
        assertFalse(mains.containsKey("p1"));
        assertNull(channelManager.getMainChannelInfo("p1").getChannel());
        // 清理后仍由定时重连恢复(供最后的注销用例使用)
        relogin();
    }

    @Test
    @Order(8)
    void stopSendsLogoutOnLoggedInMainLink() throws Exception {
        // 服务停止时的 @PreDestroy
        t809Manager.destroy();
        ByteBuf logout = body(expect(main1, 0x1003));
        assertEquals(10001, logout.readInt());
        assertEquals("123456", gbk(logout, 8));
    }

    /**
     * 定时任务重连主链路, 上级平台应答登录成功
     */
    void relogin() throws Exception {
        // The reconnection is triggered directly instead of waiting for the schedule. The new
        // socket replaces main1 and is logged in the same way as in the first case.
        quartScheduledService.reconnectionMainLink();
        main1 = accept(superior1);
        expect(main1, 0x1001);
        send(main1, 0x1002, 1001, new byte[]{0, 0, 0, 0x12, 0x34});
        await().atMost(3, SECONDS).until(() -> t809Manager.isSendMessageToMainChannel("p1"));
        assertEquals(1, param("p1").getMainStatus());
    }

    /**
     * Opens and connects a slave link, and returns only once 0x9002 with result 0 has been
     * received.
     */
    static Socket slave() throws IOException {
        Socket slave = new Socket("127.0.0.1", slavePort);
        slave.setSoTimeout(5000);
        send(slave, 0x9001, 1001, new byte[]{0, 0, 0x12, 0x34});
        assertEquals(0, body(expect(slave, 0x9002)).readByte());
        return slave;
    }

    static void closed(Socket socket) throws IOException {
        while (read(socket) != null) {
            // 直到链路被关闭
        }
    }

    T809PlatformParam param(String id) {
        return t809Manager.getT809PlatformParamByPlateId(id);
    }

    static Socket accept(ServerSocket superior) throws IOException {
        // Accept waits up to 10 seconds. Reads wait up to 5, so a missing frame fails with a
        // timeout instead of hanging.
        superior.setSoTimeout(10000);
        Socket socket = superior.accept();
        socket.setSoTimeout(5000);
        return socket;
    }

    /**
     * 上级平台发出的一帧(2011版消息头), 由本项目的编码基类组帧
     */
    static void send(Socket socket, int msgId, int centerId, byte[] body) throws IOException {
        // Only the center id is set on the parameters used to build the frame.
        T809PlatformParam param = new T809PlatformParam();
        param.setCenterId(centerId);
        // toBody is never used, because toBuf receives the body bytes directly.
        T809EnCodeMsg en = new T809EnCodeMsg(MsgUtil.getT809Message(msgId, centerId).getMsgHead()) {
            @Override
            public ByteBuf toBody() {
                return null;
            }
        };
        socket.getOutputStream().write(ByteBufUtil.getBytes(en.toBufMsg(en.toBuf(body, param))));
    }

    /**
     * 读到指定消息id的帧为止(跳过心跳等)
     */
    static byte[] expect(Socket socket, int msgId) throws IOException {
        byte[] frame;
        // Frames with other ids, such as heartbeats, are skipped. If the link closes first, the
        // test fails with the id that was awaited.
        do {
            frame = read(socket);
            assertNotNull(frame, "链路已关闭, 未收到 " + Integer.toHexString(msgId));
        } while (msgId(frame) != msgId);
        return frame;
    }

    /**
     * 一帧反转义后的内容(不含 0x5B/0x5D), 链路关闭时为 null
     */
    static byte[] read(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        int b;
        do {
            // Bytes before the 0x5B start flag are skipped.
            b = in.read();
        } while (b != -1 && b != 0x5B);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while ((b = in.read()) != -1 && b != 0x5D) {
            // Unescaping: 0x5A followed by 0x01 becomes 0x5B, and 0x5A with any other byte becomes
            // 0x5A. Likewise 0x5E followed by 0x01 becomes 0x5D, and otherwise 0x5E.
            if (b == 0x5A || b == 0x5E) {
                int next = in.read();
                b = b == 0x5A ? (next == 1 ? 0x5B : 0x5A) : (next == 1 ? 0x5D : 0x5E);
            }
            out.write(b);
        }
        // null means the stream ended before an end flag, including when no start flag was ever
        // found.
        return b == -1 ? null : out.toByteArray();
    }

    static int msgId(byte[] frame) {
        // The id sits after the 4-byte length and the 4-byte sequence number. For example, bytes
        // 0x10 and 0x05 give 0x1005.
        return ((frame[8] & 0xFF) << 8) | (frame[9] & 0xFF);
    }

    static ByteBuf body(byte[] frame) {
        // The flags are already removed by read, so this drops the 22-byte header and the 2
        // trailing CRC bytes.
        return Unpooled.wrappedBuffer(Arrays.copyOfRange(frame, 22, frame.length - 2));
    }

    static String gbk(ByteBuf buf, int len) {
        // trim also strips the NUL padding, since it removes every character at or below a space.
        return buf.readCharSequence(len, Charset.forName("GBK")).toString().trim();
    }
}
