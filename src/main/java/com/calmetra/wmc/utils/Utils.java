package com.calmetra.wmc.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.os.Bundle;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.config.ConfigurationCache;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * General helpers shared by the whole application.
 */
public final class Utils {

    private static final String TAG = "Utils";

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    private static int sKeyboardHeightPortrait = 0;

    private Utils() {
    }

    private static Context ctx() {
        return WmcApplication.getContext();
    }

    /* ---------------------------------------------------------------- collections */

    @SafeVarargs
    public static <T> ArrayList<T> toArrayList(T... array) {
        ArrayList<T> list = new ArrayList<T>();
        if (array != null) {
            Collections.addAll(list, array);
        }
        return list;
    }

    public static <T> ArrayList<T> toArrayList(Collection<? extends T> collection) {
        return collection == null ? new ArrayList<T>() : new ArrayList<T>(collection);
    }

    public static <T> HashSet<T> toHashSet(T[] array) {
        HashSet<T> set = new HashSet<T>();
        if (array != null) {
            Collections.addAll(set, array);
        }
        return set;
    }

    public static <T> HashSet<T> toHashSet(Collection<? extends T> collection) {
        return collection == null ? new HashSet<T>() : new HashSet<T>(collection);
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(Collection<?> collection, Class<T[]> arrayClass) {
        int size = collection == null ? 0 : collection.size();
        T[] array = (T[]) Array.newInstance(arrayClass.getComponentType(), size);
        if (collection != null) {
            int i = 0;
            for (Object o : collection) {
                array[i++] = (T) o;
            }
        }
        return array;
    }

    @SuppressWarnings("unchecked")
    public static <T> void addArrayToCollection(Collection<T> collection, Object[] array) {
        if (collection == null || array == null) {
            return;
        }
        for (Object o : array) {
            collection.add((T) o);
        }
    }

    public static boolean isArrayEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isArrayEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /** Adds the item only when it is not null. */
    public static <T> boolean safeAdd(Collection<T> collection, T item) {
        if (collection == null || item == null) {
            return false;
        }
        return collection.add(item);
    }

    public static <K, V> K getFirstKeyByValue(Map<K, V> map, V value, K defaultKey) {
        if (map != null) {
            for (Map.Entry<K, V> entry : map.entrySet()) {
                if (value == null ? entry.getValue() == null : value.equals(entry.getValue())) {
                    return entry.getKey();
                }
            }
        }
        return defaultKey;
    }

    public static <K, V> Set<K> getKeysByValue(Map<K, V> map, V value) {
        Set<K> keys = new HashSet<K>();
        if (map != null) {
            for (Map.Entry<K, V> entry : map.entrySet()) {
                if (value == null ? entry.getValue() == null : value.equals(entry.getValue())) {
                    keys.add(entry.getKey());
                }
            }
        }
        return keys;
    }

    /** Returns the constant of enumClass named value, or defaultValue when there is none. */
    public static <T extends Enum<T>> T stringToEnum(Class<T> enumClass, String value, T defaultValue) {
        if (enumClass == null || value == null) {
            return defaultValue;
        }
        try {
            return Enum.valueOf(enumClass, value.trim());
        } catch (IllegalArgumentException e) {
            for (T constant : enumClass.getEnumConstants()) {
                if (constant.name().equalsIgnoreCase(value.trim())) {
                    return constant;
                }
            }
            return defaultValue;
        }
    }

    /* ---------------------------------------------------------------- strings */

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.toString().trim().length() == 0;
    }

    public static boolean stringEndsWithAny(String string, String... suffixes) {
        if (string == null || suffixes == null) {
            return false;
        }
        String lower = string.toLowerCase(Locale.US);
        for (String suffix : suffixes) {
            if (suffix != null && lower.endsWith(suffix.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /** The character without its accent, e.g. 'É' gives 'E'. */
    public static char toAscii(char c) {
        String s = allCharsToAscii(String.valueOf(c));
        return s.length() > 0 ? s.charAt(0) : c;
    }

    /** The text with its accents removed, e.g. "Élodie" gives "Elodie". */
    public static String allCharsToAscii(String text) {
        if (text == null) {
            return null;
        }
        String normalized = Normalizer.normalize(text, Normalizer.Form.NFD);
        return normalized.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Capitalizes the text according to the given input type flag
     * (InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, _WORDS or _CHARACTERS).
     */
    public static String capitalize(String text, int inputTypeFlag) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        switch (inputTypeFlag) {
            case android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS:
                return text.toUpperCase(Locale.getDefault());
            case android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS: {
                StringBuilder sb = new StringBuilder(text.length());
                boolean start = true;
                for (char c : text.toCharArray()) {
                    sb.append(start ? Character.toUpperCase(c) : c);
                    start = Character.isWhitespace(c);
                }
                return sb.toString();
            }
            default:
                return Character.toUpperCase(text.charAt(0)) + text.substring(1);
        }
    }

    /**
     * Shortens the text to at most maxLength characters, keeping its first keepStart characters,
     * "..." and its end.
     */
    public static String ellipsize(String text, int maxLength, int keepStart) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        String dots = "...";
        int keepEnd = Math.max(0, maxLength - keepStart - dots.length());
        return text.substring(0, keepStart) + dots + text.substring(text.length() - keepEnd);
    }

    public static boolean isLink(String text) {
        return text != null && android.util.Patterns.WEB_URL.matcher(text.trim()).matches();
    }

    public static String md5(String text) {
        return digest("MD5", text);
    }

    public static String sha1(String text) {
        return digest("SHA-1", text);
    }

    private static String digest(String algorithm, String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] bytes = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** Compares the days of two dates: negative when first's day comes before second's, 0 on the same day. */
    public static int compare(Date first, Date second) {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        return day.format(first).compareTo(day.format(second));
    }

    /* ---------------------------------------------------------------- dates and times */

    public static Date getCurrentDate() {
        return new Date();
    }

    /** Milliseconds from second to first. */
    public static long difference(Date first, Date second) {
        if (first == null || second == null) {
            return 0;
        }
        return first.getTime() - second.getTime();
    }

    /** Whether both dates lie within range milliseconds of each other. */
    public static boolean isHourRange(Date first, Date second, long range) {
        if (first == null || second == null) {
            return false;
        }
        return Math.abs(first.getTime() - second.getTime()) <= range;
    }

    /** The time of the day (e.g. 14:05) of the date. */
    public static String getFormattedTime(Date date) {
        if (date == null) {
            return "";
        }
        return android.text.format.DateFormat.getTimeFormat(ctx()).format(date);
    }

    public static String getFormattedTime(long timestamp) {
        return getFormattedTime(new Date(timestamp));
    }

    /** The time only for today's dates, else the date and the time. */
    public static String getFormattedDate(Date date) {
        if (date == null) {
            return "";
        }
        if (isToday(date)) {
            return getFormattedTime(date);
        }
        return android.text.format.DateFormat.getDateFormat(ctx()).format(date) + " " + getFormattedTime(date);
    }

    public static String getFormattedDate(long timestamp) {
        return getFormattedDate(new Date(timestamp));
    }

    /** A time key precise to the minute: two dates in the same minute give the same text. */
    public static String getFormatedTime(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat("yyyyMMddHHmm", Locale.US).format(date);
    }

    /**
     * The time of the day of a date of today, else its date (short form); with alwaysDisplayTime
     * the time of the day whatever the date. So the two are equal only for a date of today.
     */
    public static String getSimpleFormatedTime(Date date, boolean alwaysDisplayTime) {
        if (date == null) {
            return "";
        }
        if (alwaysDisplayTime || isToday(date)) {
            return getFormattedTime(date);
        }
        return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
    }

    public static String getSimpleFormatedTime(Date date) {
        return getSimpleFormatedTime(date, false);
    }

    public static String getSimpleFormatedTime(long timestamp, boolean alwaysDisplayTime) {
        return getSimpleFormatedTime(new Date(timestamp), alwaysDisplayTime);
    }

    /** The time passed since the date, e.g. "5 min" or the date itself past a day. */
    public static String getFormatedTimeDiff(Date date) {
        if (date == null) {
            return "";
        }
        return android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(),
                System.currentTimeMillis(), android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static String getFormatedTimeDiff(long timestamp) {
        return getFormatedTimeDiff(new Date(timestamp));
    }

    /** A duration in seconds as m:ss, or h:mm:ss past an hour. */
    public static String durationToString(long seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }

    private static boolean isToday(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
    }

    /* ---------------------------------------------------------------- files */

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    public static String getExternalStorageDirectory() {
        File dir = ctx().getExternalFilesDir(null);
        if (dir == null) {
            dir = Environment.getExternalStorageDirectory();
        }
        return dir.getAbsolutePath();
    }

    public static boolean createDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean deleteDir(String path) {
        return path != null && deleteDir(new File(path));
    }

    public static boolean deleteDir(File dir) {
        if (dir == null || !dir.exists()) {
            return false;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return dir.delete();
    }

    /** Names of the files in the folder whose name ends with the extension. */
    public static String[] listFiles(String folder, final String extension) {
        File dir = new File(folder);
        if (!dir.isDirectory()) {
            return null;
        }
        final String suffix = extension.startsWith(".") ? extension : "." + extension;
        return dir.list((d, name) -> name.endsWith(suffix));
    }

    /** Names of all the files in the folder. */
    public static String[] listFiles(String folder) {
        File dir = new File(folder);
        return dir.isDirectory() ? dir.list() : null;
    }

    public static boolean copyFile(String source, String destination) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(destination);
            copy(in, out);
            return true;
        } catch (IOException e) {
            ReportManagerAPI.warn(TAG, "copyFile failed: " + e.getMessage());
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    public static boolean copyDataBaseToPath(String source, String folder, String fileName) {
        createDir(folder);
        return copyFile(source, folder + File.separator + fileName);
    }

    public static File storeFile(String path, byte[] data) {
        if (path == null || data == null) {
            return null;
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            return file;
        } catch (IOException e) {
            ReportManagerAPI.warn(TAG, "storeFile failed: " + e.getMessage());
            return null;
        } finally {
            closeQuietly(out);
        }
    }

    /** Copies the asset to the app's files folder under fileName, returning its path. */
    public static String storeTemporaryFile(String asset, String fileName, boolean overwrite) throws IOException {
        File file = new File(ctx().getFilesDir(), fileName);
        if (file.exists() && !overwrite) {
            return file.getAbsolutePath();
        }
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = ctx().getAssets().open(asset);
            out = new FileOutputStream(file);
            copy(in, out);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        return file.getAbsolutePath();
    }

    public static String storeTemporaryFile(String asset, String fileName) throws IOException {
        return storeTemporaryFile(asset, fileName, false);
    }

    /** Copies the content behind the uri to the app's cache folder, returning its path or null. */
    public static String storeTemporaryFile(Uri uri, String fileName, boolean overwrite) {
        if (uri == null) {
            return null;
        }
        File file = new File(ctx().getCacheDir(), fileName);
        if (file.exists() && !overwrite) {
            return file.getAbsolutePath();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = ctx().getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(file);
            copy(in, out);
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            ReportManagerAPI.warn(TAG, "storeTemporaryFile failed: " + e.getMessage());
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    public static boolean zipFiles(String zipFilePath, String[] files) {
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(zipFilePath));
            for (String path : files) {
                if (path == null) {
                    continue;
                }
                File file = new File(path);
                if (!file.isFile()) {
                    continue;
                }
                out.putNextEntry(new ZipEntry(file.getName()));
                InputStream in = new FileInputStream(file);
                try {
                    copy(in, out);
                } finally {
                    closeQuietly(in);
                }
                out.closeEntry();
            }
            return true;
        } catch (IOException e) {
            ReportManagerAPI.warn(TAG, "zipFiles failed: " + e.getMessage());
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /** A size in bytes as a label, e.g. 1536 gives "1.5 KB". */
    public static String getFileSizeLabel(long size) {
        if (size < 1024) {
            return size + " B";
        }
        double kb = size / 1024.0;
        if (kb < 1024) {
            return String.format(Locale.US, "%.1f KB", kb);
        }
        double mb = kb / 1024.0;
        if (mb < 1024) {
            return String.format(Locale.US, "%.1f MB", mb);
        }
        return String.format(Locale.US, "%.1f GB", mb / 1024.0);
    }

    /** The file path behind a file or media uri. */
    public static String getFilePath(Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        FileStorePath path = getFilePathFromGalleryUri(uri);
        return path != null ? path.getPath() : null;
    }

    /** The local file behind a file uri or a media store uri, or null. */
    public static FileStorePath getFilePathFromGalleryUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return new FileStorePath(uri.getPath());
        }
        if (!MediaStore.AUTHORITY.equals(uri.getAuthority())) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = ctx().getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                String path = index >= 0 ? cursor.getString(index) : null;
                if (!TextUtils.isEmpty(path)) {
                    return new FileStorePath(path);
                }
            }
        } catch (Exception e) {
            ReportManagerAPI.warn(TAG, "getFilePathFromGalleryUri failed: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static Uri getFileUriFromPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        return Uri.fromFile(new File(path));
    }

    public static boolean isValidXml(InputStream is) {
        if (is == null) {
            return false;
        }
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(is, null);
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // read through
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Opens the file with the app that handles its mime type. */
    public static void openFile(Activity activity, Fragment fragment, FileStorePath path, String mimeType) {
        if (path == null) {
            return;
        }
        openFile(activity, fragment, FileStore.fullpath(path), mimeType);
    }

    public static void openFile(Activity activity, Fragment fragment, String path, String mimeType) {
        if (path != null && path.contains("://") && !path.startsWith("file://")) {
            FileStorePath storePath = new FileStorePath();
            if (storePath.parse(path)) {
                path = FileStore.fullpath(storePath);
            }
        }
        if (activity == null || path == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String type = mimeType;
        if (type == null) {
            String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(path);
            type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        intent.setDataAndType(Uri.fromFile(new File(path)), type != null ? type : "*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!hasActivityForIntent(intent)) {
            ReportManagerAPI.warn(TAG, "No activity opens " + path);
            return;
        }
        if (fragment != null) {
            fragment.startActivity(intent);
        } else {
            activity.startActivity(intent);
        }
    }

    public static void openVCardFile(Activity activity, Fragment fragment, String path, String fileName, int index) {
        openFile(activity, fragment, path, "text/x-vcard");
    }

    /* ---------------------------------------------------------------- resources */

    public static int getStringResourceByName(String name) {
        return getResourceByName(name, "string");
    }

    public static int getDrawableResourceByName(String name) {
        return getResourceByName(name, "drawable");
    }

    public static int getAttrResourceByName(String name) {
        return getResourceByName(name, "attr");
    }

    public static int getLayoutResourceByName(String name) {
        return getResourceByName(name, "layout");
    }

    private static int getResourceByName(String name, String type) {
        if (name == null) {
            return 0;
        }
        Context context = ctx();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String getMetaEntry(String key) {
        try {
            Context context = ctx();
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                Object value = info.metaData.get(key);
                return value != null ? value.toString() : null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no entry
        }
        return null;
    }

    /* ---------------------------------------------------------------- application and device */

    public static String getAppVersionName() {
        PackageInfo info = getPackageInfo();
        return info != null && info.versionName != null ? info.versionName : "";
    }

    public static int getApplicationVersionCode() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionCode : 0;
    }

    private static PackageInfo getPackageInfo() {
        try {
            Context context = ctx();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean packageExists(String packageName) {
        try {
            ctx().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isInstalledOnSdCard() {
        ApplicationInfo info = ctx().getApplicationInfo();
        return (info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
    }

    public static boolean hasActivityForIntent(Intent intent) {
        return intent != null && !ctx().getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static boolean isIntentPresent(Context context, Intent intent) {
        return intent != null && !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /** Whether an activity of the given class is created and not yet destroyed. */
    public static boolean isActivityRunning(Class<? extends Activity> activityClass) {
        ensureActivityTracking();
        synchronized (sStartedActivities) {
            Integer count = sAliveActivities.get(activityClass);
            if (count != null && count > 0) {
                return true;
            }
        }
        return activityClass.isInstance(BaseActivity.getCurrentActivity());
    }

    /** Whether one of the app's activities is on screen. */
    public static boolean isApplicationShown() {
        ensureActivityTracking();
        synchronized (sStartedActivities) {
            for (Integer count : sStartedActivities.values()) {
                if (count > 0) {
                    return true;
                }
            }
        }
        return BaseActivity.getCurrentActivity() != null;
    }

    private static final Map<Class<?>, Integer> sStartedActivities = new java.util.HashMap<Class<?>, Integer>();

    private static final Map<Class<?>, Integer> sAliveActivities = new java.util.HashMap<Class<?>, Integer>();

    /** The application whose activities are counted (a new process, or test, brings a new one). */
    private static Application sTrackedApplication;

    private static void count(Map<Class<?>, Integer> counts, Activity activity, int delta) {
        synchronized (sStartedActivities) {
            Integer count = counts.get(activity.getClass());
            counts.put(activity.getClass(), Math.max(0, (count == null ? 0 : count) + delta));
        }
    }

    static {
        ensureActivityTracking();
    }

    /** Counts the app's started activities per class, from their lifecycle callbacks. */
    private static synchronized void ensureActivityTracking() {
        Context context = ctx();
        Context app = context != null ? context.getApplicationContext() : null;
        if (!(app instanceof Application) || app == sTrackedApplication) {
            return;
        }
        sTrackedApplication = (Application) app;
        synchronized (sStartedActivities) {
            sStartedActivities.clear();
            sAliveActivities.clear();
        }
        ((Application) app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                count(sAliveActivities, activity, 1);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                count(sStartedActivities, activity, 1);
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                count(sStartedActivities, activity, -1);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                count(sAliveActivities, activity, -1);
            }
        });
    }

    public static boolean isApplicationInForeground() {
        return isApplicationShown();
    }

    public static boolean isScreenOn() {
        PowerManager pm = (PowerManager) ctx().getSystemService(Context.POWER_SERVICE);
        return pm == null || pm.isInteractive();
    }

    public static boolean isFragmentValid(Fragment fragment) {
        return fragment != null && fragment.isAdded() && fragment.getActivity() != null
                && !fragment.getActivity().isFinishing() && !fragment.isRemoving();
    }

    public static URI getMyPhoneNumber() {
        return ConfigurationCache.INSTANCE.getPreferredIdentity();
    }

    public static int getMemClass() {
        ActivityManager am = (ActivityManager) ctx().getSystemService(Context.ACTIVITY_SERVICE);
        return am != null ? am.getMemoryClass() : 16;
    }

    public static void vibrateDevice() {
        Vibrator vibrator = (Vibrator) ctx().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(300);
        }
    }

    public static void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) ctx().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }

    public static void showMessage(Context context, String message, int duration) {
        if (context != null) {
            Toast.makeText(context, message, duration).show();
        }
    }

    public static void restartActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.recreate();
    }

    /** The prefix of the files of a logs report: the time it is made. */
    public static String getPrefixSendLogs() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_", Locale.US).format(new Date());
    }

    public static String getPhoneHardwareDescription(boolean forEmail) {
        String separator = forEmail ? "\n" : System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        sb.append("App version: ").append(getAppVersionName()).append(" (").append(getApplicationVersionCode()).append(")").append(separator);
        sb.append("Manufacturer: ").append(Build.MANUFACTURER).append(separator);
        sb.append("Model: ").append(Build.MODEL).append(separator);
        sb.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")").append(separator);
        return sb.toString();
    }

    public static int generateId() {
        return View.generateViewId();
    }

    /* ---------------------------------------------------------------- display and views */

    public static float convertDpToPixel(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx().getResources().getDisplayMetrics());
    }

    public static Point getDisplayDimensions(Context context) {
        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getSize(size);
        } else {
            size.x = context.getResources().getDisplayMetrics().widthPixels;
            size.y = context.getResources().getDisplayMetrics().heightPixels;
        }
        return size;
    }

    public static int getDisplayRotation() {
        WindowManager wm = (WindowManager) ctx().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm != null ? wm.getDefaultDisplay() : null;
        return display != null ? display.getRotation() : 0;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static boolean hasPermanentMenuKey() {
        return ViewConfiguration.get(ctx()).hasPermanentMenuKey();
    }

    public static int[] getViewLocation(View view) {
        int[] location = new int[2];
        if (view != null) {
            view.getLocationOnScreen(location);
        }
        return location;
    }

    public static void setTopMargin(View view, int margin) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).topMargin = margin;
            view.setLayoutParams(lp);
        }
    }

    public static void setImageViewAlpha(ImageView view, float alpha) {
        if (view != null) {
            view.setAlpha(alpha);
        }
    }

    /** The width and height of a contact photo scaled for a vCard. */
    public static int[] getScaledVCardPhotoSize() {
        int size = (int) convertDpToPixel(48);
        return new int[]{size, size};
    }

    public static void hideKeyboard(Activity activity) {
        if (activity != null) {
            View focus = activity.getCurrentFocus();
            hideKeyboard(focus != null ? focus : activity.getWindow().getDecorView());
        }
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(View view) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static int getKeyboardHeightPortrait() {
        if (sKeyboardHeightPortrait <= 0) {
            return (int) convertDpToPixel(250);
        }
        return sKeyboardHeightPortrait;
    }

    public static void setKeyboardHeightPortrait(int height) {
        sKeyboardHeightPortrait = height;
    }

    public static void lockDeviceOrientationInPortrait(Activity activity) {
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public static void unlockDeviceOrientation(Activity activity) {
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
}
