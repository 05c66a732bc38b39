// Stand-in for the platform's com.apple.eio.FileManager, which this platform lacks: only the member
// that InputMethodHotKey calls.
package com.apple.eio;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URISyntaxException;
import java.net.URL;

public class FileManager
{
    /** Returns the path of the named file as the class path holds it, as a plain file. */
    public static String getResource(String resourceName) throws FileNotFoundException
    {
        URL url = FileManager.class.getClassLoader().getResource(resourceName);
        if (url == null)
            throw new FileNotFoundException(resourceName);
        try {
            return new File(url.toURI()).getPath();
        } catch (URISyntaxException | IllegalArgumentException e) {
            // not a plain file, for example an entry of a jar
            throw new FileNotFoundException(resourceName);
        }
    }
}
