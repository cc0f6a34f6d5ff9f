/*
 * Maps each table name to the schema that holds it, as read from JDBC metadata, so that SQL can
 * qualify table names. Tables that are not found fall back to the main schema, which is "basic"
 * unless setMAIN_SCHEMA changes it.
 */
package tool.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SingletonStructure {
	private static SingletonStructure instance = new SingletonStructure();
	private static String MAIN_SCHEMA = "basic";
	private static Map tableSchemas = new HashMap();
	public boolean initialed = false;

	public static SingletonStructure getInstance() {
		return instance;
	}

	public static void setMAIN_SCHEMA(String schema) {
		MAIN_SCHEMA = schema;
	}

	public static void initialSchemaData(List schemas) throws SQLException {
		Connection con = DBPool.getInstance().getConnection();
		try {
			for (Object schema : schemas) {
				try (ResultSet rs = con.getMetaData().getTables(null, (String) schema, "%", new String[] { "TABLE" })) {
					while (rs.next())
						tableSchemas.put(rs.getString("TABLE_NAME").toLowerCase(), schema);
				}
			}
		} finally {
			DBPool.getInstance().forceReleaseConnection(con);
		}
	}

	static String tableName(String table) {
		Object schema = tableSchemas.get(table);
		// For example, "erplog" found in schema "basic" gives "basic.erplog".
		return (schema == null ? MAIN_SCHEMA : schema) + "." + table;
	}
}
