/*
 * Callbacks a file picker uses to report the file or folder that was picked.
 */
package com.dalsalix.util;

import java.io.File;

public interface FileSelectorListener {
    void FileSelected(File file);
    void DirectorySelected(File directory);
}
