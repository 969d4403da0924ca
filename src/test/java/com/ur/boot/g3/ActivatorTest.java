/*
 * Checks that the boot bundle, running in an embedded Felix framework, starts com.ur bundles found
 * in the bundle folder and its subfolders, and stops them when it stops. Jars are written between
 * two starts of the boot bundle, then looked up by location.
 */
package com.ur.boot.g3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.Felix;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

public class ActivatorTest {

  @Test
  public void startsAndStopsUrBundlesUnderBundleFolder() throws Exception {
    // Clearing storage on first init keeps bundles cached by an earlier run out of the framework.
    Felix felix = new Felix(Collections.singletonMap(
        Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
    felix.start();
    BundleContext context = felix.getBundleContext();
    Bundle boot = context.installBundle("reference:file:classes");
    boot.start();
    // Only the system bundle and the boot bundle exist before any jar is written.
    assertEquals(2, context.getBundles().length);
    boot.stop();

    writeBundle("bundle/a.jar", "com.ur.a");
    writeBundle("bundle/sub/b.jar", "com.ur.b");
    writeBundle("bundle/c.jar", "org.other.c");
    boot.start();
    assertEquals("g3", System.getProperty("polyscope.generation"));
    Bundle a = context.getBundle("reference:file:bundle/a.jar");
    Bundle b = context.getBundle("reference:file:bundle/sub/b.jar");
    assertEquals(Bundle.ACTIVE, a.getState());
    assertEquals(Bundle.ACTIVE, b.getState());
    // getBundle returns null for an unknown location, so c must be installed; its org.other name
    // is all that sets it apart from a and b.
    assertNotEquals(Bundle.ACTIVE, context.getBundle("reference:file:bundle/c.jar").getState());

    boot.stop();
    assertNotEquals(Bundle.ACTIVE, a.getState());
    assertNotEquals(Bundle.ACTIVE, b.getState());
    felix.stop();
    // A timeout of zero waits until shutdown finishes.
    felix.waitForStop(0);
  }

  private static void writeBundle(String path, String name) throws Exception {
    File file = new File(path);
    file.getParentFile().mkdirs();
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
    manifest.getMainAttributes().putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
    manifest.getMainAttributes().putValue(Constants.BUNDLE_SYMBOLICNAME, name);
    // Manifest-Version must be set, or the main attributes are not written to the jar.
    new JarOutputStream(new FileOutputStream(file), manifest).close();
  }
}
