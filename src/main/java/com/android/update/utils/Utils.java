/*
 * Gathers static helpers for installing OTA packages: they write recovery command files, reboot
 * into recovery, read system properties by running getprop, inspect a package's
 * META-INF/com/android/metadata entry, copy packages in chunks that a caller can interrupt, and
 * clean download folders. copyFile copies only a zip whose metadata post-build line names this
 * device, build type and tags, and throws before touching the destination otherwise.
 * deleteDownloadedFiles records the folder it ended up cleaning in a static field that
 * getCurrentDownloadPath returns, so that getter gives null until a delete has run. The remaining
 * methods read and save preferences, resolve theme colours and layout direction, or show toasts.
 */
package com.android.update.utils;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.transition.Fade;
import android.transition.Transition;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.core.text.TextUtilsCompat;
import androidx.core.view.ViewCompat;

import com.android.update.R;
import com.android.update.Update;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AbstractFileFilter;

public class Utils {

    private static final String TAG = "OtaUpdateUtils";

    /**
     * getprop binary, run by getSystemProp with a single property name as its argument.
     */
    private static final String SYSTEM_PROPERTIES = "/system/bin/getprop";
    public static final String SYSTEM_BUILD = "ro.build.display.id";
    /**
     * Read by isAB, where only the exact value "true" counts as an A/B device.
     */
    private static final String SYSTEM_IS_AB = "ro.build.ab_update";

    /**
     * Service class name that RebootCheckWork pairs with the device-control package name to bind.
     */
    public static final String BOX_CONTROL_SER = "com.android.devicecontrol.services.OTAOperationsService";

    public static final String PREF_CHECK_CONFIGS_PERIODICALLY = "PREF_CHECK_CONFIGS_PERIODICALLY";
    public static final String PREF_ALLOW_LOCAL = "PREF_ALLOW_LOCAL";

    /**
     * Default target of the overloads that take no command path.
     */
    public static final String RECOVERY_COMMAND = "/cache/recovery/command";

    /**
     * Set only by deleteDownloadedFiles, so it stays null until that method first runs.
     */
    private static String currentDownloadPath;

    /**
     * Upper bound in bytes on each transfer in copyFile, so at most 1024 bytes move between two
     * cancel checks.
     */
    private static final int FILE_COPY_BUFFER_SIZE = 1024;

    /**
     * Returns true only when an active network exists and reports connected; the active network is
     * fetched twice, once for the null test and once for its state.
     */
    public static boolean isNetworkAvailableAndConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isNetworkAvailable = connectivityManager.getActiveNetworkInfo() != null;

        return isNetworkAvailable &&
                connectivityManager.getActiveNetworkInfo().isConnected();
    }

    public static void createUpdateCommand(String updatePackage, boolean wipeData) throws IOException {
        // Writes RECOVERY_COMMAND and asks for a cache wipe only for packages under /cache. For
        // example, "/cache/u.zip" gives true and "/data/ota/u.zip" gives false.
        createUpdateCommand(updatePackage, RECOVERY_COMMAND, wipeData, updatePackage.startsWith("/cache"));
    }

    /**
     * Same cache-wipe rule as the overload above, but writes to the given command path.
     */
    public static void createUpdateCommand(String updatePackage, String command, boolean wipeData) throws IOException {
        createUpdateCommand(updatePackage, command, wipeData, updatePackage.startsWith("/cache"));
    }

    /**
     * Builds one option per line: --update_package, then any wipe options, then --locale from the
     * default locale. For example, a /cache package with no data wipe below Android 11 on an en_US
     * device gives "--update_package=/cache/u.zip\n--wipe_cache\n--locale=en_US\n". The file is
     * overwritten rather than appended.
     */
    public static void createUpdateCommand(String updatePackage, String command, boolean wipeData, boolean wipeCache) throws IOException {
        StringBuilder cmd = new StringBuilder();

        cmd.append("--update_package=").append(updatePackage).append("\n");
        if (wipeData) {
            cmd.append("--wipe_data").append("\n");
            // From Android 11 (R) on, --wipe_cache is left out even when data is wiped.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                cmd.append("--wipe_cache").append("\n");
            }
        } else if (wipeCache) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                cmd.append("--wipe_cache").append("\n");
            }
        }
        cmd.append("--locale=").append(Locale.getDefault().toString()).append("\n");

        Log.i(TAG, "Command: " + cmd.toString());
        // Any IOException from the write propagates to the caller.
        FileUtils.writeStringToFile(new File(command), cmd.toString(), "UTF-8", false);
        Log.i(TAG, "Wrote " + cmd.toString().replace("\n", " ") + " to " + command);
    }

    /**
     * Unlike the path-based overloads, always pairs --wipe_cache with --wipe_data on every release
     * and never asks for a cache wipe on its own.
     */
    public static boolean createUpdateCommand(Context context, String updatePackage, boolean wipeData) {
        StringBuilder cmd = new StringBuilder();

        cmd.append("--update_package=").append(updatePackage).append("\n");
        if (wipeData) {
            cmd.append("--wipe_data").append("\n");
            cmd.append("--wipe_cache").append("\n");
        }
        cmd.append("--locale=").append(Locale.getDefault().toString()).append("\n");

        // save cmd in external cache dir
        String commandPath = new StringBuilder(context.getExternalCacheDir().getAbsolutePath())
                .append("/recovery/command").toString();
        File commandFile = new File(commandPath);
        // A write failure is logged and returns false.
        try {
            FileUtils.writeStringToFile(commandFile, cmd.toString(), "UTF-8", false);
        } catch (IOException e) {
            Log.e(TAG, "Cannot create " + commandFile.getAbsolutePath(), e);
            return false;
        }
        return true;
    }

    /**
     * setRebootReasonUpdate and setVersionBeforeReboot are called first because a successful
     * PowerManager.reboot does not return, so nothing after it would run.
     */
    public static void reboot() {
        SharedPreferences.setRebootReasonUpdate();
        SharedPreferences.setVersionBeforeReboot();
        PowerManager powerManager = (PowerManager) Update.getInstance().getSystemService(Context.POWER_SERVICE);
        powerManager.reboot("recovery");
    }

    public static Transition getTransition() {
        // A fade lasting 750 ms.
        Transition transition = new Fade();
        transition.setDuration(750L);
        return transition;
    }

    public static int getAccentColor(Context context) {
        TypedValue typedValue = new TypedValue();
        // Resolves the accent attribute against the context's theme; an unresolved attribute
        // yields colour 0 through getColor's default.
        TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[]{R.attr.colorAccent});
        int color = a.getColor(0, 0);
        // recycle hands the TypedArray back for reuse, so it must come after the last read.
        a.recycle();
        return color;
    }

    public static int getTextColorPrimary(Context context) {
        TypedValue typedValue = new TypedValue();
        TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[]{android.R.attr.textColorPrimary});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    public static void showToast(Context context, int resId) {
        Toast toast = Toast.makeText(context, resId, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Calculate an md5 sum for a given file
     *
     * @param file the file to read into the MD5 engine
     * @return the md5 sum as an ASCII string or null if an error occur
     */
    public static String calculateMd5sum(File file) {
        // try-with-resources closes the stream on both paths; a read error is logged and null is
        // returned.
        try (InputStream inputStream = new FileInputStream(file)) {
            // The 16-byte digest becomes 32 lowercase hex characters.
            return new String(Hex.encodeHex(DigestUtils.md5(inputStream)));
        } catch (IOException e) {
            Log.e(TAG, "Cannot calculate md5sum for " + file.getAbsolutePath(), e);
        }
        return null;
    }

    public static boolean isRtl() {
        int direction = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault());
        return direction == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Returns only the first line of getprop's output, or null if the process printed nothing
     * before its output ended.
     */
    public static String getSystemProp(String propName) throws IOException {

        Process process = Runtime.getRuntime().exec(new String[]{SYSTEM_PROPERTIES, propName});
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

        String line = reader.readLine();
        // also closes the process's streams
        process.destroy();

        return line;
    }

    /**
     * Compares the given string with ro.build.display.id; build must not be null, while a null
     * property result simply gives false.
     */
    public static boolean isEqual(String build) throws IOException {
        String systemBuild = getSystemProp(SYSTEM_BUILD);
        return build.equals(systemBuild);
    }

    public static boolean isAB(){
        boolean isAB;
        try {
            // Runs getprop twice, once for the null test and once for the comparison; any value
            // other than "true", including "false" or an empty line, gives false.
            isAB= getSystemProp(SYSTEM_IS_AB) != null && getSystemProp(SYSTEM_IS_AB).equals("true");
        } catch (IOException e) {
            // An IOException from running getprop is treated as a non-A/B device.
            Log.i(TAG,"Non existing property");
            isAB=false;
        }
        return isAB;
    }

    /**
     * Reads from the app's default SharedPreferences file.
     */
    public static boolean getBooleanPreference(Context context, String preference, boolean defaultValue) {
        android.content.SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(preference, defaultValue);
    }

    public static void saveBooleanPreference(Context context, String preference, boolean value) {
        android.content.SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // apply stores the value asynchronously and reports no failure.
        sharedPref.edit().putBoolean(preference, value).apply();
    }


    /**
     * Reads only the first META-INF/com/android/metadata entry and returns true when a line starts
     * with ota-type= and contains AB anywhere, e.g. "ota-type=AB". A missing entry, a non-zip file
     * or any exception yields false.
     */
    public static boolean isOtaAB(File upgradeFile) {
        boolean isAB = false;
        try (ZipFile zf = new ZipFile(upgradeFile)) {
            Enumeration<? extends ZipEntry> e = zf.entries();
            while (e.hasMoreElements()) {
                ZipEntry ze = e.nextElement();
                if (ze.getName().equals("META-INF/com/android/metadata")) {
                    InputStream ins = zf.getInputStream(ze);
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(ins));
                    String line = in.readLine();
                    while (line != null) {
                        if (line.startsWith("ota-type=") && line.contains("AB")) {
                            isAB = true;
                            break;
                        }

                        line = in.readLine();
                    }
                    ins.close();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAB;
    }
    /**
     * Scans the metadata entry like isOtaAB, but looks for a post-build= line that contains
     * Build.DEVICE, Build.TYPE and Build.TAGS as substrings, without checking their order or
     * position. For a device x, "post-build=.../x:.../user/release-keys" passes on a user build
     * with release-keys tags. Missing metadata, no matching line or any exception gives false.
     */
    private static boolean checkZip(String path) {
        // the package's post-build must match this device's name, build type and tags
        String device = Build.DEVICE;
        String type = Build.TYPE;
        String tag = Build.TAGS;
        boolean matchesDevice = false;
        try (ZipFile zip = new ZipFile(new File(path))) {
            Enumeration<? extends ZipEntry> enumeration = zip.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry entry = enumeration.nextElement();
                if (entry.getName().equals("META-INF/com/android/metadata")) {
                    InputStream ins = zip.getInputStream(entry);
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(ins));
                    String line = in.readLine();
                    while (line != null) {
                        if (line.startsWith("post-build=") && line.contains(device) && line.contains(type)
                                && line.contains(tag)) {
                            matchesDevice = true;
                            break;
                        }

                        line = in.readLine();
                    }
                    ins.close();
                    break;
                }
            }
            return matchesDevice;
        } catch (Exception e) {
            e.printStackTrace();
            return matchesDevice;
        }
    }


    /**
     * Copies src to dest through FileChannels. If oCheck is non-null and checkrunning returns true
     * before a chunk, copying stops early with no error and dest keeps a partial file, so callers
     * must tell a cancelled copy apart themselves. I/O errors propagate after the streams are
     * closed.
     */
    public static void copyFile(String src, String dest, CallbackChecker oCheck) throws Exception {
        // Packages that fail the metadata check are rejected before dest is touched.
        if (!checkZip(src)) {
            throw new RuntimeException("File Error");
        }
        Log.i(TAG, "copyFile from " + src + " to " + dest);
        FileChannel fromChannel = null;
        FileChannel toChannel = null;
        FileOutputStream fos = null;
        FileInputStream fis = null;
        try {
            File file = new File(dest);
            // Any existing destination is deleted and recreated as readable by all users and
            // writable by its owner only.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            file.setReadable(true,false);
            file.setWritable(true,true);
            fis = new FileInputStream(new File(src));
            fromChannel = fis.getChannel();
            fos = new FileOutputStream(new File(dest));
            toChannel = fos.getChannel();
            // The size is read once, so a source that grows during the copy is copied only up to
            // this length.
            long size = fromChannel.size();
            long left = size;
            long written = 0;
            while (written < size) {
                if (oCheck != null && oCheck.checkrunning()) {
                    Log.d("Update", "copy file interrupt");
                    break;
                }

                // For a 2500-byte source, the chunks are 1024 and 1024, then left is 452, so count
                // becomes 452 and written reaches 2500.
                long count = FILE_COPY_BUFFER_SIZE;
                if (left < FILE_COPY_BUFFER_SIZE) {
                    count = left;
                }
                // Writes at absolute position written in the destination. The source is read
                // from its own position, which advances.
                long transferred = toChannel.transferFrom(fromChannel, written, count);
                written += transferred;
                left -= transferred;
            }
            Log.d("Update", "already copy " + written + " from " + size);
        }  finally {
            // Streams are closed before their channels; closing a file stream also closes its
            // channel, so the later channel closes have no further effect.
            try {
                if (fis != null) fis.close();
                if (fos != null) fos.close();
                if (fromChannel != null) fromChannel.close();
                if (toChannel != null) toChannel.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the files directly under downloadPath whose names start with DB-J. Subfolders are
     * not searched because the directory filter is null. It then records downloadPath as the
     * current path.
     */
    public static void deleteDownloadedFiles(String downloadPath) {
        try {
            Iterator<File> it = FileUtils.iterateFiles(new File(downloadPath), new AbstractFileFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith("DB-J");
                }
            }, null);

            while (it.hasNext()) {
                File file = it.next();
                FileUtils.deleteQuietly(file);
            }

            // Reached only when the listing succeeded.
            currentDownloadPath = downloadPath;
        } catch (Exception e) {
            // When downloadPath cannot be listed, the A/B package path is cleaned instead, unless
            // that was it, and becomes the current path.
            Log.i(TAG, "No cache file, must be AB...");
            currentDownloadPath = Update.getInstance().getString(R.string.ota_package_path_ab);
            // Without this test, an A/B path that cannot be listed would recurse without end; it
            // is still recorded as current.
            if (!currentDownloadPath.equals(downloadPath)) {
                deleteDownloadedFiles(currentDownloadPath);
            }
        }
    }

    /**
     * Returns the path recorded by the latest deleteDownloadedFiles call, or null before any call.
     */
    public static String getCurrentDownloadPath() {
        return currentDownloadPath;
    }

    /**
     * Cancels every JobScheduler job of this app. getSystemService(Class) exists only from Android
     * 6 (M), so older releases do nothing.
     */
    public static void cancelJobServices(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            JobScheduler js =
                    context.getSystemService(JobScheduler.class);
            js.cancelAll();
        }
    }

    /**
     * Passed to copyFile, where a true result from checkrunning stops the copy before the next
     * chunk.
     */
    public interface CallbackChecker {
        public boolean checkrunning();
    }
}
