/*
 * Builds and starts an OSGi framework as soon as it is constructed, using the first
 * FrameworkFactory that ServiceLoader finds. It then installs and starts bundles from location
 * strings on request. The configured server URL is handed to bundles as the framework property
 * update.url.
 */
package su.veltatec.mis.launcher.runner;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import su.veltatec.mis.launcher.runner.models.Config;

public class OSGIWorker {

    private final Framework framework;

    public OSGIWorker(Config config) {
        Map<String, String> osgiParams = new HashMap<>();
        osgiParams.put("org.osgi.framework.storage", Constants.LAUNCHER_DIR+ File.separator+"felix-cache");
        // The bundle cache is wiped only on the framework's first initialization, not on every
        // start.
        osgiParams.put("org.osgi.framework.storage.clean", "onFirstInit");
        osgiParams.put("org.osgi.framework.bundle.parent", "app");
        // Packages matching these patterns are loaded from the parent class loader instead of
        // through bundle imports, so bundles can use JavaFX classes.
        osgiParams.put("org.osgi.framework.bootdelegation", "sun.*, com.sun.javafx.*, javafx.*");
        osgiParams.put("ds.showtrace", "true");
        osgiParams.put("ds.showerrors", "true");
        osgiParams.put("felix.cache.locking", "false");
        osgiParams.put("update.url", config.getUrl());
        // If no FrameworkFactory is registered on the classpath, next() throws
        // NoSuchElementException.
        FrameworkFactory frameworkFactory = ServiceLoader.load(FrameworkFactory.class).iterator().next();
        framework = frameworkFactory.newFramework(osgiParams);
        System.out.println("Starting OSGi Framework");
        try {
            framework.init();
            // Bundle 0 is the system bundle; starting it after init brings the framework to the
            // active state.
            framework.getBundleContext().getBundle(0).start();
        } catch (BundleException e) {
            throw new RuntimeException("OSGI framework init error: " + e);
        }
    }

    public void startBundle(String path) throws BundleException {
        Bundle bundle = installBundle(path);
        startBundle(bundle);
    }

    public Bundle installBundle(String path) throws BundleException {
        // Under the OSGi specification, installing a location that is already installed returns
        // the existing bundle.
        Bundle bundle = framework.getBundleContext().installBundle(path);
        System.out.println("Bundle: " + bundle.getSymbolicName());
        return bundle;
    }

    public boolean startBundle (Bundle bundle) throws BundleException {
        // An already active bundle is not restarted, and false reports that nothing was done. The
        // String overload ignores this result.
        if (bundle.getState() == Bundle.ACTIVE) {
            return false;
        }
        bundle.start();

        // getRegisteredServices returns null when the bundle has registered no services, which is
        // why the check is needed.
        if (bundle.getRegisteredServices() != null) {
            for (ServiceReference<?> serviceReference : bundle.getRegisteredServices()) {
                System.out.println("\tRegistered service: " + serviceReference);
            }
        }

        return true;
    }
}
