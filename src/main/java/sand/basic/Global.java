/*
 * Builds the system user from an in-memory employee record; SYSTEM_USER stays null until reg runs.
 */
package sand.basic;

import tool.dao.BizObject;

public class Global {
	public static User SYSTEM_USER;

	public static void reg() {
		BizObject admin = new BizObject("employee");
		admin.set("userid", "admin");
		admin.set("username", "系统管理员");
		SYSTEM_USER = new User(admin);
	}
}
