/*
 * Drives the servlet with mock requests and the Echo handler. The tests check that reqType selects
 * the handler and method, that a multipart body reaches the handler along with its upload, and
 * that a handler failure forwards to the message page.
 */
package sand.depot.servlet.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

import sand.actionhandler.test.Echo;

public class GeneralHandleSvtTest {
	GeneralHandleSvt servlet = new GeneralHandleSvt();
	MockHttpServletResponse res = new MockHttpServletResponse();

	MockHttpServletRequest request(String method, String reqType) throws Exception {
		// The servlet is initialised again for every request, with an empty config.
		servlet.init(new MockServletConfig());
		MockHttpServletRequest req = new MockHttpServletRequest(method, "/GeneralHandleSvt");
		req.setParameter("reqType", reqType);
		return req;
	}

	@Test
	public void getCallsTheHandlerMethod() throws Exception {
		MockHttpServletRequest req = request("GET", "test.Echo.hello");
		req.setParameter("name", "dog");
		servlet.service(req, res);
		// Expects reqType test.Echo.hello to call Echo.hello, with submit type STRING and post
		// type "get" for a plain GET.
		assertEquals("dog get STRING", res.getContentAsString());
	}

	@Test
	public void multipartFormReachesTheHandler() throws Exception {
		MockHttpServletRequest req = request("POST", null);
		req.setContentType("multipart/form-data; charset=UTF-8; boundary=XX");
		// Here reqType travels in the multipart body instead of the query string, and the post
		// type is reported as BINARY.
		req.setContent(("--XX\r\nContent-Disposition: form-data; name=\"reqType\"\r\n\r\ntest.Echo.upload\r\n"
				+ "--XX\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\ncat\r\n"
				+ "--XX\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n\r\nfile body\r\n"
				+ "--XX--\r\n").getBytes("UTF-8"));
		servlet.service(req, res);
		assertEquals("cat BINARY file body", res.getContentAsString());
		// The uploaded temporary file is expected to be gone once the request ends.
		assertFalse(Echo.file.exists());
	}

	@Test
	public void failureGoesToMsgPageAndNoDotCallsNothing() throws Exception {
		servlet.service(request("GET", "test.Echo.fail"), res);
		assertEquals("/template/basic/msg.jsp?tipInfo=boom", res.getForwardedUrl());
		// A fresh response keeps the earlier forward URL from carrying over into the next check.
		res = new MockHttpServletResponse();
		// A reqType with no dot names no method, so nothing is forwarded or written.
		servlet.service(request("GET", "Echo"), res);
		assertNull(res.getForwardedUrl());
		assertEquals("", res.getContentAsString());
	}
}
