/*
 * Represents a table row as a map of column values. Table and column names are lowercased, so
 * lookups ignore case, and insertion order is kept for the SQL built from the map.
 */
package tool.dao;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

public class BizObject {
	String table;
	Map values = new LinkedHashMap();

	public BizObject(String table) {
		this.table = table.toLowerCase();
	}

	public void set(String name, Object value) {
		values.put(name.toLowerCase(), value);
	}

	public Object get(String name) {
		return values.get(name.toLowerCase());
	}

	public String getString(String name) {
		Object v = get(name);
		return v == null ? null : v.toString();
	}

	public void refresh() throws SQLException {
		BizObject key = new BizObject(table);
		key.set("id", get("id"));
		// Throws IndexOutOfBoundsException when no row has this id; otherwise the values are
		// replaced with every column of the stored row.
		values = ((BizObject) new QueryFactory(key).query().get(0)).values;
	}

	public String toString() {
		return table + values;
	}
}
