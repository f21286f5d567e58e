// Stand-in for the Mendix runtime's log line, as the runtime hands it to a LogSubscriber.
package com.mendix.logging;

public class LogMessage
{
	public final ILogNode node;
	public final LogLevel level;
	public final Object message;
	public final Throwable cause;
	public final long timestamp;
	
	public LogMessage(ILogNode node, LogLevel level, Object message, Throwable cause)
	{
		this.node = node;
		this.level = level;
		this.message = message;
		this.cause = cause;
		this.timestamp = System.currentTimeMillis();
	}
}
