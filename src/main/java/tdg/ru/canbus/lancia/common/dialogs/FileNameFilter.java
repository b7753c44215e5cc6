/*
 * Filters directory listings by a regular expression on each file's name, while letting
 * directories and other non-file entries through.
 */
package tdg.ru.canbus.lancia.common.dialogs;

import java.io.File;
import java.io.FilenameFilter;

class FileNameFilter implements FilenameFilter {
    final FileDialogBuilder builder;
    final String pattern;

    FileNameFilter(FileDialogBuilder builder, String fileNameFilter) {
        this.builder = builder;
        this.pattern = fileNameFilter;
    }

    // Directories always pass; files only when their name matches the pattern
    @Override
    public boolean accept(File dir, String name) {
        // Rebuilds the entry from its directory and name so its type can be checked on disk.
        File file = new File(String.format("%s/%s", dir.getPath(), name));
        return !(file.isFile() && !file.getName().matches(pattern));
    }
}
