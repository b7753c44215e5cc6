/*
 * Appends timestamped records to one text file in a package-named folder on external storage and
 * copies errors to the Android log. Each public method builds one string and passes it to writeLog
 * with a type code: eg for crash reports, d and de for debug, e for errors. The debug methods
 * write only while ApplicationPreferenceFragment.debugEnabled is true. Each record reopens the
 * file in append mode.
 */
package tdg.ru.canbus.lancia.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import tdg.ru.canbus.lancia.resources.ApplicationPreferenceFragment;

/**
 * Журналирование работы системы
 */
public class FileLogger {

    public static File getLogFile() {
        return new File(getLogDirectory(), "exception.log");
    }

    /**
     * Returns the numeric versionCode as text, or "???" when the package lookup fails.
     */
    public static String getVersionCode(Context context) {
        String versionName = "???";
        try {
            PackageInfo pi;
            pi = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            versionName = String.valueOf(pi.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Записать отчет о краше в лог
     *
     * @param context контекст
     */
    public static void reportCrash(Context context, Throwable exception) {
        String versionName = FileLogger.getVersionCode(context);
        StringWriter stringWriter = new StringWriter();
        // A null exception still produces a record with a fixed marker text. Otherwise the version
        // and exception summary are written first, then the full stack trace as a second record.
        if (exception != null) {
            exception.printStackTrace(new PrintWriter(stringWriter));
            FileLogger.writeLog(context.getClass(), "eg", versionName + "; " + exception.toString());
            FileLogger.writeLog(context.getClass(), "eg", stringWriter.toString());
        } else {
            FileLogger.writeLog(context.getClass(), "eg", "НЕТ ОШИБКИ");
        }
    }

    /**
     * Занести строку в Лог
     *
     * @param logMessage текст для записи
     */
    public static void logDebug(Class clazz, String logMessage) {
        if (ApplicationPreferenceFragment.debugEnabled == false) return;
        writeLog(clazz, "d", logMessage);
    }

    /**
     * Занести строку и стек вызовов в Лог
     *
     * @param prefix текст для записи
     */
    public static void logDebugException(Class clazz, String prefix, Exception exception) {
        if (ApplicationPreferenceFragment.debugEnabled == false) return;
        StringWriter stringWriter = new StringWriter();
        exception.printStackTrace(new PrintWriter(stringWriter));
        // The prefix and stack trace are joined by a carriage return, the same character that ends
        // each record.
        writeLog(clazz, "de", prefix + "\r" + stringWriter.toString());
    }

    /**
     * Занести ошибку в Лог
     */
    public static void logError(Class clazz, String prefix, String exception) {
        // Null detail becomes an empty string, giving "prefix : " rather than the text null.
        Log.e("TDG", prefix + " : " + (exception != null ? exception : ""));
        writeLog(clazz, "e", prefix + " : " + (exception != null ? exception : ""));
    }

    /**
     * Занести ошибку Exception в Лог
     */
    public static void logException(Class clazz, String prefix, Exception exception) {
        StringWriter stringWriter = new StringWriter();
        exception.printStackTrace(new PrintWriter(stringWriter));
        logError(clazz, prefix, stringWriter.toString());
    }

    /**
     * Директория хранения файлов
     *
     * @return Файл с директорией, либо null
     */
    private static File getLogDirectory() {
        File dir;
        File rootDir = Environment.getExternalStorageDirectory();
        // Null is returned when the external storage root does not exist.
        if (rootDir.exists()) {
            dir = new File(rootDir, "tdg.ru.canbus.lancia");
            if (!dir.exists()) dir.mkdir();
            // The result of mkdir is not checked; null is returned only when something already at
            // this path is not a directory.
            if (dir.exists() && !dir.isDirectory()) dir = null;
        } else {
            dir = null;
        }
        return dir;
    }

    /**
     * Запись в файл
     */
    private static void writeLog(Class clazz, String itemType, String itemValue) {
        try {
            File logFile = getLogFile();
            Calendar cal = Calendar.getInstance();
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // Append mode keeps records across calls and app runs; any failure in this block is
            // caught and printed, so logging errors do not reach callers.
            FileWriter writer = new FileWriter(logFile, true);
            // Record layout is timestamp;type;class name;message; followed by a carriage return,
            // so a multi-line message such as a stack trace spans several lines.
            writer.append(sdf.format(cal.getTime()));
            writer.append(";");
            writer.append(itemType);
            writer.append(";");
            writer.append(clazz.getName());
            writer.append(";");
            writer.append(itemValue);
            writer.append(";");
            writer.append('\r');
            writer.flush();
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
