/*
 * Adds a fixed HTTP Basic Authorization header to every request passing through an OkHttp client
 * and hands the rebuilt request on.
 */
package obsaren.impl;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Puts the Basic auth header on every request it passes on.
 */
public class BasicAuthInterceptor implements Interceptor
{
	private final String credentials;
	
	public BasicAuthInterceptor(String username, String password)
	{
		// Encoded once here, so each intercepted request reuses the same header value.
		this.credentials = Credentials.basic(username, password);
	}
	
	@Override
	public Response intercept(Chain chain) throws IOException
	{
		Request request = chain.request().newBuilder()
				.header("Authorization", credentials)
				.build();
		return chain.proceed(request);
	}
}
