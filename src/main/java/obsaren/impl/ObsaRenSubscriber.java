/*
 * Forwards runtime log messages as JSON to an HTTP endpoint. startObsaRen stores the target in
 * static fields, builds the HTTP client and sets the enabled flag; until then processMessage
 * ignores every message. Each accepted message becomes a JSON object that sendLog posts
 * asynchronously. Results arrive on the HTTP client's threads and update a failure count and retry
 * deadline, which checkExponentialBackOff reads to drop messages while backing off.
 */
package obsaren.impl;

import com.mendix.core.Core;
import com.mendix.logging.ILogNode;
import com.mendix.logging.LogLevel;
import com.mendix.logging.LogMessage;
import com.mendix.logging.LogSubscriber;
import com.mendix.thirdparty.org.json.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ObsaRenSubscriber extends LogSubscriber
{
	private static boolean enabled =  false;
	private static final String OBSAREN_VERSION = "3.0.0";
	private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
	private static final String LOGGER_CATEGORY = "ObsaRen";
	
	private static OkHttpClient client;
	private static ILogNode _internalLogger;
	
	private static String appSubDomainName;
	private static String environment;
	private static String connectionURL;
	
	/**
	 * These fields are volatile because the HTTP callback threads write them while the logging
	 * thread reads them.
	 */
	private volatile int failureCount = 0;
	private volatile long delay = 0L;
	private static final int rlow = 1;
	private static final int rhigh = 1000;
	private Random random = new Random();
	
	public ObsaRenSubscriber()
	{
		super(LOGGER_CATEGORY, LogLevel.INFO);
		_internalLogger = Core.getLogger(LOGGER_CATEGORY);
	}
	
	public boolean startObsaRen(String appSubDomainName,String environment,String connectionURL,String username,String password)
	{
		if(enabled)
		{
			return false;
		}
		ObsaRenSubscriber.appSubDomainName = appSubDomainName;
		ObsaRenSubscriber.environment = environment;
		ObsaRenSubscriber.connectionURL = connectionURL;
		
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		// Basic authentication is added only when both the username and the password are
		// non-empty.
		if(username.length() > 0 && password.length() > 0)
		{
			builder.addNetworkInterceptor(new BasicAuthInterceptor(username,password));
		}
		
		builder.connectTimeout(3, TimeUnit.SECONDS);
		builder.writeTimeout(5, TimeUnit.SECONDS);
		builder.readTimeout(3, TimeUnit.SECONDS);
		
		client = builder.build();
		
		enabled = true;
		failureCount = 0;
		delay = 0L;
		_internalLogger.info("Starting up the Log transporter with URL: "+connectionURL);
		return true;
	}
	
	public static boolean isEnabled()
	{
		return enabled;
	}

	public static boolean stopObsaRen()
	{
		if(!enabled)
		{
			return false;
		}
		// Stopping only clears the flag, so the subscriber stays registered and drops messages
		// until the next start rebuilds the client.
		enabled = false;
		return true;
	}
	
	@Override
	public void processMessage(LogMessage message)
	{
		if(!enabled)
		{
			return;
		}
		
		// Messages from this subscriber's own log node, such as the send errors from handleError,
		// are dropped so they are never posted back to the server.
		if(message.node == _internalLogger)
		{
			//skip
			return;
		}
		
		//check if our exponential backoff period is active
		if(checkExponentialBackOff())
		{
			//still backing off. Just skip this request
			return;
		}
		
		//build JSON object
		JSONObject jsonLog = new JSONObject();
		jsonLog.put("severity", convertSeverity(message.level));
		jsonLog.put("program", appSubDomainName);
		jsonLog.put("logsource", environment);
		
		jsonLog.put("lognode", message.node.name());
		// The level name is reformatted to an initial capital, for example WARNING becomes
		// Warning.
		jsonLog.put("severity_label", convertSeverity(message.level.toString()));
		jsonLog.put("message", (String) message.message);
		if(message.cause!=null)
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			message.cause.printStackTrace(pw);
			jsonLog.put("stacktrace", sw.toString());
		}
		jsonLog.put("obsaren_version", OBSAREN_VERSION);
		// The epoch-millisecond timestamp is rendered in the server's default zone, with its
		// offset included.
		ZonedDateTime zdt = ZonedDateTime.ofInstant(Instant.ofEpochMilli(message.timestamp), ZoneId.systemDefault());
		jsonLog.put("timestamp", zdt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
		
		sendLog(jsonLog.toString());
	}
	
	// method which sends the actual logline to the server
	private void sendLog(String jsonLog)
	{
		Request request = new Request.Builder()
				.url(connectionURL)
				.post(RequestBody.create(jsonLog, MEDIA_TYPE_JSON))
				.build();
		//do async call
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException ex) {
				handleError(ex);
			}
		
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// Any HTTP response, whatever its status code, resets the failure count. Only I/O
				// errors reach onFailure.
				handleSuccess();
				// Closing the response releases its connection back to the client.
				response.close();
			}
		});
	}
	
	private boolean checkExponentialBackOff()
	{
		if(failureCount == 0)
		{
			//no failures, no need to back off 
			return false;
		}
		// The delay field holds an absolute epoch-millisecond deadline, not a duration. Once that
		// deadline passes, messages are sent again until a success resets the count or a failure
		// pushes the deadline further out.
		if(System.currentTimeMillis() > delay)
		{
			//time for a retry
			return false;
		} 
		//we are in the backoff period. Do not sent anything
		return true;
	}
	
	private synchronized void handleError(Exception ex)
	{
		failureCount++;
		// After the first failure, the deadline is now plus 2^1 × 1000 = 2000 ms plus a random 1
		// to 999 ms of jitter. After the second failure it is 4000 ms plus jitter, and so on.
		delay = Math.round(Math.pow(2, failureCount)) * 1000 + (random.nextInt(rhigh - rlow) + rlow) + System.currentTimeMillis();
		_internalLogger.error("Failed to send logline to server: " + connectionURL +"\n"+ ex.getMessage());
	}
	
	private void handleSuccess()
	{
		failureCount = 0;
	}
	
	/**
	 * This assumes a non-empty level name, because substring(0, 1) needs at least one character.
	 */
	private String convertSeverity(String level)
	{
		return level.substring(0, 1).toUpperCase() + level.toLowerCase().substring(1);
	}
	
	private int convertSeverity(LogLevel level) 
	{
		switch (level) 
		{
		case TRACE:
			return 8;
		case DEBUG:
			return 7;
		case INFO:
			return 6;
		case WARNING:
			return 4;
		case ERROR:
			return 3;
		case CRITICAL:
			return 2;
		// A message without a level gets the same value as INFO. Any level not listed here maps to
		// -1.
		case NONE:
			// lines without a level are treated as info lines
			return 6;
		default:
			return -1;
		}
	}
}
