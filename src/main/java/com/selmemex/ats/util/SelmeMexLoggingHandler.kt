/*
 * Sends java.util.logging records from the root logger to Android logcat and, when enabled, to a
 * log file for the current day. setup() swaps every root handler for one instance of this class
 * and caches the package name. publish() then filters each record, finds the calling stack frame,
 * and builds two strings: one goes to logcat and the other is appended to the file. It then
 * launches publishAsync on the main dispatcher. The companion's flags and paths are shared static
 * state set through the setters. Each file write first runs generateTodayDebugLog, which picks the
 * file by today's date.
 */
package com.selmemex.ats.util

import com.selmemex.ats.LRAtsManagerHelper
import java.io.File
import java.io.IOException
import java.util.Calendar
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogManager
import java.util.logging.LogRecord
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SelmeMexLoggingHandler : Handler() {
    companion object {
        /**
         * Null until generateTodayDebugLog first runs, and reassigned on every call from publish,
         * so it always names the file for the latest date computed.
         */
        var logFile: File? = null
        private var logFilePath: File? = null

        private var originAppBundleId: String? = null

        /**
         * The flags are nullable and publish tests them with == false and == true. A null logging
         * flag therefore prints every level to logcat, while a null file flag turns file output
         * off.
         */
        private var isLoggingEnabled: Boolean? = false
        private var isLoggingToFileEnabled: Boolean? = false

        fun setLogFilePath(file: File?) {
            logFilePath = file
        }

        fun setLoggingEnabled(enabled: Boolean?) {
            isLoggingEnabled = enabled
        }

        fun setLoggingToFileEnabled(enabled: Boolean?) {
            isLoggingToFileEnabled = enabled
        }

        /**
         * Removing all existing handlers first means root-logger records reach only this handler.
         * Setting the logger to FINE drops FINER and FINEST before publish sees them.
         */
        fun setup() {
            val globalLogger = LogManager.getLogManager().getLogger("")
            globalLogger.handlers.forEach {
                globalLogger.removeHandler(it)
            }

            val rootLoggingHandler = SelmeMexLoggingHandler()
            globalLogger.addHandler(rootLoggingHandler)

            globalLogger.level = Level.FINE

            // Cache parameters
            originAppBundleId = LRAtsManagerHelper.context?.packageName
        }

        @Suppress("DEPRECATION")
        @Throws(IOException::class)
        fun generateTodayDebugLog(rootLogDir: File) {
            // Generate file
            val logFolder = rootLogDir.absoluteFile.toString()
            val calendar = Calendar.getInstance()
            val currentTimeStamp = DateTimeHandler.calendarToDate(calendar, "yyyy-MM-dd")
            val logPath = "${logFolder}/${currentTimeStamp}.log"
            logFile = File(logPath)

            // mkdir creates only the last directory. If a parent is missing it fails without
            // error, and createNewFile below then throws IOException.
            if (!rootLogDir.exists()) {
                rootLogDir.mkdir()
            }

            // The file is created at most once per date. When the date changes, every existing
            // .log file in the folder, including the previous day's, is zipped before the new file
            // is made.
            if (logFile != null && !logFile!!.exists()) {
                zipOldFiles(rootLogDir)
                // Create empty file for logging
                logFile!!.createNewFile()
            }
        }

        private fun zipOldFiles(fileFolder: File?) {
            val files = fileFolder?.listFiles() ?: return
            val logFiles = files.filter {
                // The match is case-insensitive on the extension alone, so "a.LOG" is included and
                // "a.log.zip" is not.
                println(it.extension.lowercase())
                "." + it.extension.lowercase() == ".log"
            }

            for (path in logFiles) {
                val success = packToZip(path)
                // A file is deleted only when its zip was written without an exception. Otherwise
                // it stays and is tried again on the next rollover.
                if (success) {
                    path.delete()
                }
            }
        }

        private fun packToZip(path: File): Boolean {
            val storePath = path.absolutePath
            // replace acts on the whole absolute path, so a directory name containing ".log" is
            // rewritten too.
            val zipName = storePath.replace(".log", ".zip")
            val zipFile = File(zipName)

            return try {
                ZipOutputStream(zipFile.outputStream()).use { output ->
                    output.putNextEntry(ZipEntry(path.name))
                    output.write(path.readBytes())
                    output.closeEntry()
                }
                true
            } catch (e1: ZipException) {
                logW(this, "Log file exception: " + e1.message)
                false
            } catch (e2: Exception) {
                logW(this, "Log file exception: " + e2.message)
                false
            }
        }
    }

    /**
     * Records from okhttp3 loggers are dropped. A record with a null logger name also fails,
     * because null == false is false.
     */
    override fun isLoggable(record: LogRecord?) = super.isLoggable(record)
            && record?.loggerName?.contains("okhttp3") == false

    override fun publish(record: LogRecord?) {
        if (!isLoggable(record)) {
            return
        }

        val stacks = Thread.currentThread().stackTrace
        val elementIndex: Int = getElementIndex(stacks)
        // Index 0 means no caller frame was found, and the record is then dropped without output.
        if (elementIndex == 0) {
            return
        }

        val element: StackTraceElement = stacks[elementIndex]
        val level = record?.level ?: Level.FINE
        val androidLevel: Int = getAndroidLevel(level)
        val calendar = Calendar.getInstance()
        val time = getTime(calendar)

        var formattedMessage = formatMessage(record, element, time)
        var logFileFormattedMessage = formatLogFileEntry(record, element, time)
        // The stack trace is appended to each string separately. In the file entry it lands after
        // the trailing "\n", so the trace is not followed by a newline.
        record?.let {
            if (it.thrown != null) {
                formattedMessage += ": ${android.util.Log.getStackTraceString(it.thrown)}"
            }
        }
        try {
            record?.let {
                if (it.thrown != null) {
                    logFileFormattedMessage += ": ${android.util.Log.getStackTraceString(it.thrown)}"
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("SelmeMexLoggingHandler", "Error logging message", e)
            return
        }

        try {
            // With logging disabled, DEBUG and INFO are kept out of logcat, but WARN and ERROR
            // still print. Since getAndroidLevel maps unlisted levels such as CONFIG to DEBUG,
            // those are suppressed as well.
            if (isLoggingEnabled == false) {
                if (androidLevel == android.util.Log.DEBUG || androidLevel == android.util.Log.INFO) {
                    // Do nothing.
                } else {
                    android.util.Log.println(androidLevel, "SelmeMexLogger", formattedMessage)
                }
            } else {
                android.util.Log.println(androidLevel, "SelmeMexLogger", formattedMessage)
            }
            // Add message to log file
            if (isLoggingToFileEnabled == true) {
                // Generate log file
                logFilePath?.let { generateTodayDebugLog(it) }
                logFile?.appendText(logFileFormattedMessage)
            }

            val config = LRAtsManagerHelper.getConfigurationProvider()?.getConfiguration()

            // A new scope is created for each record and the launched job is never awaited.
            // publishAsync therefore runs later on the main thread, after publish has returned.
            CoroutineScope(Dispatchers.Main).launch {
                publishAsync(record, this@SelmeMexLoggingHandler, element, calendar, config)
            }
        } catch (e: Exception) {
            android.util.Log.e("SelmeMexLoggingHandler", "Error logging message", e)
        }
    }

    override fun flush() { }

    override fun close() { }

    private fun formatMessage(
        record: LogRecord?, element: StackTraceElement, time: String
    ): String {
        val level = record?.level ?: Level.FINE
        // The logcat line carries the app's package name only through getAppBundleId, which adds
        // it just when logging is explicitly enabled.
        return time +
                getLogLevel(level) +
                "com.selmemex.ats 3.0.0" +
                getAppBundleId() +
                " " +
                getClassName(element) +
                getMethodName(element) +
                record?.message
    }

    private fun formatLogFileEntry(
        record: LogRecord?, element: StackTraceElement, time: String
    ): String {
        val level = record?.level ?: Level.FINE
        return time +
                getLogLevel(level) +
                "3.0.0" +
                " " +
                getClassName(element) +
                getMethodName(element) +
                getThreadId() +
                record?.message +
                "\n"
    }

    private fun getElementIndex(stacks: Array<StackTraceElement?>?): Int {
        if (stacks == null) {
            return 0
        }
        // Frames below index 7 are never inspected. The first later frame whose class name lacks
        // SelmeMexLoggingHandler is taken as the caller, and 0 means none was found.
        for (i in 7 until stacks.size) {
            val className = stacks[i]?.className ?: ""
            if (!className.contains("SelmeMexLoggingHandler")) {
                return i
            }
        }
        return 0
    }

    /**
     * Matching is on the exact intValue, so custom or intermediate levels fall to DEBUG.
     */
    private fun getAndroidLevel(level: Level?): Int {
        val levelInt = level?.intValue()
        return when (levelInt) {
            Level.SEVERE.intValue() -> android.util.Log.ERROR
            Level.WARNING.intValue() -> android.util.Log.WARN
            Level.INFO.intValue() -> android.util.Log.INFO
            Level.FINE.intValue() -> android.util.Log.DEBUG
            else -> android.util.Log.DEBUG
        }
    }

    /**
     * An unlisted level yields an empty prefix, so the entry goes straight from time to version
     * text.
     */
    private fun getLogLevel(level: Level?): String {
        val levelInt = level?.intValue()
        return when (levelInt) {
            Level.SEVERE.intValue() -> "ERROR "
            Level.WARNING.intValue() -> "WARNING "
            Level.INFO.intValue() -> "INFO "
            Level.FINE.intValue() -> "DEBUG "
            else -> ""
        }
    }

    /**
     * Despite its name, this returns the source file and line, e.g. "(Foo.kt:42) ".
     */
    private fun getClassName(element: StackTraceElement): String {
        return "(${element.fileName}:${element.lineNumber}) "
    }

    private fun getMethodName(element: StackTraceElement): String {
        val methodName: String
        val aClass = when {
            // Lambda frames run in a synthetic class. For className "a.B$doWork$1" with method
            // "invoke", substringAfter gives "doWork$1" and substringBefore gives "doWork", so the
            // result is "doWork() ". With no "$", the whole class name is used.
            element.methodName.startsWith("invoke") -> {
                element.className.substringAfter("$").substringBefore("$") + "() "
            }
            // Synthetic method names such as "send$default" are cut back to "send() ".
            element.methodName.contains("$") -> {
                element.methodName.substringBefore("$") + "() "
            }
            else -> element.methodName + "() "
        }
        methodName = aClass
        return methodName
    }

    private fun getTime(time: Calendar): String {
        // Includes milliseconds and the numeric zone offset, followed by a separating space.
        return DateTimeHandler.calendarToDate(time, "yyyy-MM-dd'T'HH:mm:ss.SSSZ") + " "
    }

    private fun getThreadId(): String {
        return Thread.currentThread().name + ": "
    }

    private fun getAppBundleId(): String = when {
        isLoggingEnabled == true && !originAppBundleId.isNullOrEmpty() -> { " [${originAppBundleId}]" }
        else -> ""
    }
}
