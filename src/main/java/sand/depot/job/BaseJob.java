/*
 * Base class for Quartz jobs whose settings live in a "task" row: execute looks up that row by the
 * "jobid" entry of the merged job data, binds a JDO session and the task to thread locals, and
 * skips work when the status is "0". Otherwise it calls the subclass's run(), writes a "tasklog"
 * row with state 1 or 0 and the result text, and e-mails the stack trace on failure if an
 * addressee is set. Tasks with status "5" or "6" are set back to "0" after one run. The static
 * helpers (currentTask, currentSession, updatePercent) read the thread locals, so they only see
 * job data while execute is running on that thread.
 */
package sand.depot.job;

import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import sand.actionhandler.system.ActionHandler;
import sand.mail.Email;
import sand.mail.MailServer;

import tool.dao.BizObject;
import tool.dao.DBPool;
import tool.dao.JDO;
import tool.dao.QueryFactory;

public abstract class BaseJob implements Job {
	private final static int FAIL = 0;
	private final static int STOP = 0;
	private final static int SUCCESS = 1;

	final static String NO_ACTIVE = "0";
	private final static String ACTIVE = "1";
	private final static String ONLYONE = "5";
	final static String NOW = "6";

	public final static String OK = "OK";

	String _jobId;
	JDO _jdo;
	private static Logger logger = Logger.getLogger(BaseJob.class);
	BizObject _task = new BizObject("task");
	BizObject _tasklog = new BizObject("tasklog");

	/**
	 * Per-thread slots let code inside run() reach the job's session and task without passing
	 * them; execute fills session and task and clears both in finally, while user is only read in
	 * this class.
	 */
	public static ThreadLocal user = new ThreadLocal();
	public static ThreadLocal session = new ThreadLocal();
	public static ThreadLocal task = new ThreadLocal();

	public static BizObject currentTask() {
		return (BizObject) task.get();
	}

	public static void log(String s) {
		logger.info(s);
	}

	public static void log(String s, Exception e) {
		logger.error(s, e);
	}

	/**
	 * Prefers a user bound to this thread and otherwise falls back to the web layer's current
	 * user's employee record.
	 */
	public static BizObject currentUser() {
		System.out.println(user);
		System.out.println(user.get());
		BizObject s = (BizObject) user.get();
		if (s != null)
			return s;
		return ActionHandler.currentUser().getEmployee();
	}

	/**
	 * Inside a job this returns the job's own JDO; outside one it falls back to the request
	 * session from ActionHandler.
	 */
	public static JDO currentSession() {
		JDO s = (JDO) session.get();
		if (s == null) {
			s = ActionHandler.currentSession();
		}
		return s;
	}

	/**
	 * Returns every row of the TASK table, or null after printing the SQLException.
	 */
	public List SearchJob() {

		BizObject obj = new BizObject("TASK");
		QueryFactory objQF = new QueryFactory(obj);
		try {
			return objQF.query();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	public abstract String run() throws Exception;

	JobDataMap _param;

	/**
	 * _param is null until execute has run, so calling this earlier throws NullPointerException.
	 */
	public Object getParam(String key) {
		return _param.get(key);
	}

	/**
	 * Refreshes first so that only the new percent is changed on the current row; must be called
	 * on the thread running execute, since currentTask is null elsewhere.
	 */
	public static void updatePercent(int i) {
		BizObject b = currentTask();
		try {
			b.refresh();
			b.set("percent", i);
			currentSession().update(b);
		} catch (SQLException e) {
			logger.error(e);
			e.printStackTrace();
		}

	}

	public void execute(JobExecutionContext context) throws JobExecutionException {
		// "jobid" must hold the id of the task row; it also becomes taskid in the log row.
		_param = context.getMergedJobDataMap();
		_jobId = _param.getString("jobid");
		try {
			// Binding the JDO to the thread makes run() and updatePercent share this one
			// connection.
			_jdo = new JDO(this);
			session.set(_jdo);
			_task.set("id", _jobId);
			_task.refresh();
			task.set(_task);
			String status = _task.getString("status");
			// An inactive task returns before run() and writes no log row, but finally still
			// releases the connection.
			if (NO_ACTIVE.equals(status))
				return;
			int state = SUCCESS;
			String result;
			try {
				result = run();
				log("task " + _jobId + " : " + result);
			} catch (Exception e) {
				state = FAIL;
				result = e.getMessage();
				log("task " + _jobId + " failed", e);
				if (_task.getString("addressee") != null) {
					Email mail = new Email();
					mail.setAddressee(_task.getString("addressee"));
					mail.setSubject("task " + _jobId + " " + _task.getString("classname") + " failed");
					mail.setContent(JDO.getStackTrace(e));
					MailServer.send(mail);
				}
			}
			_tasklog.set("taskid", _jobId);
			_tasklog.set("status", state);
			_tasklog.set("result", result);
			_jdo.add(_tasklog);
			// One-shot statuses: a new task object carrying only id and status "0" is updated, so
			// the job will be skipped on later triggers.
			if (ONLYONE.equals(status) || NOW.equals(status)) {
				BizObject done = new BizObject("task");
				done.set("id", _jobId);
				done.set("status", NO_ACTIVE);
				_jdo.update(done);
			}
		} catch (SQLException e) {
			log("task " + _jobId, e);
		} finally {
			closeSession();
			task.set(null);
		}
	}

	/**
	 * Releases the job's own JDO first, then any other JDO still bound to this thread; since the
	 * first block clears the slot, the second acts only when _jdo was null and some other code
	 * bound a session.
	 */
	public void closeSession() {
		try {
			if (_jdo != null) {
				DBPool.getInstance().forceReleaseConnection(_jdo.getCon());
				session.set(null);
				_jdo = null;
				logger.info(" close jdo " + this + " " + DBPool.getInstance().getNumActive() + ","
						+ DBPool.getOpensession());
			}

			JDO jdo = (JDO) session.get();
			if (jdo != null) {
				DBPool.getInstance().forceReleaseConnection(jdo.getCon());
				session.set(null);
				logger.info(" close session " + this + " " + DBPool.getInstance().getNumActive() + ","
						+ DBPool.getOpensession());
			}
		} catch (Exception e) {
			logger.error(e);
			logger.error("ERROR occured when close connection");
			System.out.println("ERROR occured when close connection");
			e.printStackTrace();
		}

	}
}
