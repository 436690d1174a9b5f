/*
 * Static file logger shared across the agent; initLogger must run first, and until it opens a
 * file, log writes nothing. It creates per-level event counters, sets a per-file size limit, names
 * five rotating files <home>/<agentId>.<i>.log, deletes file 0 and opens it in append mode. Each
 * log call writes a formatted line under a lock, adds its length to a running count, and calls
 * rotate once the limit is passed; rotate shifts files up one index and reopens file 0. The public
 * ASM Method constants describe static helpers so rewritten bytecode can call them, as
 * InternalInstrumentor does with formatterErrorVoid.
 */
package com.gardedor.agent.utils;

import com.gardedor.api.AbstractLoggerLevel;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;
import com.gardedor.common.Version;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.security.ProtectionDomain;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The central logging facility - writes to file.
 */
public class FS2Logger {
	/**
	 * The logger level in effect until another level is set.
	 */
	public static final AbstractLoggerLevel defaultInitLevel = AbstractLoggerLevel.FINE;

	private static final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
	/**
	 * Owner type for generated invokestatic calls into this class, as in InternalInstrumentor's
	 * entry-mode handler.
	 */
	public static final Type LOGGER_TYPE = Type.getType(FS2Logger.class);
	public static final String LOGGER_CLASS = LOGGER_TYPE.getInternalName();

	private static final int MAX_LOG_FILES = 5;
	private static final int DEFAULT_LOG_SIZE_MB = 100; // 100 MB;

	/**
	 * Characters written to the current file since it was opened, taken from each line's String
	 * length without the line separator; rotate resets it.
	 */
	private static final AtomicInteger loggerSize = new AtomicInteger(0);
	private static final ReentrantLock lock = new ReentrantLock();

	private static PrintWriter writer;
	/**
	 * Per-file limit in characters: 100 << 20 = 104857600 until initLogger replaces it with a
	 * fifth of the configured total.
	 */
	private static int loggerSizeLimit = DEFAULT_LOG_SIZE_MB << 20;
	private static volatile AbstractLoggerLevel currentLevel = defaultInitLevel;
	/**
	 * files[0] is the active file; higher indexes hold older rotated ones.
	 */
	private static final File files[] = new File[MAX_LOG_FILES];
	private static File currentLogFile;
	/**
	 * Used to collect all the events per logger level.
	 */
	public static final Map<AbstractLoggerLevel, AtomicLong> loggerLevelEvents = new TreeMap<AbstractLoggerLevel, AtomicLong>();

	/**
	 * The change is logged through alwaysNote, so it is recorded whatever the new level is.
	 */
	public static void setLevel(AbstractLoggerLevel level) {
		currentLevel = level;
		alwaysNote("Logger level set to " + level);
	}

	public static AbstractLoggerLevel getLevel() {
		return currentLevel;
	}

	public static void stopLogger() {
		if (writer != null) {
			writer.close();
		}
	}

	public static String getHeader() {
		StringBuilder sb = new StringBuilder(200);
		sb.append("\n -------------------------------------------------------------------------\n");
		sb.append(String.format(" * Product:  %s\n", "Gardedor Agent"));
		sb.append(String.format(" * Version:  %s\n", Version.CURRENT.getName()));
		sb.append(String.format(" * Build:  %s\n", "4.0.2"));
		sb.append(" * \n");
		sb.append(" * Copyright (C) 2012-present by Example Vendor <support@vendor.example>\n");
		sb.append(" * See http://www.vendor.example\n");
		sb.append("--------------------------------------------------------------------------\n");
		return sb.toString();
	}

	/**
	 * Copies the tail of the current log file into data, at most data.remaining() bytes. Example:
	 * a 5000-byte file with 1024 bytes free is read from offset 3976; a file shorter than the free
	 * space is read from offset 0. Any exception while opening or reading is logged through error.
	 */
	public static void getRecentLogs(ByteBuffer data) {
		RandomAccessFile raf = null;
		long avail = data.remaining();
		byte[] buffer = new byte[1024];
		try {
			raf = new RandomAccessFile(currentLogFile, "r");
			long pointer = currentLogFile.length();
			info("Current Log file len: " + pointer);
			if (pointer < avail)
				pointer = 0;
			else
				pointer = pointer - avail;
			raf.seek(pointer);
			int rread = 0;
			// Only as many bytes as still fit are put from each chunk, so data is never
			// overfilled.
			while (-1 != (rread = raf.read(buffer)) && data.hasRemaining()) {
				int readSize = data.remaining();
				if (readSize > rread)
					readSize = rread;
				data.put(buffer, 0, readSize);
			}

		} catch (Exception e) {
			error(e);
		} finally {
			if (raf != null) {
				try {

					raf.close();
				} catch (IOException e) {
					error("Unable to close a temporary logger file reader!");
					error(e);
				}
			}
		}
	}

	/**
	 * Appends to the file; the PrintWriter flushes on each println.
	 */
	private static void openLogger(File f) throws FileNotFoundException {
		FileOutputStream fos = new FileOutputStream(f, true);
		writer = new PrintWriter(fos, true);
		currentLogFile = f;
	}

	/**
	 * Synchronized on the class, so concurrent initializations do not interleave; each call resets
	 * every level counter to zero.
	 */
	public synchronized static void initLogger(String homeDirectory, String agentId, int logSizeinMB) {
		for (AbstractLoggerLevel l : AbstractLoggerLevel.values()) {
			loggerLevelEvents.put(l, new AtomicLong(0));
		}

		// Totals of zero or less, or below MAX_LOG_FILES (under 1 MB per file), fall back to 100
		// MB. Example: 50 gives 50 << 20 = 52428800 and a 10 MB per-file limit. Totals of 2048 or
		// more overflow int in the shift.
		if (0 >= logSizeinMB || 1 > logSizeinMB / MAX_LOG_FILES)
			logSizeinMB = DEFAULT_LOG_SIZE_MB;

		logSizeinMB = logSizeinMB << 20;
		loggerSizeLimit = logSizeinMB / MAX_LOG_FILES;

		try {

			// A null home directory puts the files in the working directory.
			if (homeDirectory == null) {
				homeDirectory = ".";
			}

			// prepare the names of the rotated log-files
			for (int i = 0; i < MAX_LOG_FILES; i++)
				files[i] = new File(String.format("%s/%s.%d.log", homeDirectory, agentId, i));

			// remove the latest log-file if it exists
			if (files[0].exists())
				files[0].delete();

			openLogger(files[0]);
			info(getHeader());
			// Reports the per-file limit in MB, e.g. 20 for the 100 MB default.
			info(String.format("Logger size limit set to: %d MB", loggerSizeLimit >> 20));

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A level passes when its code is at least the current level's code.
	 */
	public static boolean isLoggable(AbstractLoggerLevel l) {
		return (currentLevel.code <= l.code);
	}

	/**
	 * The early return for a missing writer also skips the size count and the level counter below.
	 */
	private static void log(AbstractLoggerLevel level, String message) {

		StringBuilder sb = new StringBuilder();
		String output;
		// The lock keeps the shared date format to one thread, and lines off a writer that
		// rotation is closing and replacing.
		lock.lock();
		try {
			// Without a log file, as when initLogger could not open one, nothing is written.
			if (writer == null)
				return;
			sb.append(df.format(new Date()));
			sb.append(" [");
			sb.append(level.level.getName());
			sb.append("] ");
			sb.append("<");

			sb.append(Thread.currentThread().getName());
			sb.append("> ");
			sb.append(message);
			output = sb.toString();
			writer.println(output);
		} finally {
			lock.unlock();
		}

		// Rotation is attempted after the lock is released; a failure while rotating is logged as
		// an error, not thrown to the caller.
		if (loggerSize.addAndGet(output.length()) > loggerSizeLimit) {
			try {
				rotate();
			} catch (Throwable tx) {
				error(tx);
			}
		}

		// initLogger fills this map for every level before it opens the first writer, so get finds
		// an entry whenever a line was written.
		loggerLevelEvents.get(level).incrementAndGet();
	}

	/******** INTERNAL LOG METHODS **********/
	/**
	 * Logs message regardless the current logger level
	 */
	public static void alwaysNote(String msg) {
		// alwaysNote and info skip isLoggable, so INFO lines appear at any level.
		log(AbstractLoggerLevel.INFO, msg);
	}

	/** FINEST LEVEL **/
	public static void finest(String msg) {
		if (!isLoggable(AbstractLoggerLevel.FINEST)) {
			return;
		}

		log(AbstractLoggerLevel.FINEST, msg);
	}

	/** FINER LEVEL **/
	public static void finer(String msg) {
		if (!isLoggable(AbstractLoggerLevel.FINER)) {
			return;
		}

		log(AbstractLoggerLevel.FINER, msg);
	}

	/** FINE LEVEL **/
	public static void fine(String msg) {
		if (!isLoggable(AbstractLoggerLevel.FINE)) {
			return;
		}

		log(AbstractLoggerLevel.FINE, msg);
	}

	/** INFO **/
	public static void info(String msg) {
		log(AbstractLoggerLevel.INFO, msg);
	}

	public static void info(Object msg) {
		log(AbstractLoggerLevel.INFO, String.valueOf(msg));
	}

	/** WARN **/
	public static void warn(String msg) {
		log(AbstractLoggerLevel.WARNING, msg);
	}

	/** ERROR METHODS **/
	public static void error(String msg) {
		log(AbstractLoggerLevel.SEVERE, msg);
	}

	/**
	 * ASM descriptor of error(Throwable) for generated calls; name and parameter types must match
	 * the static method below.
	 */
	public static final Method LOGGER_ERROR_EXC = new Method("error", Type.getType("V"), new Type[] { Type.getType(Throwable.class) });

	public static void error(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		log(AbstractLoggerLevel.SEVERE, sw.toString());
	}

	/** FORMATTER ERROR - can return failure **/
	public static final Method LOGGER_ERROR_FORMATTER = new Method("formatterError", Type.getType(String.class), new Type[] { Type.getType(Throwable.class) });

	/**
	 * Logs the stack trace and returns "Formatter error", a control-character separator and
	 * t.toString(). For a null t nothing is logged and the text ends in "null".
	 */
	public static String formatterError(Throwable t) {
		String msg = null;
		if (t != null) {
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			log(AbstractLoggerLevel.SEVERE, sw.toString());
			msg = t.toString();
		}

		return "Formatter error\u001e" + msg;
	}

	/** FORMATTER ERROR VOID - returns nothing **/
	public static final Method LOGGER_ERROR_FORMATTER_VOID = new Method("formatterErrorVoid", Type.getType("V"), new Type[] { Type.getType(Throwable.class) });

	/**
	 * A null Throwable is ignored.
	 */
	public static void formatterErrorVoid(Throwable t) {
		if (t != null) {
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			log(AbstractLoggerLevel.SEVERE, sw.toString());
		}
	}

	/***** CLASS LOADER LOGGING ***********/

	public static final Method LOGGER_LOADING_CLASS = new Method("loadingClass", Type.getType("V"),
			new Type[] { Type.getType(String.class), Type.getType(String.class), Type.getType(String.class) });

	/**
	 * Arguments follow LOGGER_LOADING_CLASS: the loader, the class and the loading method. Each
	 * class-loader helper below logs at FINE only.
	 */
	public static void loadingClass(String cl, String clazz, String method) {
		fine(String.format("CL[%s] entering [%s] to load [%s] ", cl, method, clazz));
	}

	public static final Method LOGGER_LOADING_CLASS2 = new Method("loadingClass2", Type.getType("V"),
			new Type[] { Type.getType(String.class), Type.getType(String.class), Type.getType(String.class) });

	public static void loadingClass2(String cl, String clazz, String method) {
		fine(String.format("CL[%s] leaving [%s] -> [%s] ", cl, method, clazz));
	}

	public static final Method LOGGER_RETURNING = new Method("returning", Type.getType("V"),
			new Type[] { Type.getType(Class.class), Type.getType(String.class), Type.getType(String.class), Type.getType(String.class) });

	public static void returning(Class<?> clzz, String cl, String clazz, String method) {
		fine(String.format("CL[%s] returning [%s] with [%s] -> [%s] ", cl, method, clzz, clazz));
	}

	public static final Method LOGGER_RESOLVING_CLASS = new Method("resolvingClass", Type.getType("V"),
			new Type[] { Type.getType(String.class), Type.getType(String.class) });

	public static void resolvingClass(String cl, String clazz) {
		fine(String.format("CL[%s] resolves class [%s] ", cl, clazz));
	}

	public static final Method LOGGER_LOADING_EXTENSION_CLASS = new Method("loadingExtensionClass", Type.getType("V"),
			new Type[] { Type.getType(String.class), Type.getType(String.class) });

	public static void loadingExtensionClass(String cl, String clazz) {
		fine(String.format("CL[%s] loads extension class [%s] ", cl, clazz));
	}

	public static final Method LOGGER_EXCEPTION_CL = new Method("clException", Type.getType("V"), new Type[] { Type.getType(String.class), Type.getType(Throwable.class) });

	public static void clException(String cl, Throwable th) {
		fine(String.format("CL[%s] throws exception [%s] ", cl, th));
	}

	public static void findingClass(String cl, String clazz) {
		fine(String.format("CL[%s] attempts to find class [%s] ", cl, clazz));
	}

	public static void loadingClassFailure(String cl, String clazz) {
		fine(String.format("CL[%s] failed to load class [%s] ", cl, clazz));
	}

	/**
	 * Logs only whether the buffer and protection domain are null, not their contents.
	 */
	public static void defineClassTest(String classname, ByteBuffer bb, ProtectionDomain domain) {
		String b = bb == null ? "NULL" : "BB";
		String d = domain == null ? "NULL" : "WHAT";
		fine(String.format("DEFINE_CLASS [%s , %s , %s] ", classname, b, d));
	}

	// LOG Rotation - one at a time is allowed;
	private static void rotate() {
		// tryLock lets one thread rotate. Others that also crossed the limit skip rotation and
		// keep writing, once the rotating thread has released the lock.
		if (lock.tryLock()) {
			// While rotating, FINE and lower calls return early because the level is SEVERE. INFO
			// and higher calls from other threads wait in lock.lock until rotation ends.
			AbstractLoggerLevel oldLevel = currentLevel;
			try {
				currentLevel = AbstractLoggerLevel.SEVERE;
				writer.close();
				// push the log-file "queue"
				for (int i = MAX_LOG_FILES - 2; i >= 0; i--) {
					File f1 = files[i];
					File f2 = files[i + 1];
					if (f1.exists()) {
						if (f2.exists())
							f2.delete();
						f1.renameTo(f2);
					}
				}

				openLogger(files[0]);
				// The count restarts only after the new file is open.
				loggerSize.set(0);
			} catch (Throwable tx) {
				tx.printStackTrace();
			} finally {
				// The saved level is restored even if rotation fails; a setLevel made while
				// rotation runs is overwritten here.
				currentLevel = oldLevel;
				lock.unlock();
			}
		}
	}

}
