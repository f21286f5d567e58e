// Stand-in for the Mendix runtime's log levels, most severe first after NONE.
package com.mendix.logging;

public enum LogLevel
{
	NONE, CRITICAL, ERROR, WARNING, INFO, DEBUG, TRACE
}
