package com.zennezo;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubserver.ShopServer;

/**
 * Runs the app in Robolectric beside the stand-in shop server (stubs/server). HttpClient's classes
 * and the server's come from the JVM's own class path, not android-all's copies.
 */
public class ZennezoTestRunner extends RobolectricTestRunner {

	static {
		try {
			// JDK TLS is set up before Robolectric puts Conscrypt first among the providers.
			Class.forName("sun.security.ssl.SSLSessionImpl", true, ClassLoader.getSystemClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		ShopServer.start();
	}

	public ZennezoTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquirePackage("stubserver.")
				.build();
	}
}
