/*
 * A test handler whose public methods the servlet calls by name; each method writes out what it
 * received, so tests can check the fields that ActionHandler's setters filled.
 */
package sand.actionhandler.test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sand.actionhandler.system.ActionHandler;

public class Echo extends ActionHandler {
	public static File file;

	public Echo(HttpServletRequest req, HttpServletResponse res) {
		super(req, res);
	}

	public void hello() throws IOException {
		_response.getWriter().print(_request.getParameter("name") + " " + _submitType + " " + _postType);
	}

	public void upload() throws IOException {
		file = _multiRequest.getFile("file");
		// Echoes the form field, the post type and the uploaded file's bytes, decoded with the
		// platform charset.
		_response.getWriter().print(_multiRequest.getParameter("name") + " " + _postType + " "
				+ new String(Files.readAllBytes(file.toPath())));
	}

	public void fail() throws Exception {
		// run rethrows this exception itself, so the message "boom" reaches the caller.
		throw new Exception("boom");
	}
}
