/*
 * Runs real Quartz jobs against seeded task rows and checks the log rows, task updates and failure
 * mail they produce. A local GreenMail SMTP server on port 3025 receives the mail, and tests poll
 * the tasklog table because the jobs run on scheduler threads.
 */
package sand.depot.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import sand.depot.TestDepot;
import sand.depot.servlet.system.ContextListener;
import tool.dao.BizObject;
import tool.dao.QueryFactory;

public class BaseJobTest {
	static GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);

	public static class OkJob extends BaseJob {
		public String run() {
			updatePercent(50);
			return OK;
		}
	}

	public static class FailJob extends BaseJob {
		public String run() throws Exception {
			throw new Exception("disk full");
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		smtp.start();
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", "3025");
		String ok = "'" + OkJob.class.getName() + "', '* * * * * ?', ";
		// Row 1 runs OkJob every second with status 1; row 2 runs FailJob with no cron, status 6
		// and an addressee; row 3 runs OkJob with status 5; row 4 has status 0; row 5 belongs to
		// server "cat" rather than "dog".
		TestDepot.start("insert into basic.task (id, classname, cron, status, servername, addressee) values (1, " + ok
				+ "1, 'dog', null), (2, '" + FailJob.class.getName() + "', null, 6, 'dog', 'ops@depot'), (3, " + ok
				+ "5, 'dog', null), (4, " + ok + "0, 'dog', null), (5, " + ok + "1, 'cat', null)");
	}

	@AfterClass
	public static void stop() {
		new ContextListener().contextDestroyed(null);
		smtp.stop();
	}

	static BizObject task(int id) throws Exception {
		BizObject task = new BizObject("task");
		task.set("id", id);
		task.refresh();
		return task;
	}

	static List logs(int taskid, int tries) throws Exception {
		BizObject log = new BizObject("tasklog");
		log.set("taskid", taskid);
		// Polls every 200 ms, up to tries times, until a log appears, so 50 tries wait at most 10
		// s; with 0 tries it queries once without waiting.
		for (int i = 0; i < tries && new QueryFactory(log).query().isEmpty(); i++)
			Thread.sleep(200);
		return new QueryFactory(log).query();
	}

	@Test
	public void taskRowRunsOnItsCron() throws Exception {
		// Expects a successful run to be logged with status 1 and result OK, the 50 from
		// updatePercent to be saved, and the task status to stay 1.
		BizObject log = (BizObject) logs(1, 50).get(0);
		assertEquals("1", log.getString("status"));
		assertEquals("OK", log.getString("result"));
		assertEquals("50", task(1).getString("percent"));
		assertEquals("1", task(1).getString("status"));
	}

	@Test
	public void failureMailsAndRunOnceStatusesStop() throws Exception {
		BizObject log = (BizObject) logs(2, 50).get(0);
		assertEquals("0", log.getString("status"));
		assertEquals("disk full", log.getString("result"));
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		assertEquals("ops@depot", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
		// After task 3's first log and 2.5 more seconds of its every-second cron, exactly one log
		// must exist; tasks 2 and 3 must end at status 0, and tasks 4 and 5 must never run.
		logs(3, 50);
		Thread.sleep(2500);
		assertEquals(1, logs(3, 0).size());
		assertEquals("0", task(2).getString("status"));
		assertEquals("0", task(3).getString("status"));
		assertTrue(logs(4, 0).isEmpty());
		assertTrue(logs(5, 0).isEmpty());
	}
}
