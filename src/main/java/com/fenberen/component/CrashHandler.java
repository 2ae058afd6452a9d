package com.fenberen.component;

import android.content.Context;
import android.os.Build;

import com.fenberen.iMusicApplication;
import com.fenberen.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Catches exceptions no thread handled: the report (time, thread, Android release, stack trace) is
 * saved as a file in the app's files folder, then the system's handler ends the app as usual. On
 * the next start WelcomeActivity calls sendPreviousReportsToServer, which sends every saved report
 * with the "CrashReport" type and deletes it.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String CRASH_REPORTER_EXTENSION = ".cr";
	private static CrashHandler INSTANCE;

	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new CrashHandler();
		}
		return INSTANCE;
	}

	public void init(Context context) {
		mContext = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A second init (the welcome screen opens again) keeps the system's handler.
		if (current != this) {
			mDefaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			saveCrashInfoToFile(thread, ex);
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrashInfoToFile(Thread thread, Throwable ex) throws Exception {
		StringWriter info = new StringWriter();
		PrintWriter printWriter = new PrintWriter(info);
		printWriter.println("Time=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		printWriter.println("Thread=" + thread.getName());
		printWriter.println("Release=" + Build.VERSION.RELEASE);
		ex.printStackTrace(printWriter);
		printWriter.close();

		File file = new File(mContext.getFilesDir(), "crash-" + System.currentTimeMillis()
				+ CRASH_REPORTER_EXTENSION);
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(info.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * Sends the reports saved by earlier crashes and deletes them; runs on a worker thread.
	 */
	public void sendPreviousReportsToServer() {
		File[] reports = mContext.getFilesDir().listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(CRASH_REPORTER_EXTENSION);
			}
		});
		if (reports == null) {
			return;
		}
		for (File report : reports) {
			try {
				FileInputStream in = new FileInputStream(report);
				byte[] data = new byte[(int) report.length()];
				try {
					int read = 0;
					while (read < data.length) {
						int n = in.read(data, read, data.length - read);
						if (n < 0) {
							break;
						}
						read += n;
					}
				} finally {
					in.close();
				}
				iMusicApplication.getInstance().getSystemApi().report("CrashReport", new String(data, "UTF-8"));
				report.delete();
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	}
}
