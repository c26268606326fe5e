// Starts every stand-in eureka809 talks to, on this machine: the Kafka broker (spring-kafka-test's
// EmbeddedKafkaKraftBroker on localhost:9092, topics created on first use), GreenMail SMTP on localhost:3025
// (prints each mail's subject and text), the platform/device service on localhost:8081 and the superior
// platform on 127.0.0.1:9000; then passes each standard input line to the superior platform, except
// `kafka <topic> <json>`, which puts that message on Kafka (vehicle data going up).
// Start: mvn -q -f stubs/pom.xml compile exec:java   (options: see SuperiorPlatformStub.fromOptions)
package stubs;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

public class StubsLauncher {

    public static void main(String[] args) throws Exception {
        EmbeddedKafkaKraftBroker kafka = new EmbeddedKafkaKraftBroker(1, 1);
        // kafkaPorts is ignored in KRaft: the fixed port comes from the listeners property
        kafka.brokerProperties(Map.of(
                "listeners", "EXTERNAL://localhost:9092,CONTROLLER://localhost:0",
                "auto.create.topics.enable", "true"));
        kafka.afterPropertiesSet();
        System.out.println("[kafka] broker at " + kafka.getBrokersAsString());

        GreenMail mail = new GreenMail(new ServerSetup(3025, "localhost", ServerSetup.PROTOCOL_SMTP))
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        mail.start();
        System.out.println("[mail] SMTP on localhost:3025");
        startMailPrinter(mail);

        PlatformServiceStub platform = new PlatformServiceStub("localhost", 8081);
        platform.start();

        SuperiorPlatformStub superior = SuperiorPlatformStub.fromOptions(args);
        superior.start();

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            System.out.println("[stubs] stopping");
            // Kafka's own exit hook deletes the broker's temp log dir while it shuts down: mute that noise
            for (String name : new String[] {"kafka", "org.apache.kafka"}) {
                if (LoggerFactory.getLogger(name) instanceof ch.qos.logback.classic.Logger logger) {
                    logger.setLevel(ch.qos.logback.classic.Level.OFF);
                }
            }
            kafka.destroy();
            superior.stop();
            platform.stop();
            mail.stop();
        }, "stubs-shutdown"));

        KafkaProducer<String, String> producer = new KafkaProducer<>(Map.of("bootstrap.servers", kafka.getBrokersAsString()),
                new StringSerializer(), new StringSerializer());

        System.out.println("[stubs] all started; type: main|slave <msgId hex> <body hex>, or kafka <topic> <json>");
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = stdin.readLine()) != null) {
            if (line.startsWith("kafka ")) {
                String[] parts = line.split(" ", 3);
                producer.send(new ProducerRecord<>(parts[1], parts[2])).get();
                System.out.println("[kafka] sent to " + parts[1]);
            } else if (!line.isBlank()) {
                superior.command(line);
            }
        }
        // no more input (started in the background): keep serving until the process is stopped
        Thread.currentThread().join();
    }

    /** GreenMail has no delivery callback here, so a daemon thread prints each newly received mail. */
    private static void startMailPrinter(GreenMail mail) {
        Thread printer = new Thread(() -> {
            int seen = 0;
            while (mail.isRunning()) {
                try {
                    mail.waitForIncomingEmail(1000, seen + 1);
                    MimeMessage[] received = mail.getReceivedMessages();
                    for (; seen < received.length; seen++) {
                        MimeMessage m = received[seen];
                        Object content = m.getContent();
                        String text = content instanceof String s ? s : GreenMailUtil.getBody(m);
                        System.out.println("[mail] subject=" + m.getSubject() + " text=" + text.strip());
                    }
                } catch (Exception e) {
                    System.out.println("[mail] cannot read a mail: " + e);
                    seen++;
                }
            }
        }, "mail-printer");
        printer.setDaemon(true);
        printer.start();
    }
}
