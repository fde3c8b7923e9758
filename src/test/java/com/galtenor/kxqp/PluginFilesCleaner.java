/*
 * JUnit run listener that wipes one fixed plugin directory after every test, whatever the test's
 * outcome.
 */
package com.galtenor.kxqp;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.File;

/**
 * Surefire listener: after each test, removes the 32-bit plugin files that the platform stand-in
 * writes under /data/data/com.galtenor.kxqp/gameplugins, so that no test or run sees another's.
 */
public class PluginFilesCleaner extends RunListener {
    @Override
    public void testFinished(Description description) {
        delete(new File("/data/data/com.galtenor.kxqp/gameplugins"));
    }

    /**
     * Depth-first, because File.delete fails on a non-empty directory; listFiles gives null for a
     * plain file or an absent path, which ends the recursion, and the root folder is removed too.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
