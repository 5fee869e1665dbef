/*
 * Pins the Utils behaviour the update flow rests on: the command lines of each createUpdateCommand
 * form, and copyFile's metadata check, stop callback and permissions. It also covers A/B detection
 * from metadata, which downloads get deleted and where the download path falls back, and the
 * version and A/B checks on the device Host sets up.
 */
package com.android.update.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.android.update.Packages;
import com.android.update.R;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.Locale;

import stubs.Host;

/** The rules of Utils that the update flow rests on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void updateCommandLines() throws Exception {
        File command = tmp.newFile();
        String locale = "--locale=" + Locale.getDefault() + "\n";
        // This form writes to the path it is given; the two-argument form below writes
        // /cache/recovery/command.
        Utils.createUpdateCommand("/data/u.zip", command.getPath(), true);
        // from Android 11 on, no --wipe_cache
        assertEquals("--update_package=/data/u.zip\n--wipe_data\n" + locale, read(command));
        Utils.createUpdateCommand("/cache/u.zip", false);
        assertEquals("--update_package=/cache/u.zip\n" + locale, read(new File("/cache/recovery/command")));

        Context context = RuntimeEnvironment.getApplication();
        // The Context form returns true here, writes under the external cache dir, and with wipe
        // adds --wipe_cache too.
        assertTrue(Utils.createUpdateCommand(context, "/cache/u.zip", true));
        assertEquals("--update_package=/cache/u.zip\n--wipe_data\n--wipe_cache\n" + locale,
                read(new File(context.getExternalCacheDir(), "recovery/command")));
    }

    @Test
    public void copyChecksMetadataAndStopsWhenAsked() throws Exception {
        File other = Packages.full(tmp.newFile(), "post-build=other/device:user/release-keys");
        File target = tmp.newFile();
        FileUtils.writeStringToFile(target, "kept", StandardCharsets.UTF_8);
        try {
            // A package with another device's post-build line makes copyFile throw, and the target
            // keeps its old contents.
            Utils.copyFile(other.getPath(), target.getPath(), null);
            fail();
        } catch (RuntimeException expected) {
            assertEquals("kept", read(target));
        }

        File ours = Packages.full(tmp.newFile(), Packages.POST_BUILD);
        int[] chunks = {0};
        // With chunks starting at 0, the callback answers false, then true, so the target ends at
        // 1024 bytes.
        Utils.copyFile(ours.getPath(), target.getPath(), () -> chunks[0]++ == 1);
        assertEquals(1024, target.length());
        Utils.copyFile(ours.getPath(), target.getPath(), null);
        assertTrue(FileUtils.contentEquals(ours, target));
        assertFalse(Files.getPosixFilePermissions(target.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    public void abPackageByMetadata() throws Exception {
        assertTrue(Utils.isOtaAB(Packages.ab(tmp.newFile(), "CrAU")));
        assertFalse(Utils.isOtaAB(Packages.full(tmp.newFile(), "ota-type=BLOCK\n" + Packages.POST_BUILD)));
        // isOtaAB reports false for an empty file and does not throw.
        assertFalse(Utils.isOtaAB(tmp.newFile()));
    }

    @Test
    public void deletesOnlyDownloadsOrFallsBackToABPath() throws Exception {
        File folder = tmp.newFolder();
        new File(folder, "DB-J1.zip").createNewFile();
        new File(folder, "update.zip").createNewFile();
        new File(folder, "sub").mkdir();
        new File(folder, "sub/DB-J2.zip").createNewFile();
        // Only DB-J1.zip goes: update.zip, the sub folder and the DB-J2.zip inside it all stay.
        Utils.deleteDownloadedFiles(folder.getPath());
        String[] left = folder.list();
        Arrays.sort(left);
        assertArrayEquals(new String[]{"sub", "update.zip"}, left);
        assertTrue(new File(folder, "sub/DB-J2.zip").exists());
        // Deleting in an existing folder makes it the current download path.
        assertEquals(folder.getPath(), Utils.getCurrentDownloadPath());

        Utils.deleteDownloadedFiles(new File(folder, "missing").getPath());
        // A folder that does not exist sends the current path to the A/B path from resources.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ota_package_path_ab), Utils.getCurrentDownloadPath());

        // the A/B folder missing too: nothing to delete
        File ab = new File(Utils.getCurrentDownloadPath());
        File aside = new File(ab.getPath() + ".aside");
        // The rename needs the A/B folder to exist, and finally puts it back for later tests.
        assertTrue(ab.renameTo(aside));
        try {
            Utils.deleteDownloadedFiles(new File(folder, "missing").getPath());
        } finally {
            aside.renameTo(ab);
        }
    }

    @Test
    public void systemPropertiesThroughGetprop() throws Exception {
        // true gives a device that Utils.isAB() sees as A/B, and isEqual compares a version with
        // the B1 the device runs.
        Host.device("B1", true);
        assertTrue(Utils.isEqual("B1"));
        assertFalse(Utils.isEqual("B2"));
        assertTrue(Utils.isAB());
        Host.device("B1", false);
        assertFalse(Utils.isAB());
    }

    private static String read(File file) throws Exception {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }
}
