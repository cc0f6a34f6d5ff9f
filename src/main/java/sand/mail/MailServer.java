/*
 * Sends mail in the background on one worker thread, so mails go out one at a time in submission
 * order and send returns at once. Both methods are synchronized, so neither can replace or stop
 * the worker while the other is using it.
 */
package sand.mail;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

public class MailServer {
	static Logger logger = Logger.getLogger(MailServer.class);
	private static ExecutorService sender;

	public static synchronized void send(final Email mail) {
		// Once shutdown has run, a new worker is created here, so send keeps working.
		if (sender == null || sender.isShutdown())
			sender = Executors.newSingleThreadExecutor();
		sender.execute(new Runnable() {
			public void run() {
				try {
					// The SMTP host and port come from system properties such as mail.smtp.host,
					// which BaseJobTest sets.
					MimeMessage msg = new MimeMessage(Session.getInstance(System.getProperties()));
					msg.setFrom();
					msg.setRecipients(Message.RecipientType.TO, mail.addressee);
					msg.setSubject(mail.subject, "UTF-8");
					msg.setText(mail.content, "UTF-8");
					Transport.send(msg);
					logger.info("mail sent to " + mail.addressee);
				} catch (Exception e) {
					// Failures are logged on the worker thread and never reach the caller of send.
					logger.error("mail to " + mail.addressee + " failed", e);
				}
			}
		});
	}

	public static synchronized void shutdown() {
		if (sender == null)
			return;
		sender.shutdown();
		try {
			// Queued mails get up to 30 seconds to finish before shutdown returns.
			sender.awaitTermination(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
