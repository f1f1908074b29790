/*
 * Collects recipients, sender, subject and body through setters, then sends one message over SMTP.
 * The object is its own Authenticator, so the session logs in with the user and password read at
 * construction. send and htmlsend differ only in the content type they pass to sendAs. sendAs
 * parses the recipient entries, fills a MimeMessage and hands it to Transport.send. Host and port
 * are read from system properties on every send. A send before setTo returns false.
 */
package trak.spotem.location.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one e-mail through SMTP with JavaMail. The server comes from the Java system properties
 * "spotem.smtp.host" (default "localhost") and "spotem.smtp.port" (default "25"), and the account
 * it logs in with from "spotem.smtp.user" and "spotem.smtp.password" (default "").
 */
public class Mail extends Authenticator {
	private static final String TAG = "Mail";
	private String _user;
	private String _pass;
	private String[] _to;
	private String _from;
	private String _subject;
	private String _body;

	public Mail() {
		// User and password are read once here; changing those properties later affects host and
		// port but not the login.
		_user = System.getProperty("spotem.smtp.user", "");
		_pass = System.getProperty("spotem.smtp.password", "");
		_from = "";
		_subject = "";
		_body = "";
	}

	/**
	 * Sends the body as plain text.
	 */
	public boolean send() throws Exception {
		return sendAs("text/plain; charset=UTF-8");
	}

	/**
	 * Sends the body as HTML.
	 */
	public boolean htmlsend() throws Exception {
		return sendAs("text/html; charset=UTF-8");
	}

	/**
	 * Returns true once the SMTP server accepted the message. It returns false, sending nothing,
	 * when there is no recipient or no sender, and false when the server refuses the message or
	 * cannot be reached. An entry of setTo may hold several addresses separated by commas.
	 * A malformed address throws.
	 */
	private boolean sendAs(String contentType) throws Exception {
		if (_to == null || _to.length == 0 || _from.equals("")) {
			return false;
		}
		// A new session is built on each send rather than sharing a default one, so each message
		// uses the properties as they are now.
		Session session = Session.getInstance(getProperties(), this);

		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(_from));
		ArrayList<Address> addresses = new ArrayList<Address>();
		for (int i = 0; i < _to.length; i++) {
			// parse splits a comma-separated entry; for example "a@x, b@y" adds two addresses, and
			// a blank entry adds none.
			InternetAddress[] parsed = InternetAddress.parse(_to[i]);
			for (int k = 0; k < parsed.length; k++) {
				addresses.add(parsed[k]);
			}
		}
		// Reached when every entry parsed to no address at all.
		if (addresses.size() == 0) {
			return false;
		}
		msg.setRecipients(Message.RecipientType.TO, addresses.toArray(new Address[addresses.size()]));
		// The subject is encoded as UTF-8 so non-ASCII text survives in the header.
		msg.setSubject(_subject, "UTF-8");
		msg.setSentDate(new Date());
		msg.setContent(_body, contentType);

		try {
			// Because mail.smtp.auth is true, Transport.send authenticates with
			// getPasswordAuthentication before sending, then closes the connection.
			Transport.send(msg);
		} catch (MessagingException e) {
			Log.e(TAG, "Error@sendAs- MessagingException= " + e.toString());
			return false;
		}
		return true;
	}

	private Properties getProperties() {
		Properties props = new Properties();
		props.put("mail.smtp.host", System.getProperty("spotem.smtp.host", "localhost"));
		props.put("mail.smtp.port", System.getProperty("spotem.smtp.port", "25"));
		props.put("mail.smtp.auth", "true");
		return props;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(_user, _pass);
	}

	public void setTo(String[] toArr) {
		this._to = toArr;
	}

	public void setFrom(String from) {
		this._from = from;
	}

	public void setSubject(String subject) {
		this._subject = subject;
	}

	public void setBody(String body) {
		this._body = body;
	}
}
