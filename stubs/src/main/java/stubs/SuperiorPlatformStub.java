// Stands in for the superior platform (the JT/T 809 peer): it accepts eureka809's main link on 127.0.0.1:9000,
// answers 0x1001 with 0x1002, 0x1005 with 0x1006 and 0x1003 with 0x1004, opens the slave link back to the
// ip/port a successful login names (0x9001 with the verify code, then 0x9005 every 30 s), prints every frame
// it gets and sends frames typed as "main|slave <msgId hex> <body hex>". JDK sockets and its own framing only.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SuperiorPlatformStub {

    /** Protocol types whose header carries the 8-byte time after the 22 bytes of the 2011 header. */
    private static final Set<Integer> TYPES_2019 = Set.of(27, 1011, 1013, 1091, 2302, 2601);
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    private final String host;
    private final int port;
    private final int protocolType;
    private final int loginResult;
    private final long verifyCode;
    private final boolean is2019;

    private final AtomicInteger sn = new AtomicInteger();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "superior-heartbeat");
        t.setDaemon(true);
        return t;
    });
    private volatile int centerId;
    private volatile Link mainLink;
    private volatile Link slaveLink;
    private volatile ScheduledFuture<?> heartbeat;
    private ServerSocket server;

    public SuperiorPlatformStub(String host, int port, int protocolType, int loginResult, long verifyCode) {
        this.host = host;
        this.port = port;
        this.protocolType = protocolType;
        this.loginResult = loginResult;
        this.verifyCode = verifyCode;
        this.is2019 = TYPES_2019.contains(protocolType);
    }

    /**
     * Options as system properties (-Dsuperior.protocolType=1011) or arguments (protocolType=1011, arguments win):
     * host (127.0.0.1), port (9000), protocolType (1001), loginResult (0), verifyCode (12345).
     */
    public static SuperiorPlatformStub fromOptions(String[] args) {
        java.util.Properties opts = new java.util.Properties();
        for (String key : new String[] {"host", "port", "protocolType", "loginResult", "verifyCode"}) {
            String value = System.getProperty("superior." + key);
            if (value != null) {
                opts.setProperty(key, value);
            }
        }
        for (String arg : args) {
            String[] kv = arg.replaceFirst("^--", "").split("=", 2);
            if (kv.length == 2) {
                opts.setProperty(kv[0].replaceFirst("^superior\\.", ""), kv[1]);
            }
        }
        return new SuperiorPlatformStub(opts.getProperty("host", "127.0.0.1"),
                Integer.parseInt(opts.getProperty("port", "9000")),
                Integer.parseInt(opts.getProperty("protocolType", "1001")),
                Integer.parseInt(opts.getProperty("loginResult", "0")),
                Long.parseLong(opts.getProperty("verifyCode", "12345")));
    }

    /** One TCP connection: its name ("main" or "slave") and a writer that sends one frame at a time. */
    private static final class Link {
        final String name;
        final Socket socket;
        final OutputStream out;

        Link(String name, Socket socket) throws IOException {
            this.name = name;
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void write(byte[] frame) throws IOException {
            out.write(frame);
            out.flush();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }

    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        System.out.printf("[superior] main link listening on %s:%d (protocol type %d, login result %d, verify code %d)%n",
                host, port, protocolType, loginResult, verifyCode);
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Link link = new Link("main", socket);
                    mainLink = link;
                    System.out.println("[superior] main link connected from " + socket.getRemoteSocketAddress());
                    startReader(link);
                } catch (IOException e) {
                    if (!server.isClosed()) {
                        System.out.println("[superior] accept failed: " + e.getMessage());
                    }
                }
            }
        }, "superior-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ignored) {
            // closing anyway
        }
        closeSlave();
        if (mainLink != null) {
            mainLink.close();
        }
        timer.shutdownNow();
    }

    /** A line from standard input: "main|slave <msgId hex> <body hex>". */
    public void command(String line) {
        String[] parts = line.trim().split("\\s+", 3);
        if (parts.length < 2 || !(parts[0].equals("main") || parts[0].equals("slave"))) {
            System.out.println("[superior] usage: main|slave <msgId hex> <body hex>");
            return;
        }
        Link link = parts[0].equals("main") ? mainLink : slaveLink;
        if (link == null || link.socket.isClosed()) {
            System.out.println("[superior] no " + parts[0] + " link");
            return;
        }
        try {
            int msgId = Integer.parseInt(strip0x(parts[1]), 16);
            byte[] body = parts.length > 2 ? HEX.parseHex(parts[2].replaceAll("\\s+", "")) : new byte[0];
            send(link, msgId, body);
        } catch (IllegalArgumentException e) {
            System.out.println("[superior] bad hex: " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------- receiving

    private void startReader(Link link) {
        Thread reader = new Thread(() -> {
            try (InputStream in = link.socket.getInputStream()) {
                ByteArrayOutputStream frame = null;
                int b;
                while ((b = in.read()) != -1) {
                    if (b == 0x5B) {
                        frame = new ByteArrayOutputStream();
                    } else if (b == 0x5D && frame != null) {
                        onFrame(link, unescape(frame.toByteArray()));
                        frame = null;
                    } else if (frame != null) {
                        frame.write(b);
                    }
                }
            } catch (IOException e) {
                if (!link.socket.isClosed()) {
                    System.out.println("[superior] " + link.name + " link error: " + e.getMessage());
                }
            }
            System.out.println("[superior] " + link.name + " link closed");
            link.close();
        }, "superior-" + link.name);
        reader.setDaemon(true);
        reader.start();
    }

    private void onFrame(Link link, byte[] data) {
        int headLen = is2019 ? 30 : 22;
        if (data.length < headLen + 2) {
            System.out.printf("[superior] %s short frame (%d bytes): %s%n", link.name, data.length, HEX.formatHex(data));
            return;
        }
        int crcGot = ((data[data.length - 2] & 0xFF) << 8) | (data[data.length - 1] & 0xFF);
        int crcWant = crc16(data, 0, data.length - 2);
        ByteBuffer buf = ByteBuffer.wrap(data, 0, data.length - 2);
        buf.getInt(); // msgLength
        long msgSn = buf.getInt() & 0xFFFFFFFFL;
        int msgId = buf.getShort() & 0xFFFF;
        int frameCenterId = buf.getInt();
        // The encrypt flag and key in the header are skipped, so an encrypted body is printed and
        // used as it arrived, not decrypted as JT/T 809 provides for.
        buf.position(headLen);
        byte[] body = new byte[buf.remaining()];
        buf.get(body);
        System.out.printf("[superior] %s 0x%04X sn=%d body=%s%s%n", link.name, msgId, msgSn, HEX.formatHex(body),
                crcGot == crcWant ? "" : String.format(" CRC MISMATCH (got %04X, computed %04X)", crcGot, crcWant));
        if (!"main".equals(link.name)) {
            return;
        }
        try {
            switch (msgId) {
                case 0x1001 -> onLogin(link, frameCenterId, body);
                case 0x1005 -> send(link, 0x1006, new byte[0]);
                case 0x1003 -> send(link, 0x1004, new byte[0]);
                default -> { }
            }
        } catch (RuntimeException e) {
            System.out.println("[superior] cannot answer 0x" + Integer.toHexString(msgId) + ": " + e);
        }
    }

    private void onLogin(Link link, int loginCenterId, byte[] body) {
        centerId = loginCenterId;
        // The login body's user ID and password are never checked here: every 0x1001 gets the
        // configured loginResult and verifyCode, whereas a JT/T 809 superior platform sets the
        // result from its own check of those credentials.
        send(link, 0x1002, ByteBuffer.allocate(5).put((byte) loginResult).putInt((int) verifyCode).array());
        if (loginResult != 0) {
            return;
        }
        // downlink ip and port: 2011 userId 4, password 8, ip 32, port 2; 2019 adds centerId 4 before the ip;
        // type 1603: user 32, password 8, ip 15 ASCII, port 2
        int ipAt = protocolType == 1603 ? 40 : is2019 ? 16 : 12;
        int ipLen = protocolType == 1603 ? 15 : 32;
        if (body.length < ipAt + ipLen + 2) {
            System.out.println("[superior] login body too short for the downlink ip/port: " + body.length + " bytes");
            return;
        }
        String ip = cleanIp(new String(body, ipAt, ipLen, StandardCharsets.US_ASCII));
        int downPort = ((body[ipAt + ipLen] & 0xFF) << 8) | (body[ipAt + ipLen + 1] & 0xFF);
        Thread opener = new Thread(() -> openSlave(ip, downPort), "superior-slave-open");
        opener.setDaemon(true);
        opener.start();
    }

    // ---------------------------------------------------------------- slave link

    private synchronized void openSlave(String ip, int downPort) {
        closeSlave();
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(ip, downPort), 5000);
            Link link = new Link("slave", socket);
            slaveLink = link;
            System.out.println("[superior] slave link connected to " + ip + ":" + downPort);
            startReader(link);
            send(link, 0x9001, ByteBuffer.allocate(4).putInt((int) verifyCode).array());
            heartbeat = timer.scheduleAtFixedRate(() -> {
                if (!link.socket.isClosed()) {
                    send(link, 0x9005, new byte[0]);
                }
            }, 30, 30, TimeUnit.SECONDS);
        } catch (IOException e) {
            System.out.println("[superior] cannot open the slave link to " + ip + ":" + downPort + ": " + e.getMessage());
        }
    }

    private synchronized void closeSlave() {
        if (heartbeat != null) {
            heartbeat.cancel(false);
            heartbeat = null;
        }
        if (slaveLink != null) {
            slaveLink.close();
            slaveLink = null;
        }
    }

    // ---------------------------------------------------------------- sending and framing

    private void send(Link link, int msgId, byte[] body) {
        int headLen = is2019 ? 30 : 22;
        // msgLength as eureka809's T809EnCodeMsg computes it: body + 26, + 34 for 2019 types, + 24 for 1603
        int msgLength = body.length + (is2019 ? 34 : protocolType == 1603 ? 24 : 26);
        int msgSn = sn.incrementAndGet();
        ByteBuffer buf = ByteBuffer.allocate(headLen + body.length + 2);
        buf.putInt(msgLength).putInt(msgSn).putShort((short) msgId).putInt(centerId);
        buf.put((byte) 1).put((byte) 0).put((byte) 0); // version 1.0.0
        buf.put((byte) 0).putInt(0); // encrypt flag 0, key 0
        if (is2019) {
            buf.putLong(System.currentTimeMillis() / 1000);
        }
        buf.put(body);
        buf.putShort((short) crc16(buf.array(), 0, headLen + body.length));
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x5B);
        for (byte b : buf.array()) {
            switch (b) {
                case 0x5A -> { frame.write(0x5A); frame.write(0x02); }
                case 0x5B -> { frame.write(0x5A); frame.write(0x01); }
                case 0x5D -> { frame.write(0x5E); frame.write(0x01); }
                case 0x5E -> { frame.write(0x5E); frame.write(0x02); }
                default -> frame.write(b);
            }
        }
        frame.write(0x5D);
        try {
            link.write(frame.toByteArray());
            System.out.printf("[superior] sent %s 0x%04X sn=%d body=%s%n", link.name, msgId, msgSn, HEX.formatHex(body));
        } catch (IOException e) {
            System.out.println("[superior] cannot send on the " + link.name + " link: " + e.getMessage());
        }
    }

    static byte[] unescape(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length);
        for (int i = 0; i < in.length; i++) {
            int b = in[i] & 0xFF;
            if ((b == 0x5A || b == 0x5E) && i + 1 < in.length) {
                int next = in[i + 1] & 0xFF;
                if (b == 0x5A && next == 0x01) { out.write(0x5B); i++; continue; }
                if (b == 0x5A && next == 0x02) { out.write(0x5A); i++; continue; }
                if (b == 0x5E && next == 0x01) { out.write(0x5D); i++; continue; }
                if (b == 0x5E && next == 0x02) { out.write(0x5E); i++; continue; }
            }
            out.write(b);
        }
        return out.toByteArray();
    }

    /** CRC-16/CCITT: poly 0x1021, init 0xFFFF, no reflection, no final xor. */
    static int crc16(byte[] data, int from, int to) {
        int crc = 0xFFFF;
        for (int i = from; i < to; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }

    /** Drops padding (NULs, spaces, front zeros such as "000127.0.0.1") from a fixed-width ip field. */
    private static String cleanIp(String raw) {
        String s = raw.replace("\0", "").trim();
        String[] parts = s.split("\\.");
        if (parts.length != 4) {
            return s;
        }
        try {
            StringBuilder sb = new StringBuilder();
            for (String p : parts) {
                sb.append(sb.length() == 0 ? "" : ".").append(Integer.parseInt(p));
            }
            return sb.toString();
        } catch (NumberFormatException e) {
            return s;
        }
    }

    private static String strip0x(String s) {
        return s.startsWith("0x") || s.startsWith("0X") ? s.substring(2) : s;
    }
}
