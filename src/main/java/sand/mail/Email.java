/*
 * Holds one outgoing mail; MailServer reads these package-private fields directly when it sends.
 */
package sand.mail;

public class Email {
	String addressee;
	String subject;
	String content;

	public void setAddressee(String addressee) {
		this.addressee = addressee;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
