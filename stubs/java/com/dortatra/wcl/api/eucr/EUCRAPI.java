package com.dortatra.wcl.api.eucr;

import com.dortatra.wcl.stub.Engine;

import java.util.List;

/**
 * Engine stand-in: EUCRAPI, the end-user confirmation requests' system requests. A subscriber
 * names the system request type it wants; the network side's system requests of that type reach
 * it on the main Looper.
 */
public class EUCRAPI
{
	public interface SystemRequestCallback
	{
		void onSystemRequest(String systemType, String systemData);
	}

	private static List<Object[]> subscribers()
	{
		return Engine.get().list("eucr.subscribers");
	}

	public static void subscribeSystemRequest(SystemRequestCallback cb, String systemType)
	{
		subscribers().add(new Object[] {cb, systemType});
	}

	public static void unsubscribeSystemRequest(SystemRequestCallback cb)
	{
		for (Object[] subscriber : subscribers())
		{
			if (subscriber[0] == cb)
			{
				subscribers().remove(subscriber);
			}
		}
	}

	/** Hands a system request from the network to the subscribers of its type. */
	public static void deliverSystemRequest(final String systemType, final String systemData)
	{
		for (final Object[] subscriber : subscribers())
		{
			if (systemType.equals(subscriber[1]))
			{
				Engine.get().post(new Runnable()
				{
					@Override
					public void run()
					{
						((SystemRequestCallback) subscriber[0]).onSystemRequest(systemType, systemData);
					}
				});
			}
		}
	}
}
