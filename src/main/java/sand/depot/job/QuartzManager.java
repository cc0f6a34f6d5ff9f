/*
 * Schedules this server's task rows as Quartz jobs, and later clears or stops that scheduler.
 * addAllLocalsJob must run first, because it alone sets the scheduler that removeAllJob and
 * shutdown use.
 */
package sand.depot.job;

import org.apache.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

import sand.actionhandler.system.ActionHandler;

import tool.dao.BizObject;
import tool.dao.QueryFactory;

public class QuartzManager {
	static Logger logger = Logger.getLogger(QuartzManager.class);
	private static Scheduler scheduler;

	public static void addAllLocalsJob() {
		BizObject local = new BizObject("task");
		local.set("servername", ActionHandler.SERVERNAME);
		try {
			scheduler = StdSchedulerFactory.getDefaultScheduler();
			// Only rows whose servername equals ActionHandler.SERVERNAME are loaded, so each
			// server runs its own tasks.
			for (Object o : new QueryFactory(local).query()) {
				BizObject task = (BizObject) o;
				String id = task.getString("id");
				if (BaseJob.NO_ACTIVE.equals(task.getString("status")))
					continue;
				// A bad row, such as an unknown class name or an invalid cron, is logged and
				// skipped while the remaining rows are still scheduled.
				try {
					TriggerBuilder trigger = TriggerBuilder.newTrigger().withIdentity(id);
					// A row with status NOW gets no cron, so its trigger fires once at start;
					// other rows fire on their cron expression.
					if (!BaseJob.NOW.equals(task.getString("status")))
						trigger.withSchedule(CronScheduleBuilder.cronSchedule(task.getString("cron")));
					// The job and its trigger share the task id as identity, and the job receives
					// that id as "jobid".
					scheduler.scheduleJob(JobBuilder.newJob((Class) Class.forName(task.getString("classname")))
							.withIdentity(id).usingJobData("jobid", id).build(), trigger.startNow().build());
					logger.info("scheduled task " + task);
				} catch (Exception e) {
					logger.error("task " + task + " not scheduled", e);
				}
			}
			scheduler.start();
		} catch (Exception e) {
			logger.error("quartz start failed", e);
		}
	}

	public static void removeAllJob() {
		try {
			scheduler.clear();
		} catch (SchedulerException e) {
			e.printStackTrace();
		}
	}

	public static void shutdown() {
		try {
			// Passing true waits for running jobs to finish before returning.
			scheduler.shutdown(true);
		} catch (SchedulerException e) {
			e.printStackTrace();
		}
	}
}
