// The app's part, as a Mendix app would play it: starts the module with its arguments (app name,
// environment, URL, username, password), logs each standard input line "LEVEL text" on the node
// App, then stops the module.
import java.io.BufferedReader;
import java.io.InputStreamReader;

import com.mendix.core.Core;
import com.mendix.logging.ILogNode;
import com.mendix.logging.LogLevel;

import obsaren.impl.ObsaRen;

public class ObsaRenExample
{
	public static void main(String[] args) throws Exception
	{
		System.out.println("startObsaRen: " + ObsaRen.startObsaRen(args[0], args[1], args[2], args[3], args[4]));
		System.out.println("checkObsaRenStatus: " + ObsaRen.checkObsaRenStatus());
		ILogNode app = Core.getLogger("App");
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while((line = input.readLine()) != null)
		{
			String[] parts = line.split(" ", 2);
			LogLevel level = LogLevel.valueOf(parts[0]);
			String text = parts.length > 1 ? parts[1] : "";
			app.log(level, text, level == LogLevel.ERROR ? new IllegalStateException(text) : null);
		}
		System.out.println("stopObsaRen: " + ObsaRen.stopObsaRen());
		System.out.println("checkObsaRenStatus: " + ObsaRen.checkObsaRenStatus());
		// the sends are asynchronous: give them a moment, then end OkHttp's threads with the JVM
		Thread.sleep(1000);
		System.exit(0);
	}
}
