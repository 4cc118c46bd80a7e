package com.bravirio;

import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts stubs/SchoolServer.java as the README does, on a copy of stubs/data, and points the
 * JVM's HTTP proxy at it; waits for the app's background threads and handlers.
 */
public final class Stub {
	public static Path data;
	private static Process process;

	public static synchronized void start() throws Exception {
		stop();
		data = Files.createTempDirectory("school-data");
		Path source = Paths.get("stubs/data");
		try (Stream<Path> files = Files.walk(source)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = data.resolve(source.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		process = new ProcessBuilder(java, "stubs/SchoolServer.java", String.valueOf(port), data.toString())
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line = out.readLine();
		if (line == null || !line.startsWith("SchoolServer listening")) {
			throw new IOException("stub server did not start: " + line);
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	public static synchronized void stop() {
		if (process != null) {
			process.destroy();
			process = null;
		}
	}

	/** Appends a line to one of the stub's data files. */
	public static void append(String file, String line) throws IOException {
		Files.write(data.resolve(file), (line + "\n").getBytes("UTF-8"), java.nio.file.StandardOpenOption.APPEND);
	}

	/**
	 * After a tap that loads a page in the background: runs what is due, waits without running the
	 * main looper until the load posts back to it, then lays out the list's rows as a scroll or
	 * frame meanwhile would. ListView throws if its rows changed without telling it.
	 */
	public static void layoutWhenLoaded(ListView list) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		long end = System.currentTimeMillis() + 20000;
		while (shadowOf(Looper.getMainLooper()).isIdle()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
		Method layoutChildren = AbsListView.class.getDeclaredMethod("layoutChildren");
		layoutChildren.setAccessible(true);
		try {
			layoutChildren.invoke(list);
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}

	/** Runs the main looper until the condition holds (the app's threads post back to it). */
	public static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(50);
		}
	}
}
