/*
 * Loads a list of themes from a remote JSON file on a single background thread and hands the
 * result back on the main thread. A successful download is cached on disk, and the cache is read
 * whenever the network is down or the download fails. Parsing also fills the static package name
 * and action fields that gotolauncher uses later. The static helpers open store pages, the privacy
 * policy, the uninstall screen and a share chooser. cancelLoading and loadOtherTheme both go
 * through one shared instance, so each new load cancels the one before it.
 */
package com.example.theme4;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

class ThemeFactory {

    /**
     * Callbacks are always run on the main thread through mHandler. onError covers both "no data
     * from web or cache" and "data that could not be parsed".
     */
    interface ThemeLoadListener {
        void onSuccess(List<ThemeItem> themeItemList);

        void onError();
    }

    /**
     * The time field defaults to creation time, but parseTheme overwrites it with the JSON value,
     * which is 0 when absent.
     */
    static class ThemeItem {
        String packageName = "";
        long time = System.currentTimeMillis();
        String name = "";
        String thumb = "";
    }

    private static final String _URL = "https://203.0.113.10/ss.json";
    private static final String _URL_POLICY = "http://203.0.113.10/privacypolicy.html";
    /**
     * Both fields stay null until parseTheme reads a "main" entry. They are then kept across loads
     * until the next parse replaces them.
     */
    static String _PACKAGENAME;
    static String _THEMEACTION;

    /**
     * Created eagerly, so its Handler is bound to the main looper no matter which thread first
     * touches the class.
     */
    private static ThemeFactory _instance = new ThemeFactory();

    static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        } catch (Exception e) {
            // Any failure, such as a missing service, counts as offline, and the load then falls
            // back to the cache.
            return false;
        }
    }

    static void cancelLoading() {
        _instance.cancel();
    }

    static void loadOtherTheme(Context context, ThemeLoadListener listener) {
        _instance.load(context, listener);
    }

    private Handler mHandler;
    private ExecutorService mExecutorService;
    private volatile boolean mIsRunning;

    private ThemeFactory() {
        mHandler = new Handler(Looper.getMainLooper());
        mIsRunning = false;
    }

    /**
     * shutdown does not interrupt a task already running; it lets the task finish. The task's
     * posted callbacks check isShutdown and are then dropped, which is what makes a cancel take
     * effect.
     */
    private void cancel() {
        if (mExecutorService != null && (mIsRunning || !mExecutorService.isShutdown())) {
            mExecutorService.shutdown();
        }
    }

    private void load(Context context, ThemeLoadListener listener) {
        // The previous executor is shut down before being replaced, so its late results are
        // ignored rather than delivered alongside the new ones.
        cancel();
        mIsRunning = true;

        mExecutorService = Executors.newSingleThreadExecutor();
        // The callbacks capture this local rather than the field. This way they test their own
        // executor, even after a later load has assigned a new one to mExecutorService.
        final ExecutorService executor = mExecutorService;
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                String data = null;
                // The web is tried first, and a fresh response overwrites the cache. The cache is
                // only read when the device is offline or the download returns null.
                if (isNetworkAvailable(context)) {
                    data = loadFromWeb(_URL);
                    if (data != null) {
                        cacheThemesJson(context, data);
                    }
                }
                if (data == null) {
                    data = readCacheThemesJson(context);
                }

                if (data == null) {
                    showError(executor, listener);
                } else {
                    // Parsing runs on the worker thread. Only the delivery of the result is posted
                    // to the main thread.
                    final List<ThemeItem> themeList = parseTheme(context, data);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A cancelled load, as on destroy or on a newer load, calls back no more.
                            if (executor.isShutdown()) return;
                            // A null list means the JSON was malformed. An empty list, for example
                            // when every theme is already installed, still goes to onSuccess.
                            if (themeList == null) {
                                listener.onError();
                            } else {
                                listener.onSuccess(themeList);
                            }
                        }
                    });
                }
                // This is cleared even after an error, so cancel then relies only on the
                // executor's shutdown state.
                mIsRunning = false;
            }
        });
    }

    void showError(final ExecutorService executor, ThemeLoadListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (executor.isShutdown()) return;
                listener.onError();
            }
        });
    }

    private List<ThemeItem> parseTheme(Context context, String data) {
        List<ThemeItem> themeItemList = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(data);
            if (json.has("main")) {
                String base64Main = json.getString("main");
                // "main" holds Base64 text whose decoded form is itself a JSON object carrying
                // "package" and "action". A missing key in it throws, and the whole parse returns
                // null.
                String main = new String(Base64.decode(base64Main.getBytes(), Base64.DEFAULT));
                JSONObject mainJson = new JSONObject(main);
                _PACKAGENAME = mainJson.getString("package");
                _THEMEACTION = mainJson.getString("action");

            }
            // "themes" is required. Without it getJSONArray throws, and the method returns null
            // instead of a partial list.
            JSONArray themes = json.getJSONArray("themes");
            for (int i = 0, len = themes.length(); i < len; i++) {
                JSONObject theme = themes.getJSONObject(i);
                String packageName = theme.optString("pack");
                // Themes whose package is installed and enabled are left out, so only themes the
                // user lacks are offered.
                if (isInsalled(context, packageName)) continue;
                ThemeItem themeItem = new ThemeItem();
                themeItem.packageName = packageName;
                themeItem.name = theme.optString("title");
                themeItem.thumb = theme.optString("thumb");
                themeItem.time = theme.optLong("time");

                themeItemList.add(themeItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // The list order is flipped, for example [A, B, C] from the JSON becomes [C, B, A].
        if (themeItemList.size() > 1) {
            Collections.reverse(themeItemList);
        }

        return themeItemList;
    }

    /**
     * A package that is not found, or that is installed but disabled, counts as not installed.
     * Null arguments do too.
     */
    static boolean isInsalled(Context context, String packageName) {
        if (context == null || packageName == null) return false;

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return info != null && info.applicationInfo != null && info.applicationInfo.enabled;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Returns the response body only for HTTP 200. Any other code, or any exception, yields null,
     * which the caller treats as "use the cache".
     */
    private String loadFromWeb(String fullUrl) {
        HttpURLConnection conn = null;

        try {
            URL url = new URL(fullUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-length", "0");
            conn.setUseCaches(true);
            conn.setAllowUserInteraction(false);
            // Both timeouts are 100 seconds, so a stalled server can hold the worker thread for up
            // to about 200 seconds.
            conn.setConnectTimeout(100000);
            conn.setReadTimeout(100000);
            conn.connect();
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                StringBuffer jsonBuffer = new StringBuffer();
                BufferedReader br = null;

                try {
                    br = new BufferedReader(new InputStreamReader(is));
                    String s = "";

                    // readLine strips line breaks, so the body is joined into one string with no
                    // newlines. JSON parsing does not need them.
                    while ((s = br.readLine()) != null) {
                        jsonBuffer.append(s);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    try {
                        if (br != null) {
                            br.close();
                        }
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }

                return jsonBuffer.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return null;
    }

    /**
     * Tries the store app first with request code 12. If no activity can handle the market scheme,
     * it opens the web store page instead, with no result expected.
     */
    static void gotoTheme(Activity context, ThemeItem themeItem) {
        if (themeItem == null) return;
        try {
            context.startActivityForResult(
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + themeItem.packageName)
                    ), 12);
        } catch (Exception e) {
            context.startActivity(
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + themeItem.packageName)
                    )
            );
        }
    }

    /**
     * Same flow as the ThemeItem overload, but with request code 11, so onActivityResult can tell
     * the two callers apart.
     */
    static void gotoTheme(Activity context, String packageName) {
        if (packageName == null) return;
        try {
            context.startActivityForResult(
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + packageName)
                    ), 11);
        } catch (Exception e) {
            context.startActivity(
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
                    )
            );
        }
    }

    static void gotolauncher(Activity context) {
        if (context == null) return;
        try {
            context.startActivity(
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + _PACKAGENAME)
                    ));
            // The clipboard is only written after the market intent starts; the web fallback path
            // skips it.
            writeTheme(context);
        } catch (Exception e) {
            context.startActivity(
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + _PACKAGENAME)
                    )
            );
        }
    }

    /**
     * Failures, such as no browser being available, are silently ignored.
     */
    static void privacyPolicy(Activity context) {
        if (context == null) return;
        try {
            context.startActivity(
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(_URL_POLICY)));
        } catch (Exception e) {
        }
    }

    static void uninstall(Activity context) {
        if (context == null) return;
        try {
            // Asks the system to uninstall this app's own package. The user still has to confirm
            // in the system dialog.
            context.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + context.getPackageName())));
        } catch (Exception e) {
        }
    }

    static void shareTheme(Activity context) {
        if (context == null) return;
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            // The share text comes from a string resource formatted with this app's package name.
            sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.sns_share_theme, context.getPackageName()));
            context.startActivity(Intent.createChooser(sendIntent, "Via"));
        } catch (Exception e) {
        }
    }

    static List<String> getScreenShots(Context context) {
        try {
            String[] assets = context.getAssets().list("screen");
            if (assets != null && assets.length > 0) {
                // Arrays.asList returns a fixed-size list, so callers cannot add or remove
                // entries. A missing or empty "screen" asset folder yields a new empty ArrayList
                // instead.
                return Arrays.asList(assets);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    private String readCacheThemesJson(Context context) {
        String content = null;

        // Same path as in cacheThemesJson (cache dir/.cache/.response.json). The two methods must
        // agree on it for the fallback to find the saved response.
        File cacheDir = new File(context.getCacheDir(), ".cache");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        File cache = new File(cacheDir, ".response.json");

        if (cache.exists()) {
            try {
                // Read errors are swallowed and leave content null, so the load reports onError.
                content = readFromFile(cache);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return content;
    }

    private void cacheThemesJson(Context context, String data) {
        File cacheDir = new File(context.getCacheDir(), ".cache");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        File cache = new File(cacheDir, ".response.json");

        writeToFile(cache, data);
    }

    @SuppressLint("NewApi")
    private void writeToFile(File cache, String data) {
        // API 26 and up writes with java.nio Files, truncating any older cache. On failure it
        // drops through to the stream write.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Files.write(Paths.get(cache.getAbsolutePath()), data.getBytes("UTF-8"),
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                return;
            } catch (Exception e) {
                // fall back to the stream-based write below
            }
        }
        try {
            InputStream is = new ByteArrayInputStream(data.getBytes("UTF-8"));
            OutputStream os = new FileOutputStream(cache);
            // For a ByteArrayInputStream, available() is the full byte count, so this single read
            // copies the whole payload.
            byte[] buff = new byte[is.available()];
            is.read(buff);
            os.write(buff);
            is.close();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    private String readFromFile(File file) throws IOException {
        String ret = null;

        if (file.exists()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Decodes with the platform default charset. An empty result falls through to the
                // line reader below.
                ret = new String(Files.readAllBytes(Paths.get(file.getAbsolutePath())));
                if (!ret.isEmpty()) {
                    return ret;
                }
            }
            StringBuilder text = new StringBuilder();
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                // The fallback reader re-adds a newline after every line, including the last one.
                text.append('\n');
            }
            br.close();

            ret = text.toString();
        }

        return ret;
    }

    /**
     * Copies this app's package name to the clipboard under the label "package". Any failure is
     * ignored.
     */
    static void writeTheme(Context context) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("package", context.getPackageName());
            clipboard.setPrimaryClip(clip);
        } catch (Exception e) {
        }
    }
}
