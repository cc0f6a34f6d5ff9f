/*
 * Holds the process-wide connection pools and an optional MongoDB client, plus a counter of
 * connections handed out by getConnection and not yet returned through forceReleaseConnection.
 * init must run before getInstance returns anything, and release closes everything.
 */
package tool.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.tomcat.jdbc.pool.DataSource;

import com.mongodb.MongoClient;

public class DBPool {
	private static DBPool instance;
	/**
	 * For example, two getConnection calls followed by one forceReleaseConnection leave 1.
	 */
	private static AtomicInteger opensession = new AtomicInteger();
	private static MongoClient mongo;
	DataSource ds;
	DataSource ds2;

	public static void init(DataSource ds, DataSource ds2) {
		instance = new DBPool();
		instance.ds = ds;
		instance.ds2 = ds2;
	}

	public static DBPool getInstance() {
		return instance;
	}

	public Connection getConnection() throws SQLException {
		Connection con = ds.getConnection();
		opensession.incrementAndGet();
		return con;
	}

	public void forceReleaseConnection(Connection con) throws SQLException {
		con.close();
		opensession.decrementAndGet();
	}

	public int getNumActive() {
		return ds.getNumActive();
	}

	public static int getOpensession() {
		return opensession.get();
	}

	public static void release() {
		instance.ds.close();
		// ds2 and mongo are optional, so each is closed only when it has been set.
		if (instance.ds2 != null)
			instance.ds2.close();
		if (mongo != null)
			mongo.close();
	}

	public static void initMongoDB(String host) {
		mongo = new MongoClient(host);
	}
}
