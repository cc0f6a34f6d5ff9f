/*
 * Wraps the employee record that identifies a logged-in or system user.
 */
package sand.basic;

import tool.dao.BizObject;

public class User {
	private BizObject employee;

	public User(BizObject employee) {
		this.employee = employee;
	}

	public BizObject getEmployee() {
		return employee;
	}
}
