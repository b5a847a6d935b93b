package com.lannero.gtcontrollertestapp;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Used to log messages to a log file on the external storage, in addition to
 * the device log.
 * 
 * This class uses the same calls as android.util.Log class does.
 */
public class GTLogger
{
	/**
	 * Where on the file system the log files folder resides on the storage
	 * device
	 */
	private static final String LOGS_FOLDER = "gtlogs";

	/** Used to format time stamps print to the output (log) file */
	private static final String DATE_TIME_FORMAT = "MM-dd-yyyy HH:mm:ss zzz";

	public static final int DEBUG = 101;
	public static final int INFO = 102;
	public static final int WARN = 103;
	public static final int ERROR = 104;

	private static final String DEBUG_SHORT_NAME = "D";
	private static final String INFO_SHORT_NAME = "I";
	private static final String WARN_SHORT_NAME = "W";
	private static final String ERROR_SHORT_NAME = "E";

	/** Used for logging to the device's log (accessible via logcat) */
	private static final String TAG = "GTLogger";

	/** Prefixes each message being written to the log file */
	private static String msTag;

	/** Name of the file used for logging */
	private static String msLogFileName;

	/** Set when the log file has been created */
	private static boolean msInitDone = false;

	/** Path to created log file */
	private static String msLogFilePath;

	/** Used to format the current time; it is not thread-safe, so the methods using it are synchronized */
	private static SimpleDateFormat mSDF = new SimpleDateFormat(DATE_TIME_FORMAT);

	/** Indicates the automatically generated log file is to be cleared (if exists) */
	private static boolean msClearLog;

	/**
	 * Always returns true, so every message sent to the device log is also written to the log
	 * file, whatever the tag or level.
	 */
	public static boolean isLoggable(String tag, int level)
	{
		return true;
	}

	/**
	 * Specify the name of the file being logged to and whether or not to clear
	 * the log file if it already exists
	 * 
	 * @param logFileName
	 *          Name of the log file
	 * @param tag
	 *          Tag to include in the message logged to the file
	 * @param clearLog
	 *          true to clear the file if it exists. false indicates leave the
	 *          file as is (appending to the file).
	 */
	public static void initLogger(String logFileName, String tag, boolean clearLog)
	{
		if (logFileName == null)
		{
			throw new IllegalArgumentException("logFileName cannot be null");
		}

		if (tag == null)
		{
			throw new IllegalArgumentException("tag cannot be null");
		}

		msLogFileName = logFileName;
		msTag = tag;
		msClearLog = clearLog;

		// Initialize the log file
		initLogFile();
	}

	private static boolean initLogFile()
	{
		boolean ret = true;

		// Once a file has been set up, later calls change nothing, so a second initLogger call
		// with another name or clearLog keeps writing to the first file.
		if (!msInitDone)
		{
			if (msLogFileName == null)
			{
				ret = false;
			}
			else
			{
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				{
					ret = false;
				}
				else
				{
					String logPath = String.format("%s/%s", Environment.getExternalStorageDirectory(), LOGS_FOLDER);

					File logFileDir = new File(logPath);

					boolean directoryCreated = true;

					if (!logFileDir.exists())
					{
						directoryCreated = logFileDir.mkdirs();
					}

					// mkdirs returns false on failure, and setup stops without marking init done.
					if (!directoryCreated)
					{
						ret = false;
					}
					else
					{
						// Allow the folder to be EXECUTABLE by everyone
						logFileDir.setExecutable(true, false);

						// Allow the folder to be WRITABLE by everyone
						logFileDir.setWritable(true, false);

						File file = new File(logFileDir, msLogFileName);

						// Clearing happens only on the first successful setup. Opening without
						// append truncates an existing file to zero length.
						if (!file.exists() || msClearLog)
						{
							try
							{
								// Creates the file, or truncates it if it exists
								FileOutputStream fos = new FileOutputStream(file);

								try
								{
									fos.close();
								}
								catch (IOException ioe)
								{
								}
							}
							catch (FileNotFoundException e)
							{
								// The file could not be created
								msLogFilePath = null;
								// Leaves msInitDone false, so the next write tries the whole setup
								// again.
								return false;
							}
						}

						msLogFilePath = file.getAbsolutePath();
						// Set only on success; every failed path above leaves it false so setup is
						// retried on each write.
						msInitDone = true;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Probes the file by opening it in append mode and closing it at once; a false result makes
	 * the caller skip the file silently.
	 */
	private static boolean logFileAvailableForWrite()
	{
		boolean ret = true;
		if (!msInitDone)
		{
			ret = initLogFile();
		}

		if (ret)
		{
			try
			{
				ret = false;
				FileOutputStream fos = new FileOutputStream(new File(msLogFilePath), true);

				ret = true;
				try
				{
					fos.close();
				}
				catch (IOException ioe)
				{
				}
			}
			catch (FileNotFoundException e)
			{
				// The file cannot be opened for appending; report it as unavailable
			}
		}

		return ret;
	}

	public static void d(String tag, String msg)
	{
		String logMsg = formatLogMessage(tag, msg);
		Log.d(msTag, logMsg);

		if (isLoggable(tag, DEBUG))
		{
			writeLogMessages(DEBUG, tag, msg);
		}
	}

	public static void d(String tag, String msg, Throwable tr)
	{
		String logMsg = formatLogMessage(tag, msg);
		Log.d(msTag, logMsg, tr);

		if (isLoggable(tag, DEBUG))
		{
			writeLogMessages(DEBUG, tag, msg, tr);
		}
	}

	public static void i(String tag, String msg)
	{
		String logMsg = formatLogMessage(tag, msg);
		Log.i(msTag, logMsg);

		if (isLoggable(tag, INFO))
		{
			writeLogMessages(INFO, tag, msg);
		}
	}

	public static void i(String tag, String msg, Throwable tr)
	{
		String logMsg = formatLogMessage(tag, msg);
		Log.i(msTag, logMsg, tr);

		if (isLoggable(tag, INFO))
		{
			writeLogMessages(INFO, tag, msg, tr);
		}
	}

	public static void w(String tag, String msg)
	{
		String logMsg = formatLogMessage(tag, msg);
		Log.w(msTag, logMsg);

		if (isLoggable(tag, WARN))
		{
			writeLogMessages(WARN, tag, msg);
		}
	}

	/**
	 * The device log entry carries no text beyond the prefix, while the file gets the stack trace
	 * as the message.
	 */
	public static void w(String tag, Throwable tr)
	{
		String logMsg = formatLogMessage(tag);
		Log.w(msTag, logMsg, tr);

		if (isLoggable(tag, WARN))
		{
			writeLogMessages(WARN, tag, getStackTraceMessage(tr));
		}
	}

	public static void w(String tag, String msg, Throwable tr)
	{
		String logMsg = formatLogMessage(tag, msg);
		Log.w(msTag, logMsg, tr);

		if (isLoggable(tag, WARN))
		{
			writeLogMessages(WARN, tag, msg, tr);
		}
	}

	public static void e(String tag, String msg)
	{
		String logMsg = formatLogMessage(tag, msg);
		Log.e(msTag, logMsg);

		if (isLoggable(tag, ERROR))
		{
			writeLogMessages(ERROR, tag, msg);
		}
	}

	public static void e(String tag, String msg, Throwable tr)
	{
		String logMsg = formatLogMessage(tag, msg);
		Log.e(msTag, logMsg, tr);

		if (isLoggable(tag, ERROR))
		{
			writeLogMessages(ERROR, tag, msg, tr);
		}
	}

	/**
	 * The message is split on newlines, a null one written as "null" as in the device log. Empty
	 * lines are skipped, so an empty message writes nothing.
	 */
	private static void writeLogMessages(int level, String tag, String msg)
	{
		if (logFileAvailableForWrite())
		{
			// This allows multi-line messages to appear correctly in the log file
			StringTokenizer strTok = new StringTokenizer(String.valueOf(msg), "\n");

			String line;
			while (strTok.hasMoreTokens())
			{
				line = strTok.nextToken();
				writeFormattedLineToLogFiles(level, tag, line);
			}
		}
	}

	private static void writeLogMessages(int level, String tag, String msg, Throwable tr)
	{
		if (logFileAvailableForWrite())
		{
			StringBuilder sb = new StringBuilder(String.valueOf(msg));
			// Joins text and trace with "/" and sends the result back through the line splitter.
			// Message "x" with a trace "E: boom\n\tat A.b" gives two file lines, "x/E: boom" and
			// "\tat A.b", each with its own prefix.
			sb.append("/").append(getStackTraceMessage(tr));
			String trText = sb.toString();

			writeLogMessages(level, tag, trText);
		}
	}

	private static void writeFormattedLineToLogFiles(int level, String tag, String line)
	{
		String logMsg = formatLogMessage(level, tag, line);

		// Checked again per line, so the file is probed once per message and once per line before
		// each append.
		if (logFileAvailableForWrite())
		{
			try
			{
				PrintWriter out = new PrintWriter(new FileOutputStream(msLogFilePath, true));
				out.println(logMsg);
				out.close();
			}
			catch (Exception e)
			{
				// The log file write failed, so report it to the device log only
				Log.e(TAG, "Exception logging to internal log file: " + e.getMessage());
			}
		}
	}

	private static String getStackTraceMessage(Throwable tr)
	{
		String trText = null;
		// A null throwable gives an empty trace, leaving a trailing "/" after the message.
		if (tr == null)
		{
			trText = "";
		}
		else
		{
			StringWriter writer = new StringWriter();
			tr.printStackTrace(new PrintWriter(writer));
			trText = writer.toString();
		}
		return trText;
	}

	/**
	 * Formats one line to be written to the log file, prefixed with the level
	 * and the logger tag
	 * 
	 * @param level
	 *          Indicate what level the log message is at: DEBUG, INFO, ERROR or
	 *          WARN
	 * @param tag
	 *          Used to tag the line in the file to be written
	 * @param line
	 *          One line of the message passed to any of the logging methods in
	 *          this class.
	 * @return The formatted line to be written to the log file.
	 */
	private static synchronized String formatLogMessage(int level, String tag, String line)
	{
		// Result looks like "D/App [Main] [time] [PId=123] [TId=456] hello"; msTag comes from
		// initLogger.
		StringBuilder sb = new StringBuilder();
		sb.append(getLevelShortName(level)).append("/").append(msTag).append(" ").append("[").append(tag).append("]")
				.append(" ").append("[").append(mSDF.format(new Date())).append("]").append(" ").append("[PId=").append(android.os.Process.myPid()).append("]")
				.append(" ").append("[TId=").append(android.os.Process.myTid()).append("]").append(" ").append(line);
		return sb.toString();
	}

	/**
	 * Builds the device-log text; it has no level letter because the Log method already marks the
	 * level.
	 */
	private static synchronized String formatLogMessage(String tag, String message)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[").append(tag).append("]").append(" ").append("[").append(mSDF.format(new Date())).append("]").append(" ").append("[PId=")
				.append(android.os.Process.myPid()).append("]").append(" ").append("[TId=").append(android.os.Process.myTid()).append("]").append(" ")
				.append(message);
		return sb.toString();
	}

	private static synchronized String formatLogMessage(String tag)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[").append(tag).append("]").append(" ").append("[").append(mSDF.format(new Date())).append("]").append(" ").append("[PId=")
				.append(android.os.Process.myPid()).append("]").append(" ").append("[TId=").append(android.os.Process.myTid()).append("]").append(" ");
		return sb.toString();
	}

	/**
	 * Shorten the SEVERITY LEVEL corresponding to the given numeric value
	 * 
	 * @param level
	 *          One of DEBUG, INFO, WARN or ERROR
	 * @return A shorter String for the SEVERITY LEVEL numeric value passed in.
	 */
	private static String getLevelShortName(int level)
	{
		// An unknown level yields "", so the line starts with "/".
		String shortName = "";
		switch (level)
		{
		case DEBUG:
			shortName = DEBUG_SHORT_NAME;
			break;

		case INFO:
			shortName = INFO_SHORT_NAME;
			break;

		case WARN:
			shortName = WARN_SHORT_NAME;
			break;

		case ERROR:
			shortName = ERROR_SHORT_NAME;
			break;
		}
		return shortName;
	}
}
