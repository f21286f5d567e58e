// Stand-in for the Mendix runtime's log subscriber: registered with Core.registerLogSubscriber, it
// gets each line at its level or more severe.
package com.mendix.logging;

public abstract class LogSubscriber
{
	private final LogLevel level;
	
	public LogSubscriber(String name, LogLevel level)
	{
		this.level = level;
	}
	
	public boolean admits(LogLevel lineLevel)
	{
		return lineLevel.ordinal() <= level.ordinal();
	}
	
	public abstract void processMessage(LogMessage message);
}
