/*
 * Runs one named public no-argument method of a handler subclass by reflection, with the request
 * and a lazily opened database session bound to the calling thread while it runs. run stores the
 * request in a thread-local that currentUser reads, and currentSession opens at most one JDO per
 * thread, which run's finally closes before clearing both thread-locals. Subclasses read request,
 * response and upload data from the protected fields, which callers fill through the setters
 * before calling run.
 */
package sand.actionhandler.system;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import com.oreilly.servlet.MultipartRequest;

import sand.basic.Global;
import sand.basic.User;
import tool.dao.JDO;

public class ActionHandler {
	public static String SERVERNAME;
	public static String OS_TYPE;
	public static ServletContext _context;
	public static ServletConfig _config;
	static Logger logger = Logger.getLogger(ActionHandler.class);
	/**
	 * Holds the request of the handler currently inside run on this thread, and null on any other
	 * thread.
	 */
	private static ThreadLocal requests = new ThreadLocal();
	private static ThreadLocal sessions = new ThreadLocal();

	protected HttpServletRequest _request;
	protected HttpServletResponse _response;
	protected String _postType;
	protected long _millinow;
	protected String _submitType;
	protected MultipartRequest _multiRequest;
	private String curMethod;

	public ActionHandler(HttpServletRequest req, HttpServletResponse res) {
		_request = req;
		_response = res;
	}

	public void setPostType(String postType) {
		_postType = postType;
	}

	public void setMillinow(long millinow) {
		_millinow = millinow;
	}

	public void setSubmitType(String submitType) {
		_submitType = submitType;
	}

	public void setMultipartRequest(MultipartRequest multiRequest) {
		_multiRequest = multiRequest;
	}

	/**
	 * For example "sand.actionhandler.test.Echo.hello"; before run is called the method part reads
	 * "null".
	 */
	public String getCurMethod() {
		return getClass().getName() + "." + curMethod;
	}

	public void run(String methodName) throws Exception {
		curMethod = methodName;
		requests.set(_request);
		try {
			// getMethod finds only public methods with no parameters, inherited ones included; any
			// other name throws NoSuchMethodException out of run.
			getClass().getMethod(methodName).invoke(this);
		} catch (InvocationTargetException e) {
			// An exception thrown by the handler arrives wrapped, so its cause is rethrown and
			// callers see the handler's own exception; a cause that is an Error keeps the wrapper.
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		} finally {
			// Runs on success and failure alike, so a session opened during the call is closed and
			// neither thread-local carries over into the next use of this thread.
			JDO jdo = (JDO) sessions.get();
			sessions.set(null);
			requests.set(null);
			if (jdo != null)
				jdo.close();
		}
	}

	public void dispatch(String url) {
		try {
			_request.getRequestDispatcher(url).forward(_request, _response);
		} catch (Exception e) {
			// A failed forward is only logged, and the caller gets no exception.
			logger.error("dispatch to " + url, e);
		}
	}

	public static User currentUser() {
		HttpServletRequest req = (HttpServletRequest) requests.get();
		// With no bound request, the caller is treated as the system user that Global.reg sets up.
		if (req == null)
			return Global.SYSTEM_USER;
		HttpSession session = req.getSession(false);
		// getSession(false) never creates a session, so a visitor without one gets null.
		return session == null ? null : (User) session.getAttribute("user");
	}

	public static JDO currentSession() {
		JDO jdo = (JDO) sessions.get();
		// One JDO per thread, reused by every later call until run's finally closes it.
		if (jdo == null) {
			try {
				jdo = new JDO(null);
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
			sessions.set(jdo);
		}
		return jdo;
	}
}
