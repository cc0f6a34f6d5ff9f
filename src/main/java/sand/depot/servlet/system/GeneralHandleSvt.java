/*
 * Front servlet that turns every request into a reflective call on an ActionHandler subclass. The
 * reqType parameter, read from the query string or else from a multipart body, has the form
 * "Class.method" or up to "a.b.Class.method"; the class is looked up under sand.actionhandler,
 * built with the request and response, given the request details and told to run the method.
 * Uploads up to 20 MB are written to the container temp directory and deleted once handling ends.
 * Errors are logged and, when a handler exists, sent to a message page.
 */
package sand.depot.servlet.system;

import com.oreilly.servlet.MultipartRequest;
import com.oreilly.servlet.multipart.DefaultFileRenamePolicy;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.WebApplicationContext;

import sand.actionhandler.system.ActionHandler;

import tool.dao.JDO;

public class GeneralHandleSvt extends HttpServlet {
    static Logger logger = Logger.getLogger(GeneralHandleSvt.class);

    public void destroy() {

    }

    @Override
    public final void init(ServletConfig config) throws ServletException {
        super.init(config);
        logger.info("initial GeneralHandleSvt .....");
        ActionHandler._context = config.getServletContext();
        ActionHandler._config = config;
    }

    /**
     * Returns the Spring root context, or null when no Spring context is registered in the servlet
     * context.
     */
    private ApplicationContext getApplicationContext(ServletContext servletContext) {
        return (ApplicationContext) servletContext
                .getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);

    }

    /**
     * GET and POST both go to the three-argument doPost; submitType tells the handler which one
     * was used.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        doPost(req, res, "get");
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException,
            IOException {
        doPost(req, res, "post");
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res,
                       String submitType) throws ServletException,
            IOException {
        ActionHandler targetObj = null;
        MultipartRequest uploaded = null;
        try {
            // Must come before any parameter is read, or the container may already have decoded
            // them with its default charset.
            req.setCharacterEncoding("UTF-8");

            long millinow = Calendar.getInstance().getTimeInMillis();
            String reqType = req.getParameter("reqType");

            String postType = "STRING";
            MultipartRequest multiReq = null;
            // The body is parsed as multipart only when reqType is not in the query string; the
            // limit 20 * 1024 * 1024 is 20,971,520 bytes, and the rename policy keeps files with
            // the same name from overwriting each other.
            if (reqType == null && req.getContentType() != null && req.getContentType().indexOf("multipart") >= 0) {
                multiReq = uploaded = new MultipartRequest(req, getServletContext().getAttribute(ServletContext.TEMPDIR).toString(), 20 * 1024 * 1024,
                        "UTF-8", new DefaultFileRenamePolicy());
                reqType = multiReq.getParameter("reqType");
                if (reqType != null) {
                    postType = "BINARY";

                } else {
                    // A multipart body without reqType is not passed to the handler, but uploaded
                    // still points at it so its files are deleted in finally.
                    multiReq = null;
                }
            }

            String className = "";
            String methodName = "";
            // StringTokenizer skips empty tokens, so "system.Foo.list" gives className
            // "system.Foo" and method "list"; 2 to 4 tokens are accepted, and any other count
            // leaves className empty, so Class.forName fails and control goes to the catch.
            if (reqType != null && reqType.indexOf(".") >= 0) {
                StringTokenizer token = new StringTokenizer(reqType, ".");
                if (token.countTokens() == 2) {
                    className = token.nextToken();
                    methodName = token.nextToken();
                } else if (token.countTokens() == 3) {
                    className = token.nextToken() + "." + token.nextToken();
                    methodName = token.nextToken();
                } else if (token.countTokens() == 4) {
                    className = token.nextToken() + "." + token.nextToken()
                            + "." + token.nextToken();
                    methodName = token.nextToken();
                }
                Class[] reqClass = {HttpServletRequest.class,
                        HttpServletResponse.class};
                // The target must be under sand.actionhandler, have a public (HttpServletRequest,
                // HttpServletResponse) constructor, since getConstructor finds only public ones,
                // and extend ActionHandler, or the cast throws.
                Class targetClass = Class
                        .forName("sand.actionhandler." + className);
                Constructor cst = targetClass.getConstructor(reqClass);
                cst.setAccessible(true);
                Object[] initials = {req, res};
                targetObj = (ActionHandler) cst.newInstance(initials);
                // These values are set before run so the handler can see them while the method
                // runs.
                targetObj.setPostType(postType);
                targetObj.setMillinow(millinow);
                targetObj.setSubmitType(submitType);
                if (multiReq != null)
                    targetObj.setMultipartRequest(multiReq);
                targetObj.run(methodName);
            } else {
                System.out.println("error uri is " + req.getRequestURI());
                System.out.println("parameter map is " + req.getParameterMap());
                logger.error("parameter map is " + req.getParameterMap());
                logger.error("error uri "+req.getRequestURI());
            }
            long endmillinow = Calendar.getInstance().getTimeInMillis();
            if (targetObj != null)
                logger.info("invoke " + targetObj.getCurMethod() + " end use " + (endmillinow - millinow));
            else
                logger.info("invoke end use " + (endmillinow - millinow));
        } catch (Exception e) {
            e.printStackTrace();
            // Catches reflection failures as well as errors thrown by the handler.
            if (ActionHandler.currentUser() != null)
                logger.error(ActionHandler.currentUser().getEmployee());
            logger.error("error", e);
            logger.error("$ERROR$: when locating target object and method: "
                    + e);
            System.out.println("$ERROR$: when locating target object and method: "
                    + e);
            logger.error(JDO.getStackTrace(e));
            // The exception message is appended to the URL as is; when the failure came before the
            // handler was built, targetObj is null and no page is sent.
            String nextUrl = "/template/basic/msg.jsp?tipInfo="
                    + e.getMessage();
            if (targetObj != null)
                targetObj.dispatch(nextUrl);
        } finally {
            // Temp files are deleted after the handler returns, so a handler must copy or move any
            // upload it keeps during run.
            if (uploaded != null)
                for (Enumeration names = uploaded.getFileNames(); names.hasMoreElements();) {
                    File file = uploaded.getFile((String) names.nextElement());
                    if (file != null)
                        file.delete();
                }
        }
    }
}
