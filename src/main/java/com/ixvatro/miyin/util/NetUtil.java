/*
 * Downloads URLs to files on worker threads and reports progress to an ICallBack through the
 * static Handler mHandler. It also offers blocking helpers that fetch an HTTP GET stream, save it
 * to a file, read it as text, and check for a connected Wi-Fi network. downLoad records the URL in
 * downingHash and starts a thread that posts ON_DOWNLOAD_START. The thread then runs
 * saveDataFromNet, which calls getStreamFromNet and then saveStream, removes the URL and posts OK
 * or FAIL. handleMessage unpacks each message and calls the matching callback method, while
 * getString follows the same fetch path but reads the body with getStringFromStream.
 */
package com.ixvatro.miyin.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 网络操作工具类
 *
 */
public class NetUtil {

    private static final String TAG = "ImageLoader";

    /**
     * Values of Message.what that downLoad posts and handleMessage switches on; they must stay
     * distinct.
     */
    private static final int ON_DOWNLOAD_OK = 1;
    private static final int ON_DOWNLOAD_FAIL = 2;
    private static final int ON_DOWNLOAD_START = 3;
    private static final int ON_DOWNLOADING = 4;

    /**
     * URLs whose download thread is still running, wrapped as a synchronized set because worker
     * threads remove entries while callers add them. Each outcome (success, false result or
     * exception) removes the URL, so a later downLoad of the same URL starts a fresh download.
     */
    private static Set<String> downingHash = Collections.synchronizedSet(new HashSet<String>());

    public static void init(){

    }

    /**
     * A null callBack returns at once and nothing is downloaded. Callback methods run on the
     * thread mHandler was created on, not on the worker thread.
     */
    public static void downLoad(String url, String filePath, final ICallBack callBack) {
        if (callBack == null) {
            return;
        }
        // A URL already in progress gets only an ON_DOWNLOADING notice and no thread; the later
        // caller never receives OK or FAIL, which go only to the first caller's callback.
        if(downingHash.contains(url)) {
            mHandler.obtainMessage(ON_DOWNLOADING, callBack).sendToTarget();
        }else {
            downingHash.add(url);
            new Thread() {

                @Override
                public void run() {
                    try {
                        mHandler.obtainMessage(ON_DOWNLOAD_START, callBack).sendToTarget();
                        // Blocks this worker for the whole fetch and write; false means a status
                        // other than 200 or a failed write.
                        boolean isOk = saveDataFromNet(url, filePath);
                        downingHash.remove(url);
                        if (isOk) {
                            // The URL, not filePath, is what handleMessage passes to onDownloadOK;
                            // the return skips the failure message below.
                            mHandler.obtainMessage(ON_DOWNLOAD_OK, new Object[]{callBack, url})
                                    .sendToTarget();
                            return;
                        }

                    } catch (Exception e) {
                        // An exception anywhere in the try ends here and falls through to the FAIL
                        // message, so the callback hears of it either way.
                        Log.e(TAG, "getImageFromNet error", e);
                    }
                    mHandler.obtainMessage(ON_DOWNLOAD_FAIL, callBack).sendToTarget();
                    // After a false result the URL was already removed above, so this second
                    // remove finds nothing.
                    downingHash.remove(url);
                }
            }.start();
        }
    }

    /**
     * ON_DOWNLOAD_OK carries an Object[] of callback and URL, while the other three codes carry
     * the callback alone, so each case casts msg.obj to match what downLoad posted.
     */
    private static Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ON_DOWNLOAD_OK: {
                    Object[] datas = (Object[]) msg.obj;
                    ICallBack callBack = (ICallBack) datas[0];
                    // OK and FAIL wrap the callback in try/catch so a throwing callback is only
                    // logged; START and DOWNLOADING have no try, so an exception there leaves
                    // handleMessage.
                    try {
                        callBack.onDownloadOK((String) datas[1]);
                    } catch (Exception e) {
                        Log.e(TAG, "callBack.onLoadedFail() error", e);
                    }
                    break;
                }
                case ON_DOWNLOAD_FAIL: {
                    ICallBack callBack = (ICallBack) msg.obj;
                    try {
                        callBack.onDownloadFail();
                    } catch (Exception e) {
                        Log.e(TAG, "callBack.onLoadedFail() error", e);
                    }
                    break;
                }
                case ON_DOWNLOAD_START:
                    ICallBack callBack = (ICallBack) msg.obj;
                    callBack.onDownloadStart();
                    break;
                case ON_DOWNLOADING:
                    // Reuses the callBack variable declared in the START case, since case labels
                    // without braces share one switch scope.
                    callBack = (ICallBack) msg.obj;
                    callBack.onDownloading();
                    break;
            }
        }

    };

    /**
     * 下载回调
     *
     *
     */
    public interface ICallBack {

        /**
         * 开始下载
         */
        void onDownloadStart();

        /**
         * 下载中
         */
        void onDownloading();

        /**
         * 下载成功
         *
         * @param path
         */
        void onDownloadOK(String path);

        /**
         * 下载失败
         */
        void onDownloadFail();

    }

    /**
     * Returns the body stream only for status 200 and null for any other status, so callers must
     * check for null; connection errors and a bad URL throw instead.
     */
    public static InputStream getStreamFromNet(String dataUrl) throws Exception {
        Log.d(TAG, "getStreamFromNet:" + dataUrl);
        URL url = new URL(dataUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        // Only the connect phase is bounded, at 6000 ms; no read timeout is set.
        conn.setConnectTimeout(6000);
        InputStream inputStream = null;
        if (conn.getResponseCode() == 200) {
            inputStream = conn.getInputStream();
        } else {
            Log.w(TAG, "getStreamFromNet ResponseCode:" + conn.getResponseCode());
        }
        return inputStream;
    }

    /**
     * A non-200 response returns false without touching saveFilePath; otherwise the result is
     * saveStream's, which also closes the stream.
     */
    public static boolean saveDataFromNet(String dataUrl, String saveFilePath)
            throws Exception {
        InputStream inputStream = getStreamFromNet(dataUrl);
        if (inputStream != null) {
            return saveStream(inputStream, saveFilePath);
        }
        return false;
    }

    /**
     * Returns null when the request throws or the status is not 200, otherwise the decoded body
     * text.
     */
    public static String getString(String urlstr) {
        Log.d(TAG, "getString start:" + urlstr);
        InputStream inStream = null;
        try {
            inStream = getStreamFromNet(urlstr);
        } catch (Exception e) {
            Log.e(TAG, "getString error", e);
        }
        if (inStream != null) {
            return getStringFromStream(inStream);
        }
        return null;
    }

    /**
     * Reads line by line through a 16 KB buffer using the platform default charset. Because a
     * newline follows every line, CRLF endings become LF and a body without a final newline gains
     * one. On a read error the text read so far is returned, and the finally block closes the
     * stream.
     */
    public static String getStringFromStream(InputStream inStream) {
        BufferedReader buffer = null;
        buffer = new BufferedReader(new InputStreamReader(inStream), 16 * 1024);
        StringBuilder total = new StringBuilder();
        String line = "";
        try {
            while ((line = buffer.readLine()) != null) {
                total.append(line + "\n");
            }
        } catch (IOException e) {
            Log.e(TAG, "getStringFromStream error", e);
        } finally {
            try {
                inStream.close();
            } catch (IOException e) {
                Log.e(TAG, "getStringFromStream error", e);
            }
        }

        return total.toString();

    }

    /**
     * Copies 1024 bytes at a time and returns true only when the input reached end of stream with
     * no exception. FileOutputStream truncates an existing file, so a failed copy can leave it
     * partly written. The finally block closes output then input and ignores close errors.
     */
    public static boolean saveStream(InputStream inStream, String savePath) {
        FileOutputStream outStream = null;
        boolean isOk = false;
        try {
            outStream = new FileOutputStream(savePath);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
            isOk = true;
        } catch (Exception e) {
            Log.e(TAG, "saveStream error", e);
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
                inStream.close();
            } catch (IOException e) {
            }
        }
        return isOk;
    }

    /**
     * Returns true at the first network whose type name equals WIFI ignoring case and that is
     * connected; a missing service or an empty or null list gives false.
     */
    public static boolean isWifiActive(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getTypeName().equalsIgnoreCase("WIFI")
                            && info[i].isConnected()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
