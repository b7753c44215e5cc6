package tdg.ru.canbus.lancia.common.dialogs;

import java.io.File;
import java.util.Comparator;

class FileComparator implements Comparator {
    final FileDialogBuilder builder;

    FileComparator(FileDialogBuilder builder) {
        this.builder = builder;
    }

    /**
     * Directories come before files. Ties go by full path, case-sensitive, so "B" precedes "a".
     */
    public int compareFiles(File f1, File f2) {
        if (f1.isDirectory() && f2.isFile())
            return -1;
        if (f1.isFile() && f2.isDirectory())
            return 1;
        return f1.getPath().compareTo(f2.getPath());
    }

    @Override
    public int compare(Object arg0, Object arg1) {
        return compareFiles((File) arg0, (File) arg1);
    }
}
