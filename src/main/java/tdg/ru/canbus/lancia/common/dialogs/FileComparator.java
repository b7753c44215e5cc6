/*
 * Orders files for the browser grid. Directories come before files, and entries within each group
 * sort by full path string.
 */
package tdg.ru.canbus.lancia.common.dialogs;

import java.io.File;
import java.util.Comparator;

class FileComparator implements Comparator {
    final FileDialogBuilder builder;

    FileComparator(FileDialogBuilder builder) {
        this.builder = builder;
    }

    public int compareFiles(File first, File second) {
        if (first.isDirectory() && second.isFile())
            return -1;
        if (first.isFile() && second.isDirectory())
            return 1;
        // This line decides when both entries are directories, both are files, or neither exists.
        // Ordering is case-sensitive, so "/a/B" sorts before "/a/a".
        return first.getPath().compareTo(second.getPath());
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareFiles((File) lhs, (File) rhs);
    }
}
