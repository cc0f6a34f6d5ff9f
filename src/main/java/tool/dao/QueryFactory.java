/*
 * Finds the rows of the object's table that match every set value, using equality tests joined by
 * "and"; for example servername=dog gives "select * from basic.task where servername=?". An object
 * with no values selects the whole table.
 */
package tool.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class QueryFactory {
	BizObject obj;

	public QueryFactory(BizObject obj) {
		this.obj = obj;
	}

	public List query() throws SQLException {
		String sql = "select * from " + SingletonStructure.tableName(obj.table);
		String sep = " where ";
		for (Object name : obj.values.keySet()) {
			sql += sep + name + "=?";
			sep = " and ";
		}
		// Uses its own pooled connection rather than any open JDO, and returns it in finally even
		// when the query fails.
		Connection con = DBPool.getInstance().getConnection();
		try (PreparedStatement ps = JDO.prepare(con, sql, obj.values.values()); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			List list = new ArrayList();
			while (rs.next()) {
				BizObject row = new BizObject(obj.table);
				for (int i = 1; i <= md.getColumnCount(); i++)
					row.set(md.getColumnName(i), rs.getObject(i));
				list.add(row);
			}
			return list;
		} finally {
			DBPool.getInstance().forceReleaseConnection(con);
		}
	}
}
