/*
 * Sets up and tears down the web application's shared services. At startup, init reads optional
 * JNDI entries under java:comp/env, falls back to built-in defaults, then configures the cache,
 * server name, OS type, database pool and schema metadata in that order. contextInitialized runs
 * init, registers the Quartz jobs and stores a "boot" row in erplog with the startup time in
 * milliseconds. contextDestroyed stops the scheduler, the pool, mail, cache and logging in turn.
 */
package sand.depot.servlet.system;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.tomcat.jdbc.pool.DataSource;

import sand.actionhandler.system.ActionHandler;
import sand.basic.Global;
import sand.depot.job.QuartzManager;
import sand.mail.MailServer;

import tool.cache.SandCacheFlue;
import tool.dao.BizObject;
import tool.dao.DBPool;
import tool.dao.JDO;
import tool.dao.SingletonStructure;

public class ContextListener implements ServletContextListener {
    private Timer timer = null;
    char[] codes = new char[] {18,34,152};
    static Logger logger = Logger.getLogger(ContextListener.class);
    DataSource ds = null ;
    DataSource ds2 = null ;

    //方法是在容器启动时执行

    public void init (ServletContextEvent event){
        Context initContext = null ;

        try {
            // Changes the default time zone for the whole JVM, so every Date and Calendar in the
            // application uses it.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
            DocumentBuilderFactory.newInstance();
            String servername = "dog";
            String cachemode = "MEM";
            String memip = "172.16.250.2:11211";
            String schema = "";
            String sschemas[] = null;

            Context envContext = null ;

            try {
                initContext = new InitialContext();
                envContext = (Context)initContext.lookup("java:comp/env");

                ds = (DataSource) envContext.lookup("jdbc/depot");
            } catch (NamingException e) {
                e.printStackTrace();
            }

            // The second data source is optional: a missing entry is ignored silently and ds2
            // stays null.
            try {
                ds2 = (DataSource) envContext.lookup("jdbc/depot2");
            } catch (NamingException e) {
            }

            try {
                servername = (String)envContext.lookup("servername");
            } catch (NamingException e) {
                e.printStackTrace();
            }
            try {
                cachemode = (String)envContext.lookup("cachemode");
            } catch (NamingException e) {
                e.printStackTrace();
            }
            // memip is also optional and fails silently, keeping the default.
            try {
                memip = (String)envContext.lookup("memip");
            } catch (NamingException e) {
            }
            try {
                schema = (String)envContext.lookup("schema");
            } catch (NamingException e) {
                e.printStackTrace();
            }
            logger.info("schema "+schema);
            // A missing or empty schema entry means ["basic"]; otherwise it is split on commas,
            // e.g. "basic,erp" gives two schemas, and the last one, "erp", becomes the main
            // schema.
            if (schema == null || schema.equals(""))
                sschemas = new String[]{"basic"};
            else
                sschemas = schema.split(",");

            logger.info("sschema "+sschemas.length);
            // Cache settings are written before SandCacheFlue.init below, and only when non-empty,
            // so the defaults survive empty entries.
            if (cachemode != null && !cachemode.equals(""))
                SandCacheFlue.CACHE_PROVIDER = cachemode;
            if (memip != null && !memip.equals(""))
                SandCacheFlue.mem_ip = memip;

            System.out.println("server " + servername);
            System.out.println("cachemode " + cachemode);
            logger.info("server name is " + servername);

            // A lookup failure keeps "dog"; "default" is used only when the entry exists but is
            // null.
            if (servername != null) {
                ActionHandler.SERVERNAME = servername;
            } else {
                ActionHandler.SERVERNAME = "default";
            }
            Global.reg();
            SandCacheFlue.init();
            System.out.println("os name is "+System.getProperty("os.name")) ;
            // indexOf(...)==0 means the lower-cased name starts with "windows", e.g. "Windows 10";
            // every other OS, macOS included, is treated as "linux".
            if (System.getProperty("os.name").toLowerCase().indexOf("windows")==0) {
                ActionHandler.OS_TYPE = "windows";
            } else {
                ActionHandler.OS_TYPE = "linux";
            }

            // The pool gets both data sources before schema data is loaded.
            DBPool.init(ds, ds2);

            List schemas = new ArrayList();
            for (String s:sschemas) {
                logger.info("load schema:"+s);
                schemas.add(s);
            }
            SingletonStructure.initialSchemaData(schemas);

            logger.info("main schema is "+sschemas[sschemas.length-1]);
            SingletonStructure.setMAIN_SCHEMA(sschemas[sschemas.length-1]);
            // The initialed flag is set only when schema loading got this far; an SQLException
            // earlier leaves it unset, yet startup still carries on.
            SingletonStructure.getInstance().initialed = true;

            // MongoDB is set up only for this one server name.
            if (ActionHandler.SERVERNAME.equals("1card250"))
                DBPool.initMongoDB("192.168.1.250");
        } catch (SQLException e) {
            logger.info("",e);
            e.printStackTrace();
        }
        System.out.println("Initialization finished "+new Date()) ;
        logger.info("Initialization finished "+new Date()) ;

    }

    /**
     * millinow marks the start, so USETIME is the milliseconds spent in init plus job
     * registration, e.g. 4200 for a start of 4.2 s.
     */
    public void contextInitialized (ServletContextEvent event){

        long millinow = Calendar.getInstance().getTimeInMillis();
        init (event);
        // Jobs are registered only after init has set up the pool and schema data that
        // BaseJob.execute relies on.
        QuartzManager.addAllLocalsJob();
        try {
            BizObject erplog = new BizObject("erplog");
            erplog.set("USERTIME", new Timestamp(System.currentTimeMillis()));
            erplog.set("moduleid", "system");
            erplog.set("servername", ActionHandler.SERVERNAME);
            erplog.set("USEMETHOD", "boot");
            erplog.set("MESSAGE","系统启动");
            erplog.set("USETYPE", 0);
            erplog.set("USEPACKAGE","ContextListener");
            erplog.set("USECLASS","tomcat");
            erplog.set("username","系统管理员");
            erplog.set("userid","admin");
            long usetime = Calendar.getInstance().getTimeInMillis()-millinow;
            erplog.set("USETIME", usetime);

            // The boot record uses its own JDO, closed at once; an insert failure is only printed
            // and does not stop startup.
            JDO jdo = new JDO(erplog) ;
            jdo.add(erplog);
            jdo.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Jobs are removed and the scheduler is stopped before the pool is released, and log4j is shut
     * down last so the earlier steps can still log.
     */
    public void contextDestroyed (ServletContextEvent event){
        QuartzManager.removeAllJob();
        System.out.println("begin destroy..." );
        QuartzManager.shutdown();
        System.out.println("quartz 任务调度定时器销毁" );
        DBPool.release();
        System.out.println("连接池 销毁");

        MailServer.shutdown();
        System.out.println("邮件发送 server 销毁" );

        System.out.println("考勤后台 server 销毁" );

        SandCacheFlue.shutdown();
        System.out.println("cache 销毁" );

        Logger.shutdown();
        Category.shutdown();
        System.out.println("Logger 销毁" );

        // Holds container shutdown for one more second after all services are released.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }
}
