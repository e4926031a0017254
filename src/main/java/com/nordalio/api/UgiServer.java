package com.nordalio.api;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Contains the logic for talking to the nordaLio API and file loader server.
 */
public class UgiServer {
    /**
     * One shared instance; the private constructor keeps every caller on the same base URL, debug
     * level and cancel-token list.
     */
    private static final UgiServer singleton = new UgiServer();

    public static UgiServer getSingleton() {
        return singleton;
    }

    private UgiServer() {
    }

    /**
     * Prepended to every API path, and read again by loadFileWithProgress through the singleton
     * when each download starts, so a change applies to later requests only.
     */
    private String serverUrlBase = "https://api.nordalio.com";

    public String getServerUrlBase() {
        return serverUrlBase;
    }

    public void setServerUrlBase(String serverUrlBase) {
        this.serverUrlBase = serverUrlBase;
    }


    /**
     * Order matters: isDebugLevelOrAbove compares ordinals, so each level includes every level
     * declared before it.
     */
    public static enum DebugLevels {
        /**
         * don't log anything
         */
        None,
        /**
         * log errors
         */
        Error,
        /**
         * one line per request/response
         */
        OneLine,
        /**
         * one line per request/response plus request and response data
         */
        Data,
        /**
         * like data plus full headers
         */
        Verbose
    }

    private DebugLevels debugLevel = DebugLevels.None;

    public DebugLevels getDebugLevel() {
        return debugLevel;
    }

    public void setDebugLevel(DebugLevels debugLevel) {
        this.debugLevel = debugLevel;
    }

    /**
     * True when the configured level is at or after the given level in declaration order, e.g.
     * Data passes a check for OneLine but not for Verbose.
     */
    public boolean isDebugLevelOrAbove(DebugLevels level) {
        return debugLevel.ordinal() >= level.ordinal();
    }

    /**
     * callback
     *
     * @param <T>
     */
    public static interface ApiJsonCompletion<T> {
        public void exec(T result, int responseCode);
    }

    /**
     * callback
     */
    public static interface ApiGenericCompletion {
        public void exec(byte[] result, int responseCode, String responseMessage);
    }

    /**
     * invokes a URL and calls the completion callback with the result.
     */
    public void apiGeneric(String path, String method, byte[] postData, final ApiGenericCompletion completion) {
        // Full headers are logged only at Verbose; the byte count of the reply is logged from Data
        // up.
        Util.loadUrlToByteArrayLow(serverUrlBase + path, method, postData,  "application/json; charset=utf-8", isDebugLevelOrAbove(DebugLevels.Verbose), new Util.LoadUrlToByteArrayCompletion() {
            @Override
            public void exec(byte[] result, int responseCode, String responseMessage) {
                if (isDebugLevelOrAbove(DebugLevels.Data)) {
                    // A null result is logged as 0 bytes rather than being dereferenced.
                    Ugi.log("   RETURN: " + (result != null ? result.length : 0) +" bytes");
                }
                completion.exec(result, responseCode, responseMessage);
            }
        });
    }

    /**
     * Executes a JSON API call, parses the result, and calls the completion callback.
     * If the call fails or returns no data, the completion callback is invoked with a null result.
     *
     * @param <T>
     * @param path  API path (starts with /)
     * @param method   http method
     * @param postData
     * @param dataClass the java class for the result. this class should be declared final.
     * @param completion
     */
    public <T> void apiCommonJson(String path, String method, byte[] postData, final Class dataClass, final ApiJsonCompletion<T> completion) {
        apiGeneric(path, method, postData, new ApiGenericCompletion() {
            @Override
            public void exec(byte[] responseData, int responseCode, String responseMessage) {
                // Any status other than 200, including other 2xx codes, yields a null result; the
                // status is still passed on so callers can tell failure kinds apart.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    if (isDebugLevelOrAbove(DebugLevels.Error)) {
                        Ugi.log("   SERVER ERROR: " + responseCode);
                    }
                    completion.exec(null, responseCode);
                } else if (responseData == null) {
                    completion.exec(null, responseCode);
                } else {
                    // The cast to T is unchecked; dataClass must match the T the completion
                    // expects, or the callback fails on use.
                    Object result = Util.jsonObjectFromByteArray(responseData, dataClass);
                    completion.exec((T) result, responseCode);
                }
            }
        });
    }


    /**
     * Executes a JSON GET API.  See apiCommonJson for parameters and return values.
     *
     * @param path  API path (starts with /)
     * @param dataClass the java class for the result. this class should be declared final.
     * @param completion
     */
    public void apiGet(String path, final Class dataClass, final ApiJsonCompletion<?> completion) {
        if (isDebugLevelOrAbove(DebugLevels.OneLine)) {
            Ugi.log("GET: " + path);
        }
        apiCommonJson(path, "GET", null, dataClass, completion);
    }

    /**
     * Executes a JSON POST API.  See apiCommonJson for parameters and return values.
     *
     * @param path  API path (starts with /)
     * @param sentObject        object to send as parameters
     * @param resultClass the java class for the result. should be declared final.
     * @param completion
     */
    public void apiPost(String path, Object sentObject, final Class resultClass, final ApiJsonCompletion<?> completion) {
        if (isDebugLevelOrAbove(DebugLevels.OneLine)) {
            // Logged as PUT although the request is sent as POST.
            Ugi.log("PUT: " + path);
        }
        String jsonData = Util.jsonObjectToString(sentObject, false);
        if (isDebugLevelOrAbove(DebugLevels.Data)) {
            Ugi.log("   PARAMS: "+ jsonData);
        }
        // getBytes() uses the platform default charset while the content type claims UTF-8; the
        // two match only where the default is UTF-8.
        apiCommonJson(path, "POST", jsonData.getBytes(), resultClass, completion);
    }

    /**
     * url-encode a component of a URL.
     * @param component
     * @return the encoded component, or the component unchanged if encoding fails
     */
    public static String urlEncode(String component) {
        try {
            // Encodes for form-style query components, so a space becomes '+' rather than %20.
            return URLEncoder.encode(component, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Ugi.log("urlEncode: " + component, e);
            return component;
        }
    }

    /**
     * callback
     */
    public static interface LoadFileCompletion {
        /**
         *
         * @param responseCode http response code
         * @param message http response message or error message
         */
        public void exec(int responseCode, String message);
    }

    /**
     * executes a file 'download'.
     * @param path
     * @param outputFile file to write the results to. if invocation completed without errors. Otherwise, no guarantee is made about the state of the file.
     * @param completion
     */
    public void loadFile(String path, final File outputFile, final LoadFileCompletion completion) {
        if (isDebugLevelOrAbove(DebugLevels.OneLine)) {
            Ugi.log("LOAD FILE: " + path);
        }
        Util.loadUrlToFile(serverUrlBase + path, outputFile, "GET", null, null, isDebugLevelOrAbove(DebugLevels.Verbose), new Util.LoadUrlToFileCompletion() {
            @Override
            public void exec(int responseCode, String message) {
                if (isDebugLevelOrAbove(DebugLevels.OneLine)) {
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        Ugi.log("LOAD FILE: " + path + " -- " + outputFile.length()+" bytes");
                    } else {
                        Ugi.log("LOAD FILE: " + path + " -- error " + responseCode + " -- " + message);
                    }
                }
                completion.exec(responseCode, message);
            }
        });
    }

    /**
     * like {@link #loadFile(String, File, com.nordalio.api.UgiServer.LoadFileCompletion)} but shows
     * a progress bar with a % done display, and provides a cancel button.
     *
     * @param context
     * @param path
     * @param outputFile
     * @param title
     * @param completion
     */
    public void loadFileWithCancel(Context context, final String path, final File outputFile, String title, final LoadFileWithProgressCompletion completion) {
        // Any earlier file is removed first, so a leftover file cannot be mistaken for this
        // download's result.
        outputFile.delete();
        // One-element array so the cancel Runnable, built before the download starts, can read the
        // token assigned just after.
        final Object[] token = new Object[1];
        final Object dialog = UgiUiUtil.showCancel(context, title, "0%", new Runnable() {
            @Override
            public void run() {
                loadFileCancel(token[0]);
            }
        });
        token[0] = loadFileWithProgress(path, outputFile, new LoadFileWithProgressCompletion() {
            @Override
            public void exec(int result, String message, boolean cancelled) {
                UgiUiUtil.hideUI(dialog);
                completion.exec(result, message, cancelled);
            }
        }, new LoadFileProgressCallback() {
            @Override
            public void exec(final int bytesRead, final int totalBytes) {
                // Progress arrives on the background thread; the dialog is updated on the main
                // thread.
                Util.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // total may be 0 or unknown (-1)
                        int pct = totalBytes > 0 ? (int) ((long)bytesRead * 100L / totalBytes) : 0;
                        UgiUiUtil.updateAlert(dialog, pct + "%");
                    }
                });

            }
        }
        );
    }

    public static interface LoadFileWithProgressCompletion {
        /**
         * callback
         *
         * @param responseCode http response code; -1 on exception, 0 if cancelled.
         * @param responseMessage http response message, if fetched successfully, otherwise the exception message (null if cancelled).
         * @param cancelled boolean was cancelled
         */
        public void exec(int responseCode, String responseMessage, boolean cancelled);
    }

    public static interface LoadFileProgressCallback {
        public void exec(int read, int total);
    }


    private final Random tokenRandom = new Random();
    private final List<Long> loadFileTokens = Collections.synchronizedList(new ArrayList<Long>());


    /**
     * flexible technique for loading a file.
     * @param path
     * @param outputFile
     * @param completion
     * @param fileProgressCallback
     * @return token that can be passed to {@link #loadFileCancel(Object)}
     */
    public Object loadFileWithProgress(final String path, final File outputFile, final LoadFileWithProgressCompletion completion, final LoadFileProgressCallback fileProgressCallback) {
        if (isDebugLevelOrAbove(DebugLevels.OneLine)) {
            Ugi.log("LOAD FILE: " + path + " -- start");
        }
        // A random long identifies this download; cancelling removes it from loadFileTokens, which
        // the copy loop checks before every read.
        final long token = tokenRandom.nextLong();
        // loadFileTokens is read from the background thread and changed from others, so it is a
        // synchronized list.
        loadFileTokens.add(token);
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                InputStream in = null;
                FileOutputStream out = null;
                try {
                    try {
                        URL url = new URL(UgiServer.getSingleton().getServerUrlBase() + path);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("GET");
                        conn.connect();
                        final int responseCode = conn.getResponseCode();
                        final String responseMessage = conn.getResponseMessage();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            // -1 when the server sends no length; the size check after the copy
                            // is then skipped.
                            final int contentLength = conn.getContentLength();
                            fileProgressCallback.exec(0, conn.getContentLength());

                            in = conn.getInputStream();
                            out = new FileOutputStream(outputFile);

                            long count = 0;
                            byte[] buff = new byte[4096];
                            int len;
                            // Stops on cancellation or end of stream; a read of 0 also ends the
                            // loop.
                            while (loadFileTokens.contains(token) && (len = in.read(buff)) > 0) {
                                count +=len;
                                out.write(buff, 0, len);
                                // count is narrowed to int, so files over 2 GB report a wrong
                                // progress value.
                                fileProgressCallback.exec((int) count, contentLength);
                            }
                            if (loadFileTokens.contains(token)) {
                                if (isDebugLevelOrAbove(DebugLevels.OneLine)) {
                                    Ugi.log("LOAD FILE: " + path + " -- finish, "+outputFile.length()+" bytes" + (contentLength != outputFile.length() ? " -- expected "+contentLength+" bytes" : ""));
                                }
                            } else {
                                if (isDebugLevelOrAbove(DebugLevels.OneLine)) {
                                    Ugi.log("LOAD FILE: " + path + " -- cancelled");
                                }
                                // On cancel the token is already gone, and the partial file is
                                // left on disk.
                                Util.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Cancellation reports code 0 and a null message, as
                                        // LoadFileWithProgressCompletion documents.
                                        completion.exec(0, null, true);
                                    }
                                });
                                return;
                            }
                            // A file whose size differs from a sent Content-Length is removed, yet
                            // the completion still gets 200; callers should check the file exists.
                            if (contentLength != -1 && contentLength != outputFile.length()) {
                                outputFile.delete();
                            }
                        } else {
                            if (isDebugLevelOrAbove(DebugLevels.OneLine)) {
                                Ugi.log("LOAD FILE: " + path + " -- error " + responseCode + " -- " + responseMessage);
                            }
                            outputFile.delete();
                        }
                        Util.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // The token is dropped on the main thread just before the
                                // callback, so a late cancel there has no effect.
                                loadFileTokens.remove(token);
                                completion.exec(responseCode, responseMessage, false);
                            }
                        });
                    } catch (final IOException e) {
                        if (isDebugLevelOrAbove(DebugLevels.OneLine)) {
                            Ugi.log("LOAD FILE: " + path + " -- exception " + e.getMessage());
                        }
                        outputFile.delete();
                        Util.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                loadFileTokens.remove(token);
                                completion.exec(-1, e.getMessage(), false);
                            }
                        });
                    }
                } finally {
                    // The input stream is not closed here; disconnect below releases the
                    // connection.
                    Util.silentClose(out);
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
        return token;
    }

    /**
     * stop the load file with progress operation.
     * @param token value returned by {@link #loadFileWithProgress(String, File, com.nordalio.api.UgiServer.LoadFileWithProgressCompletion, com.nordalio.api.UgiServer.LoadFileProgressCallback)}.
     */
    public void loadFileCancel(Object token) {
        // Removing a token not in the list, or a non-Long, has no effect.
        loadFileTokens.remove(token);
    }

    /**
     * this class is responsible for downloads a json object from the api, and periodically refreshing
     * the object. 
     * 
     * instantiate this class; loading starts immediately. Whenever the data changes, the listeners
     * will be called. 
     * 
     * data and response may have the 'null' value. 
     * 
     * call {@link #setPath(String)} to change the channel/group. 
     * 
     * @param <JsonClass>
     */
    public static class FileLoader<JsonClass> {
        /**
         * Set when the path changes mid-request so the finished response is dropped and the new
         * path loaded instead.
         */
        private boolean channelChangedSinceLoad = false;
        private boolean loading = false;
        private int responseCode;
        final private List<Runnable> listeners;
        final private Class jsonClass;
        private String path;

        /**
         * Retry delays: 10 s while nothing has ever loaded, 5 min after an error once data exists,
         * 6 h after success.
         */
        private final int RELOAD_AFTER_ERROR_WITH_NEVER_SUCCESSFUL_SECONDS = 10; // 10 seconds
        private final int RELOAD_AFTER_ERROR_WITH_PREVIOUSLY_SUCCESSFUL_SECONDS = 300; // 5 minutes
        private final int RELOAD_AFTER_SUCCESS_SECONDS = 21600; // 6 hours

        /**
         * downloaded data
         * @return null if load not successful or not finished.
         */
        public JsonClass getData() {
            return data;
        }

        private JsonClass data;
        private boolean everSucceeded = false;

        /**
         *
         * @return http response status response code
         */
        public int getResponseCode() {
            return responseCode;
        }

        /**
         *
         * @param path
         * @param dataClass should be declared final
         */
        public FileLoader(String path, Class dataClass) {
            this.path = path;
            this.jsonClass = dataClass;
            listeners = new ArrayList<Runnable>();
            // Loading starts from the constructor, so listeners added later learn of the first
            // result only through addListener's immediate call or the next change.
            load();
        }


        /**
         * set the path portion of the URL, to switch the loader to a new group, store, etc.
         * @param path
         */
        public void setPath(String path) {
            this.path = path;
            // Old data is cleared and listeners told at once, so views do not show the previous
            // path's content.
            data = null;
            this.channelChangedSinceLoad = true;
            load();
            callListeners();
        }

        /**
         * the runnable will be called whenever any data is changed, and once immediately if data is already loaded.
         * @return the listener
         */
        public Runnable addListener(Runnable listener) {
            listeners.add(listener);
            // Only non-null data triggers the immediate call; failed or pending loads wait for
            // callListeners.
            if (data != null) {
                listener.run();
            }
            return listener;
        }

        /**
         * stop listening for changes on a given listener
         * @param listener
         */
        public void removeListener(Runnable listener) {
            listeners.remove(listener);
        }

        /**
         * calls all the listeners.
         * if you wish to trigger the listeners for some reason, call this method.
         */
        protected void callListeners() {
            // A copy, so a listener may add or remove listeners while running.
            for (Runnable listener : new ArrayList<Runnable>(listeners)) {
                listener.run();
            }
        }

        /**
         * ensures that the data has been loaded.
         * <p/>
         * will download the feed periodically (usually 6 hours) and call any listeners anytime the
         * feed is updated.
         *
         */
        public void load() {
            // only one request at a time please!
            if (loading) {
                return;
            }
            loading = true;
            channelChangedSinceLoad = false;
            // Raw ApiJsonCompletion, so result arrives as Object and is cast below.
            UgiServer.getSingleton().apiGet(path, jsonClass, new ApiJsonCompletion() {
                @Override
                public void exec(Object result, int responseCode) {
                    // Cleared before the path check so the follow-up load() is not blocked by the
                    // guard.
                    loading = false;

                    if (channelChangedSinceLoad) {
                        // if the channel changed, do another load.
                        load();
                        return;
                    }

                    FileLoader.this.responseCode = responseCode;
                    // A failed request replaces earlier good data with null, so whether a load
                    // ever succeeded is kept apart from the data.
                    data = (JsonClass) result;
                    everSucceeded |= (data != null);

                    callListeners();

                    int nextLoad = getReloadDelaySeconds(everSucceeded, responseCode == HttpURLConnection.HTTP_OK);
                    // Each completed load schedules exactly one more, keeping a single reload
                    // chain per loader; a setPath during the wait does not cancel it.
                    Util.runOnMainThreadDelayed(nextLoad * 1000, new Runnable() {
                        @Override
                        public void run() {
                            load();
                        }
                    });
                }
            });
        }

        protected int getReloadDelaySeconds(boolean everSucceeded, boolean lastRequestSucceeded){
            if (everSucceeded) {
                if (lastRequestSucceeded) {
                    return RELOAD_AFTER_SUCCESS_SECONDS;
                } else {
                    return RELOAD_AFTER_ERROR_WITH_PREVIOUSLY_SUCCESSFUL_SECONDS;
                }
            } else {
                return RELOAD_AFTER_ERROR_WITH_NEVER_SUCCESSFUL_SECONDS;
            }
        }

    }
    
}
