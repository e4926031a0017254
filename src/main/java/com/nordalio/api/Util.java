/*
 * Static helpers for the package: hex encoding of byte arrays, running work on a new thread or on
 * the main thread, HTTP requests that report back through callbacks, file and stream I/O,
 * Gson-based JSON conversion and zip extraction. The main-thread helpers post to a Handler that
 * init() creates, so init must run on the main thread before any of them or any URL load is used.
 * A URL load moves from a public entry point to runInBackground, then to loadUrlToByteArrayOrFile,
 * which blocks on the worker thread, and finally to runOnMainThread, which passes the code,
 * message and data to the callback. Stream helpers copy in 4096-byte chunks, and the silentClose
 * overloads log close failures instead of throwing them.
 */
package com.nordalio.api;

import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Util
{



	/**
	 * Called on the main thread. responseCode is 0 and responseMessage is null when an IOException
	 * occurred before a response arrived.
	 */
	public interface LoadUrlToFileCompletion
	{
		void exec(int responseCode, String responseMessage);
	}


	/**
	 * Called on the main thread. bytes is null when the request failed with an IOException, and an
	 * empty array when a non-200 reply had no body.
	 */
	public interface LoadUrlToByteArrayCompletion
	{
		void exec(byte[] bytes, int responseCode, String responseMessage);
	}


	/**
	 * new Handler() binds to the looper of the calling thread, so calling this from the main
	 * thread is what makes the posted Runnables run there.
	 */
	static void init()
	{
		mainThreadHandler = new Handler();
	}


	public static byte[] copyByteArray(byte[] data)
	{
		return data != null ? data.clone() : null;
	}


	/**
	 * Writes two uppercase hex digits per byte, high nibble first, so {0x1F, -1} becomes "1FFF".
	 * The & 15 removes sign extension: -1 >> 4 is still -1, and masking it gives 15.
	 */
	public static String byteArrayToString(byte[] data)
	{
		if (data == null)
			return null;

		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data)
		{
			sb.append(NibbleToChar((b >> 4) & 15));		// high nibble
			sb.append(NibbleToChar(b & 15));
		}
		return sb.toString();
	}


	/**
	 * Accepts hex digits in either case and returns null at the first invalid one. An odd trailing
	 * character is ignored, so "ABC" gives {0xAB}.
	 */
	public static byte[] stringToByteArray(String s)
	{
		int len;
		byte[] result = new byte[len = s.length() / 2];
		for (int i = 0; i < len; i++)
		{
			int hiNibble = CharToNibble(s.charAt(i * 2));
			if (hiNibble == -1)
				return null;

			int loNibble = CharToNibble(s.charAt((i * 2) + 1));
			if (loNibble == -1)
				return null;

			// For example, 'a' and '5' give (10 << 4) | 5 = 0xA5, which is stored as the byte -91.
			result[i] = (byte)((hiNibble << 4) | loNibble);
		}
		return result;
	}


	/**
	 * Each call starts a new thread. A Throwable thrown by the task is logged and ends that thread
	 * quietly.
	 */
	public static void runInBackground(final Runnable runnable)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					runnable.run();
				}
				catch (Throwable e)
				{
					Ugi.log("Uncaught exception in runInBackground", e);
				}
			}
		}).start();
	}


	/**
	 * Depends on init() having set mainThreadHandler. Exceptions from the task are logged so they
	 * do not reach the looper.
	 */
	public static void runOnMainThread(final Runnable runnable)
	{
		mainThreadHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					runnable.run();
				}
				catch (Throwable e)
				{
					Ugi.log("Uncaught exception in runOnMainThread", e);
				}
			}
		});
	}


	/**
	 * Behaves like runOnMainThread but runs after delayInMs milliseconds, and logs with the same
	 * message.
	 */
	public static void runOnMainThreadDelayed(long delayInMs, final Runnable runnable)
	{
		mainThreadHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					runnable.run();
				}
				catch (Throwable e)
				{
					Ugi.log("Uncaught exception in runOnMainThread", e);
				}
			}
		}, delayInMs);
	}



	/**
	 * The file is written only for an HTTP 200 reply. The callback receives only the status, so
	 * the caller must check for 200 before trusting the file.
	 */
	public static void loadUrlToFile(final String urlString, final File file, final String method, final byte[] requestData, final String contentType, final boolean verboseDebug, final LoadUrlToFileCompletion callback)
	{
		runInBackground(new Runnable()
		{
			@Override
			public void run()
			{
				// These one-element final arrays act as out-parameters that the blocking helper
				// fills in and the posted Runnable reads.
				final int[] responseCode = new int[1];
				final String[] responseMessage = new String[1];
				Util.loadUrlToByteArrayOrFile(urlString, method, requestData, contentType ,verboseDebug, responseCode, responseMessage, file);
				Util.runOnMainThread(new Runnable()
				{
					@Override
					public void run()
					{
						callback.exec(responseCode[0], responseMessage[0]);
					}
				});
			}
		});
	}


	/**
	 * Logging follows the server's debug level. Verbose mode is passed down when the level's
	 * ordinal is at least that of Verbose, and the outcome is logged on the main thread before the
	 * callback runs.
	 */
	public static void loadUrlToByteArray(final String urlString, final String method, final byte[] requestData, final String contentType, final LoadUrlToByteArrayCompletion callback)
	{
		// Log?
		if (UgiServer.getSingleton().isDebugLevelOrAbove(UgiServer.DebugLevels.OneLine))
		{
			Ugi.log("LOAD URL: " + method + ": " + urlString + (requestData != null ? (": " + requestData.length + " bytes passed") : ""));
			if (UgiServer.getSingleton().isDebugLevelOrAbove(UgiServer.DebugLevels.Verbose) && (requestData != null))
				Ugi.log("    " + new String(requestData));
		}


		// Go
		loadUrlToByteArrayLow(urlString, method, requestData, contentType, UgiServer.getSingleton().getDebugLevel().ordinal() >= UgiServer.DebugLevels.Verbose.ordinal(), new LoadUrlToByteArrayCompletion()
		{
			// Any code other than 200 is logged as an error, including 0 from a failed connection.
			// At Data level the body is decoded with the platform default charset.
			@Override
			public void exec(byte[] data, int responseCode, String responseMessage)
			{
				// Result
				if (responseCode != HttpURLConnection.HTTP_OK)
					{ if (UgiServer.getSingleton().isDebugLevelOrAbove(UgiServer.DebugLevels.Error)) Ugi.log("   ERROR: " + responseCode + ": " + responseMessage); }
				else if (UgiServer.getSingleton().isDebugLevelOrAbove(UgiServer.DebugLevels.Data))
				{
					if ((data != null) && (data.length > 0))
						Ugi.log("   RETURN: " + data.length + " bytes: " + new String(data));
					else
						Ugi.log("   RETURN: no data");
				}
				else if (UgiServer.getSingleton().isDebugLevelOrAbove(UgiServer.DebugLevels.OneLine))
				{
					if ((data != null) && (data.length > 0))
						Ugi.log("   RETURN: " + data.length + " bytes");
				}

				callback.exec(data, responseCode, responseMessage);
			}
		});
	}


	static void loadUrlToByteArrayLow(final String urlString, final String method, final byte[] requestData, final String contentType, final boolean verboseDebug, final LoadUrlToByteArrayCompletion callback)
	{
		runInBackground(new Runnable()
		{
			@Override
			public void run()
			{
				final int[] responseCode = new int[1];
				final String[] responseMessage = new String[1];
				// Passing a null file makes the shared helper return either byte[] or null, so
				// this cast holds.
				final byte[] data = (byte[])loadUrlToByteArrayOrFile(urlString, method, requestData, contentType ,verboseDebug, responseCode, responseMessage, null);
				Util.runOnMainThread(new Runnable()
				{
					@Override
					public void run()
					{
						callback.exec(data, responseCode[0], responseMessage[0]);
					}
				});
			}
		});
	}


	/**
	 * Used by both loaders. With a file, it returns that file on 200 and null otherwise. Without
	 * one, it returns the body bytes, reading the error stream for codes other than 200. An
	 * IOException is logged and null is returned, and the connection is disconnected in every
	 * case.
	 */
	private static Object loadUrlToByteArrayOrFile(String urlString, String method, byte[] requestData, String contentType, boolean verboseDebug, int[] responseCode, String[] responseMessage, File file)
	{
		HttpURLConnection conn = null;

		try
		{
			// Connect
			conn = (HttpURLConnection)(new URL(urlString).openConnection());
			conn.setRequestMethod(method);

			// Send anything?
			if (requestData != null)
			{
				if (contentType != null)
					conn.setRequestProperty("Content-Type", contentType);
				conn.setDoOutput(true);
				conn.getOutputStream().write(requestData);
			}

			// Log request?
			if (verboseDebug)
			{
				Ugi.log("REQUEST: " + method + ": " + urlString + (requestData != null ? (", " + requestData.length + " bytes") : ""));
				if (conn.getHeaderFields() == null)
					Ugi.log("   (No header fields)");
				else
					for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet())
						Ugi.log("   HEADER: " + h.getKey() + " = " + h.getValue());
			}

			// Get results
			conn.connect();
			responseCode[0] = conn.getResponseCode();
			responseMessage[0] = conn.getResponseMessage();

			// Log response status
			if (file != null)
				{ if (verboseDebug) Ugi.log("RESPONSE CODE: " + responseCode[0]); }

			// Save file?
			if (file != null)
			{
				if (responseCode[0] == HttpURLConnection.HTTP_OK)
					steamToFile(conn.getInputStream(), file);
				else
					return null;
				// The finally block still runs after this return, so the connection is
				// disconnected.
				return file;
			}

			// Get data
			InputStream is;
			// Any code other than 200, including other 2xx codes, reads the error stream. For a
			// 4xx or 5xx status, getInputStream would throw.
			if (responseCode[0] == HttpURLConnection.HTTP_OK)
				is = conn.getInputStream();
			else
				is = conn.getErrorStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// A reply with no body (a 204, say) has no error stream, and gives empty data.
			if (is != null)
				copyStreamToStream(is, baos);
			byte[] data = baos.toByteArray();

			// Log response
			if (verboseDebug)
				Ugi.log("RESPONSE CODE: " + responseCode[0] + ", data: " + data.length + " bytes");

			// Return data
			return data;
		}
		catch (IOException e)
		{
			Ugi.log("Can't load URL: " + urlString + ": " + e.getMessage());
			return null;
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
	}



	/**
	 * The string is encoded as UTF-8 and replaces any existing contents of the file.
	 */
	public static void stringToFile(File file, String s) throws IOException
	{
		byteArrayToFile(file, s.getBytes("UTF-8"));
	}


	/**
	 * The stream is closed even when the write throws, and the write's exception still reaches the
	 * caller.
	 */
	public static void byteArrayToFile(File file, byte[] data) throws IOException
	{
		FileOutputStream os = null;

		try
		{
			os = new FileOutputStream(file);
			os.write(data);
		}
		finally
		{
			silentClose(os);
		}
	}


	/**
	 * Only the output stream is closed here. The caller owns is.
	 */
	public static void steamToFile(InputStream is, File file) throws IOException
	{
		OutputStream os = null;

		try
		{
			os = new FileOutputStream(file);
			copyStreamToStream(is, os);
		}
		finally
		{
			silentClose(os);
		}
	}


	/**
	 * The whole file is held in memory.
	 */
	public static byte[] byteArrayFromFile(File file) throws IOException
	{
		InputStream is = null;

		try
		{
			is = new FileInputStream(file);
			return byteArrayFromStream(is);
		}
		finally
		{
			silentClose(is);
		}
	}


	/**
	 * Any IOException, such as a missing file, gives null.
	 */
	public static String stringFromFile(File file)
	{
		try
		{
			return stringFromBytes(byteArrayFromFile(file));
		}
		catch (IOException e)
		{
			return null;
		}
	}


	/**
	 * Children are deleted before their directory because File.delete fails on a non-empty
	 * directory. Results of delete are ignored.
	 */
	public static void recursiveDelete(File root)
	{
		if (root.isDirectory())
			deleteAllFilesInDir(root);
		root.delete();
	}


	public static void deleteAllFilesInDir(File dir)
	{
		// listFiles returns null on an I/O error, which this treats as nothing to delete.
		File files[] = dir.listFiles();
		if (files != null)
			for (File f : files)
				recursiveDelete(f);
	}


	public static void logFiles(File root, boolean recursive)
	{
		if (root.exists())
		{
			Ugi.log("------ Dump files at " + root.getAbsolutePath());
			logFiles2(root, 2, recursive);
		}
		else
			Ugi.log("------ Dump files at " + root.getAbsolutePath() + " ---- DOES NOT EXIST");
	}


	/**
	 * "%" + level + "c" pads a space to level columns. At level 2 the line is two spaces, then 'd'
	 * or a space, three spaces, the size right-aligned in 6 columns, and the name. Each deeper
	 * level is indented 4 more.
	 */
	private static void logFiles2(File file, int level, boolean recursive)
	{
		Ugi.log(String.format("%" + level + "c%c   %6d   %s", ' ', file.isDirectory() ? 'd' : ' ', file.length(), file.getName()));
		if (recursive && file.isDirectory())
		{
			File [] files = file.listFiles();
			if (files != null)
				for (File f : files)
					logFiles2(f, level + 4, true);
		}
	}


	public static String stringFromBytes(byte[] array)
	{
		if (array == null)
			return null;

		try
		{
			return new String(array, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			Ugi.log("stringFromBytes", e);
			return null;
		}
	}


	/**
	 * A failure is logged and returns "" rather than null.
	 */
	public static String jsonObjectToString(Object json, boolean prettyPrint)
	{
		try
		{
			Gson gson = prettyPrint ? new GsonBuilder().setPrettyPrinting().create() : new Gson();
			return gson.toJson(json);
		}
		catch (Exception e)
		{
			Ugi.log("Util.jsonObjectToString: " + json, e);
			return "";
		}
	}


	public static void jsonObjectToFile(Object json, File file)
	{
		FileOutputStream os = null;
		try
		{
			os = new FileOutputStream(file);
			// OutputStreamWriter uses the platform default charset, unlike stringToFile's UTF-8.
			// Closing w flushes buffered characters before the finally block closes os again.
			// Failures are only logged.
			Writer w = new OutputStreamWriter(os);
			Gson gson = new Gson();
			gson.toJson(json, w);
			w.close();
		}
		catch (IOException e)
		{
			Ugi.log("While saving " + file.getAbsolutePath());
		}
		finally
		{
			silentClose(os);
		}
	}


	/**
	 * Returns null if the file cannot be opened or its JSON is malformed.
	 */
	public static <T> T jsonObjectFromFile(File file, Class clazz)
	{
		FileInputStream is = null;
		try
		{
			is = new FileInputStream(file);
			return jsonObjectFromStream(is, clazz);
		}
		catch (IOException e)
		{
			Ugi.log("While loading " + file.getAbsolutePath());
			return null;
		}
		finally
		{
			silentClose(is);
		}
	}


	public static <T> T jsonObjectFromByteArray(byte[] array, Class clazz)
	{
		InputStream is = new ByteArrayInputStream(array);
		return jsonObjectFromStream(is, clazz);
	}


	/**
	 * Because T is inferred at the call site, a clazz that does not match surfaces as a
	 * ClassCastException there. Only JsonSyntaxException is caught, and the stream is left open
	 * for the caller to close.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T jsonObjectFromStream(InputStream is, Class clazz)
	{
		try
		{
			Reader r = new InputStreamReader(is);
			Gson gson = new Gson();
			return (T) gson.fromJson(r, clazz);
		}
		catch (JsonSyntaxException e)
		{
			Ugi.log("While parsing", e);
			return null;
		}
	}


	/**
	 * Returns true once every entry has been extracted. Any exception is logged and returns false,
	 * and entries already written are kept.
	 */
	public static boolean unzipFile(File fileZip, File destDir)
	{
		InputStream is = null;
		OutputStream os = null;

		try
		{
			is = new FileInputStream(fileZip);
			ZipInputStream zis = new ZipInputStream(is);
			String destPath = destDir.getCanonicalPath();

			ZipEntry ze = zis.getNextEntry();
			while (ze != null)
			{
				String fileName = ze.getName();
				File newFile = new File(destDir, fileName);
				String newPath = newFile.getCanonicalPath();
				// Canonical paths resolve "..", so an entry such as "../x" is rejected. The
				// separator suffix stops a sibling like "/data/out2" from passing as inside
				// "/data/out".
				if (!newPath.equals(destPath) && !newPath.startsWith(destPath + File.separator))
					throw new IOException("Zip entry outside of destination directory: " + fileName);
				if (ze.isDirectory())
				{
					// mkdir creates a single level, so a parent directory must come from an
					// earlier entry. Otherwise opening the file throws and extraction stops.
					newFile.mkdir();
				}
				else
				{
					os = new FileOutputStream(newFile);
					// zis signals end of stream at the end of the current entry, so only that
					// entry's bytes are copied.
					copyStreamToStream(zis, os);
					os.close();
				}
				ze = zis.getNextEntry();
			}

			zis.closeEntry();
			zis.close();
			return true;
		}
		catch (Exception e)
		{
			Ugi.log("unzipping file", e);
		}
		finally
		{
			silentClose(is);
			silentClose(os);
		}

		return false;
	}



	/**
	 * Returns the total number of bytes copied and stops when read returns 0 or -1. Neither stream
	 * is closed.
	 */
	public static int copyStreamToStream(InputStream is, OutputStream os) throws IOException
	{
		int count = 0;
		byte[] buffer = new byte[4096];
		while (true)
		{
			int len = is.read(buffer);
			if (len <= 0)
				break;
			count += len;
			os.write(buffer, 0, len);
		}
		return count;
	}


	public static byte[] byteArrayFromStream(InputStream is) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		copyStreamToStream(is, baos);
		return baos.toByteArray();
	}


	public static String stringFromStream(InputStream is) throws IOException
	{
		byte[] data = byteArrayFromStream(is);
		// This uses the platform default charset, not the UTF-8 that stringFromBytes uses.
		return new String(data);
	}


	/**
	 * Each byte is cast to a char, so multi-byte UTF-8 is not decoded. The '\n' is dropped and a
	 * '\r' is kept. End of stream returns what was read, which is "" if nothing was.
	 */
	public static String readLine(InputStream is) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		while (true)
		{
			int c = is.read();
			if (c == -1)
				break;
			char chr = (char)c;
			if (c == '\n')
				break;
			sb.append(chr);
		}
		return sb.toString();
	}


	/**
	 * Null is ignored. The same pattern is repeated below for OutputStream, Reader and Writer.
	 */
	public static void silentClose(InputStream is)
	{
		if (is != null)
			try
			{
				is.close();
			}
			catch (IOException e)
			{
				Ugi.log("silentClose", e);
			}
	}


	public static void silentClose(OutputStream os)
	{
		if (os != null)
			try
			{
				os.close();
			}
			catch (IOException e)
			{
				Ugi.log("silentClose", e);
			}
	}


	public static void silentClose(Reader r)
	{
		if (r != null)
			try
			{
				r.close();
			}
			catch (IOException e)
			{
				Ugi.log("silentClose", e);
			}
	}


	public static void silentClose(Writer w)
	{
		if (w != null)
			try
			{
				w.close();
			}
			catch (IOException e)
			{
				Ugi.log("silentClose", e);
			}
	}


	/**
	 * Returns 0 to 15 for a hex digit in either case, and -1 for any other character.
	 */
	private static int CharToNibble(char c)
	{
		if ((c >= '0') && (c <= '9'))
			return c - '0';
		if ((c >= 'a') && (c <= 'f'))
			return c - 'a' + 10;
		if ((c >= 'A') && (c <= 'F'))
			return c - 'A' + 10;
		return -1;
	}



	/**
	 * Meant only for 0 to 15. For example, 10 gives 'A' and 15 gives 'F'.
	 */
	private static char NibbleToChar(int nibble)
	{
		if (nibble < 10)
			return (char) ('0' + nibble);
		return (char) ('A' - 10 + nibble);
	}



	/**
	 * Set by init() and used by both main-thread helpers.
	 */
	private static Handler mainThreadHandler;

}
