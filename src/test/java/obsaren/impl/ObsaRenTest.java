/*
 * Tests ObsaRen's start, status and stop calls against a fresh local MockWebServer, and checks the
 * JSON each log line is posted as. stopAll stops ObsaRen after every test, because a second start
 * while it is running returns false. Lines are logged on the node App. Posting is asynchronous, so
 * tests wait up to five seconds for a request and read a null after one second as nothing sent.
 */
package obsaren.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.OffsetDateTime;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mendix.core.Core;
import com.mendix.logging.ILogNode;
import com.mendix.logging.LogLevel;
import com.mendix.logging.LogMessage;
import com.mendix.logging.LogSubscriber;

import okhttp3.Credentials;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

class ObsaRenTest
{
	private final ILogNode app = Core.getLogger("App");
	private MockWebServer server;
	
	@BeforeEach
	void startServer() throws Exception
	{
		server = new MockWebServer();
		server.start();
	}
	
	@AfterEach
	void stopAll() throws Exception
	{
		ObsaRen.stopObsaRen();
		server.shutdown();
	}
	
	private boolean start()
	{
		// Every argument here has at least four characters. shortArgumentsDoNotStart expects any
		// two-character argument to make the start fail.
		return ObsaRen.startObsaRen("myapp", "test", server.url("/logs").toString(), "user", "secret");
	}
	
	private RecordedRequest send(LogLevel level, String text, Throwable cause) throws Exception
	{
		// Queues the reply before logging, so the post has a response waiting when it arrives.
		server.enqueue(new MockResponse());
		app.log(level, text, cause);
		return server.takeRequest(5, TimeUnit.SECONDS);
	}
	
	private static JSONObject json(RecordedRequest request)
	{
		// Reads the whole body in one go, and a recorded body can't be read a second time.
		return new JSONObject(request.getBody().readUtf8());
	}
	
	@Test
	void startRunsOnceAndReportsStatus()
	{
		assertTrue(start());
		assertTrue(ObsaRen.checkObsaRenStatus());
		assertFalse(start());
	}
	
	@Test
	void shortArgumentsDoNotStart()
	{
		String url = server.url("/logs").toString();
		assertFalse(ObsaRen.startObsaRen("my", "test", url, "user", "secret"));
		assertFalse(ObsaRen.startObsaRen("myapp", "te", url, "user", "secret"));
		assertFalse(ObsaRen.startObsaRen("myapp", "test", "ht", "user", "secret"));
		assertFalse(ObsaRen.startObsaRen("myapp", "test", url, "us", "secret"));
		assertFalse(ObsaRen.startObsaRen("myapp", "test", url, "user", "se"));
		assertFalse(ObsaRen.checkObsaRenStatus());
	}
	
	@Test
	void shipsAnInfoLineAsJson() throws Exception
	{
		start();
		RecordedRequest request = send(LogLevel.INFO, "hello", null);
		assertEquals("POST", request.getMethod());
		assertEquals(Credentials.basic("user", "secret"), request.getHeader("Authorization"));
		JSONObject json = json(request);
		// The severity numbers follow syslog: INFO is 6, and below, WARNING is 4 and ERROR is 3.
		assertEquals(6, json.getInt("severity"));
		assertEquals("Info", json.getString("severity_label"));
		assertEquals("myapp", json.getString("program"));
		assertEquals("test", json.getString("logsource"));
		assertEquals("App", json.getString("lognode"));
		assertEquals("hello", json.getString("message"));
		assertEquals("3.0.0", json.getString("obsaren_version"));
		OffsetDateTime.parse(json.getString("timestamp"));
		assertFalse(json.has("stacktrace"));
	}
	
	@Test
	void causeAndLevelShapeTheLine() throws Exception
	{
		start();
		JSONObject error = json(send(LogLevel.ERROR, "it broke", new IllegalStateException("boom")));
		assertEquals(3, error.getInt("severity"));
		assertTrue(error.getString("stacktrace").startsWith("java.lang.IllegalStateException: boom"));
		assertEquals(4, json(send(LogLevel.WARNING, "careful", null)).getInt("severity"));
	}
	
	@Test
	void debugAndOwnLinesAreNotSent() throws Exception
	{
		start();
		app.log(LogLevel.DEBUG, "hidden", null);
		Core.getLogger("ObsaRen").info("own line");
		assertEquals("shown", json(send(LogLevel.INFO, "shown", null)).getString("message"));
		// Nothing may arrive after "shown", which proves the debug line and the ObsaRen-node line
		// were dropped.
		assertNull(server.takeRequest(1, TimeUnit.SECONDS));
	}
	
	@Test
	void backsOffAfterAFailedSend() throws Exception
	{
		CountDownLatch failed = new CountDownLatch(1);
		// ObsaRen logging an error on its own node is taken as the sign that the failed send was
		// handled.
		Core.registerLogSubscriber(new LogSubscriber("test", LogLevel.ERROR)
		{
			@Override
			public void processMessage(LogMessage message)
			{
				if(message.node == Core.getLogger("ObsaRen"))
				{
					failed.countDown();
				}
			}
		});
		start();
		// The server drops the connection after reading the request, so the post fails without a
		// response.
		server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
		app.info("lost");
		assertTrue(failed.await(5, TimeUnit.SECONDS));
		// Drains the lost request so that later takes only see new posts.
		server.takeRequest(5, TimeUnit.SECONDS);
		server.enqueue(new MockResponse());
		app.info("skipped");
		// While backing off, the line is not posted even though a response is queued.
		assertNull(server.takeRequest(1, TimeUnit.SECONDS));
		// Restarting clears the back-off, and the still-queued response answers the next post.
		ObsaRen.stopObsaRen();
		start();
		app.info("sent again");
		assertEquals("sent again", json(server.takeRequest(5, TimeUnit.SECONDS)).getString("message"));
	}
	
	@Test
	void stopEndsShipping() throws Exception
	{
		start();
		assertTrue(ObsaRen.stopObsaRen());
		assertFalse(ObsaRen.checkObsaRenStatus());
		assertFalse(ObsaRen.stopObsaRen());
		app.info("after stop");
		assertNull(server.takeRequest(1, TimeUnit.SECONDS));
	}
}
