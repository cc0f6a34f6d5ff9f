/*
 * Checks that startup records one boot row for server "dog" in ERPLOG, and that shutdown closes
 * the pool, which leaves getPool null.
 */
package sand.depot.servlet.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.Test;

import sand.depot.TestDepot;
import tool.dao.BizObject;
import tool.dao.QueryFactory;

public class ContextListenerTest {
	@Test
	public void startLogsTheBootAndStopClosesThePool() throws Exception {
		DataSource ds = TestDepot.start("");
		// The uppercase name works because BizObject lowercases it.
		BizObject boot = new BizObject("ERPLOG");
		boot.set("usemethod", "boot");
		boot.set("servername", "dog");
		assertEquals(1, new QueryFactory(boot).query().size());
		new ContextListener().contextDestroyed(null);
		assertNull(ds.getPool());
	}
}
