/*
 * Holds one pooled connection for inserting and updating BizObject rows, and keeps it open until
 * close returns it to DBPool. Statements qualify the table name through SingletonStructure and
 * bind values in the map's insertion order.
 */
package tool.dao;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JDO {
	Connection con;

	public JDO(Object owner) throws SQLException {
		con = DBPool.getInstance().getConnection();
	}

	public Connection getCon() {
		return con;
	}

	/**
	 * Binds values to placeholders 1, 2, … in iteration order, so the values must come in the same
	 * order as the question marks.
	 */
	static PreparedStatement prepare(Connection con, String sql, Collection values) throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql);
		int i = 1;
		for (Object v : values)
			ps.setObject(i++, v);
		return ps;
	}

	public void add(BizObject obj) throws SQLException {
		String names = "", marks = "";
		for (Object name : obj.values.keySet()) {
			names += "," + name;
			marks += ",?";
		}
		// An object with no values makes substring(1) throw; otherwise, for example,
		// ",classname,cron" becomes "classname,cron", and "returning id" reads the generated key
		// back into the object.
		try (PreparedStatement ps = prepare(con, "insert into " + SingletonStructure.tableName(obj.table) + " (" + names.substring(1)
				+ ") values (" + marks.substring(1) + ") returning id", obj.values.values()); ResultSet rs = ps.executeQuery()) {
			rs.next();
			obj.set("id", rs.getObject(1));
		}
	}

	public void update(BizObject obj) throws SQLException {
		String sets = "";
		for (Object name : obj.values.keySet())
			sets += "," + name + "=?";
		List values = new ArrayList(obj.values.values());
		values.add(obj.get("id"));
		// Every set column is written, id included; for example id=3 and status=0 give "set
		// id=?,status=? where id=?" bound to 3, 0, 3.
		try (PreparedStatement ps = prepare(con, "update " + SingletonStructure.tableName(obj.table) + " set " + sets.substring(1) + " where id=?",
				values)) {
			ps.executeUpdate();
		}
	}

	public void close() throws SQLException {
		DBPool.getInstance().forceReleaseConnection(con);
	}

	public static String getStackTrace(Exception e) {
		StringWriter w = new StringWriter();
		e.printStackTrace(new PrintWriter(w));
		return w.toString();
	}
}
