/*
 * Sets a system property, installs every file found recursively under the relative "bundle" folder
 * as a reference bundle, then starts each framework bundle that isURBundle accepts; stop() stops
 * that same filtered set. The location check in isURBundle matches the "reference:file:" plus path
 * form that installBundleDirectory builds.
 */
package com.ur.boot.g3;

import java.io.File;
import java.net.URL;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

public class Activator implements BundleActivator {

  public void start(BundleContext bundleContext) throws Exception {
    System.setProperty("polyscope.generation", "g3");
    installBundles(bundleContext);
    for (Bundle bundle : bundleContext.getBundles()) {
      if (isURBundle(bundle)) {
        System.out.println("Starting bundle: " + bundle);
        bundle.start();
      }
    }
  }

  @Override
  public void stop(BundleContext bundleContext) throws Exception {
    for (Bundle bundle : bundleContext.getBundles()) {
      if (isURBundle(bundle)) {
        System.out.println("Stopping bundle: " + bundle);
        bundle.stop();
      }
    }
  }

  private static boolean isURBundle(Bundle bundle) {
    // The null check runs first so the later name calls cannot throw; names ending "boot-g3", such
    // as "com.ur.x.boot-g3", are skipped.
    return (bundle.getSymbolicName() != null)
        && (!bundle.getSymbolicName().endsWith("boot-g3"))
        && (bundle.getSymbolicName().startsWith("com.ur."))
        && (bundle.getLocation().startsWith("reference:file:bundle" + File.separator));
  }

  private static void installBundles(BundleContext bundleContext) throws Exception {
    // "file:bundle" has no leading slash, so getFile() yields the relative path "bundle", resolved
    // against the working directory.
    File bundleDirectory = new File(new URL("file:bundle").getFile());
    installBundleDirectory(bundleContext, bundleDirectory);
  }

  private static void installBundleDirectory(BundleContext bundleContext, File dir) throws BundleException {
    File[] bundles = dir.listFiles();
    // listFiles returns null when the folder is missing or unreadable, and then nothing is
    // installed.
    if (bundles != null)
        for (File bundle : bundles) {
            if (bundle.isDirectory()) {
                installBundleDirectory(bundleContext, bundle);
            } else {
                System.out.println("Installing bundle: " + bundle.getPath());
                bundleContext.installBundle("reference:file:" + bundle.getPath());
            }
        }
  }
}
