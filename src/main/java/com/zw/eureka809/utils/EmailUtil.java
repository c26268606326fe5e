/*
 * Sends plain-text alert mail through Spring's JavaMailSender, with the sender and recipients
 * taken from the mail.from and mail.to properties.
 */
package com.zw.eureka809.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Component;

/**
 * 告警邮件
 */
@Component
public class EmailUtil {
    private static final Logger log = LoggerFactory.getLogger(EmailUtil.class);

    @Autowired
    private JavaMailSender mailSender;

    @Value("${mail.from}")
    private String from;

    @Value("${mail.to}")
    private String to;

    public void sendEmail(String subject, String text) {
        try {
            SimpleMailMessage message = new SimpleMailMessage();
            message.setFrom(from);
            // mail.to is a comma-separated list, and blanks are trimmed around it and around each
            // comma, so " a , b " gives the two recipients a and b.
            message.setTo(to.trim().split("\\s*,\\s*"));
            message.setSubject(subject);
            message.setText(text);
            mailSender.send(message);
        } catch (Exception e) {
            // Send failures are logged and not rethrown, so callers cannot tell whether the mail
            // went out.
            log.error("发送邮件[{}]异常:{}", subject, e.getMessage(), e);
        }
    }
}
