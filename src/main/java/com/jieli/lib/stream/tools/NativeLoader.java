/*
 * Loads a native library by name. If the JVM rejects it because another class loader already holds
 * it, a private temporary copy found on java.library.path is loaded instead.
 */
package com.jieli.lib.stream.tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Loads the native libraries of the players. A JVM binds a native library to one class loader; where
 * these classes are loaded again by another class loader of the same JVM (Robolectric does so for
 * each sandbox), System.loadLibrary fails with "already loaded in another classloader", and a copy of
 * the library file, for this class loader alone, is loaded instead.
 */
final class NativeLoader {

    private NativeLoader() {
    }

    static void loadLibrary(String name) {
        try {
            System.loadLibrary(name);
        } catch (UnsatisfiedLinkError e) {
            // Every other link error, or one with no message, is rethrown unchanged.
            if (e.getMessage() == null || !e.getMessage().contains("another classloader")) throw e;
            // Turns a bare name into the platform file name, for example "foo" into "libfoo.so" on
            // Linux.
            String file = System.mapLibraryName(name);
            for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
                File lib = new File(dir, file);
                if (!lib.isFile()) continue;
                try {
                    // The copy keeps the extension after the last dot and gets a new unique name,
                    // so the JVM binds it as a separate library.
                    File copy = File.createTempFile(name, file.substring(file.lastIndexOf('.')));
                    // The temporary copy is deleted on JVM exit, and never before then.
                    copy.deleteOnExit();
                    Files.copy(lib.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    System.load(copy.getPath());
                    return;
                } catch (IOException io) {
                    // A failed copy rethrows the original link error, not the IOException.
                    throw e;
                }
            }
            // No directory on the path holds the library file.
            throw e;
        }
    }
}
