/*
 * Validates connection settings and then starts, stops or queries log shipping through static
 * methods. On the first start it creates a single ObsaRenSubscriber and registers it with the
 * Mendix runtime as a log subscriber. Later calls reuse that instance, while the running state
 * lives in the subscriber's static enabled flag.
 */
package obsaren.impl;

import com.mendix.core.Core;
import com.mendix.logging.ILogNode;

public class ObsaRen
{
	public static ObsaRenSubscriber obsaRenSubscriber = null;
	
	private static final String LOGGER_CATEGORY = "ObsaRen";
	private static ILogNode _internalLogger = null;
	
	public static boolean startObsaRen(String appSubDomainName,String environment,String connectionURL,String username,String password)
	{
		_internalLogger = Core.getLogger(LOGGER_CATEGORY);
		// Each setting needs at least three characters. The first one that is shorter is logged
		// and makes the start return false before anything is created.
		if(appSubDomainName.length() < 3)
		{
			_internalLogger.error("Error starting ObsaRen: AppSubdomain name must be more than 3 characters");
			return false;
		}
		if(environment.length() < 3)
		{
			_internalLogger.error("Error starting ObsaRen: environment name must be more than 3 characters");
			return false;
		}
		if(connectionURL.length() < 3)
		{
			_internalLogger.error("Error starting ObsaRen: connectionURL name must be more than 3 characters");
			return false;
		}
		if(username.length() < 3)
		{
			_internalLogger.error("Error starting ObsaRen: username name must be more than 3 characters");
			return false;
		}
		if(password.length() < 3)
		{
			_internalLogger.error("Error starting ObsaRen: password name must be more than 3 characters");
			return false;
		}
		
		// The subscriber is registered only once, so repeated starts after a stop do not add
		// duplicate subscribers to the runtime.
		if(obsaRenSubscriber == null)
		{
			obsaRenSubscriber = new ObsaRenSubscriber();
			Core.registerLogSubscriber(obsaRenSubscriber);
		}
		// A second start while shipping is running returns false and keeps the earlier settings.
		if (ObsaRenSubscriber.isEnabled())
		{
			return false;
		}
		return obsaRenSubscriber.startObsaRen(appSubDomainName,environment,connectionURL,username,password);
	}
	
	public static boolean stopObsaRen()
	{
		// This returns false if nothing was ever started. Otherwise it passes on the subscriber's
		// result, which is false when shipping is already stopped.
		if(obsaRenSubscriber != null) {
			return ObsaRenSubscriber.stopObsaRen();
		}
		return false;
	}
	
	public static boolean checkObsaRenStatus()
	{
		if(obsaRenSubscriber!=null)
		{
			return ObsaRenSubscriber.isEnabled();
		}
		return false;
	}
}
