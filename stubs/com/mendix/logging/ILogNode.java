// Stand-in for the Mendix runtime's log node; Core.getLogger hands out the one implementation.
package com.mendix.logging;

public interface ILogNode
{
	String name();
	
	void log(LogLevel level, Object message, Throwable cause);
	
	default void info(Object message)
	{
		log(LogLevel.INFO, message, null);
	}
	
	default void error(Object message)
	{
		log(LogLevel.ERROR, message, null);
	}
}
