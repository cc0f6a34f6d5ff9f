/*
 * Prepares a database-backed context for tests. It builds a PostgreSQL pool on a local test
 * database, loads the schema plus the given rows, binds settings under java:comp/env and runs
 * ContextListener startup. It returns the pool so tests can check that the pool was closed.
 */
package sand.depot;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

import sand.depot.servlet.system.ContextListener;

public class TestDepot {
	public static DataSource start(String rows) throws Exception {
		DataSource ds = new DataSource();
		ds.setDriverClassName("org.postgresql.Driver");
		// stringtype=unspecified lets string parameters bind to columns that are not text.
		ds.setUrl("jdbc:postgresql://127.0.0.1:5432/test?stringtype=unspecified");
		ds.setUsername("postgres");
		Connection con = ds.getConnection();
		// rows is appended to the script verbatim, so it must be empty or complete SQL.
		con.createStatement().execute(new String(Files.readAllBytes(Paths.get("src/main/resources/schema.sql")), "UTF-8") + rows);
		con.close();
		SimpleNamingContextBuilder jndi = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
		jndi.bind("java:comp/env/jdbc/depot", ds);
		jndi.bind("java:comp/env/servername", "dog");
		jndi.bind("java:comp/env/cachemode", "MEM");
		jndi.bind("java:comp/env/memip", "127.0.0.1:11211");
		jndi.bind("java:comp/env/schema", "basic");
		new ContextListener().contextInitialized(null);
		return ds;
	}
}
