/*
 * Registers as the bundle's OSGi activator, but both lifecycle callbacks are empty, so starting or
 * stopping the bundle runs no setup or teardown.
 */
package su.veltatec.mis.launcher.logging;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bundleContext) throws Exception {
	}

	/**
	 * Nothing is acquired in start, so there is nothing to release here.
	 */
	public void stop(BundleContext bundleContext) throws Exception {
	}
}
