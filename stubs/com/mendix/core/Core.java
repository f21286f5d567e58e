// Stand-in for the Mendix runtime's Core: it hands out log nodes by name, prints each line to the
// console and hands it to every registered subscriber whose level admits it.
package com.mendix.core;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mendix.logging.ILogNode;
import com.mendix.logging.LogLevel;
import com.mendix.logging.LogMessage;
import com.mendix.logging.LogSubscriber;

public final class Core
{
	private static final Map<String, ILogNode> nodes = new ConcurrentHashMap<>();
	private static final List<LogSubscriber> subscribers = new CopyOnWriteArrayList<>();
	
	private Core()
	{
	}
	
	public static ILogNode getLogger(String name)
	{
		return nodes.computeIfAbsent(name, LogNode::new);
	}
	
	public static void registerLogSubscriber(LogSubscriber subscriber)
	{
		subscribers.add(subscriber);
	}
	
	private record LogNode(String name) implements ILogNode
	{
		@Override
		public void log(LogLevel level, Object message, Throwable cause)
		{
			System.out.println(level + " - " + name + ": " + message);
			LogMessage line = new LogMessage(this, level, message, cause);
			for(LogSubscriber subscriber : subscribers)
			{
				if(subscriber.admits(level))
				{
					subscriber.processMessage(line);
				}
			}
		}
	}
}
