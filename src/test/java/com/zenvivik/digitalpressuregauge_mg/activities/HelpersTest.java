/*
 * Robolectric tests that call static helpers directly: unzipping, saving and loading a reading
 * table, clearing a folder tree, setting a Bluetooth PIN and asking for the phone permission. Each
 * test builds its own inputs, in the temporary folder or in app storage, and then checks the
 * files, device state or permission request left behind.
 */
package com.zenvivik.digitalpressuregauge_mg.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.zenvivik.digitalpressuregauge_mg.bluetooth.PinHelper;
import com.zenvivik.digitalpressuregauge_mg.constants.StoragePaths;
import com.zenvivik.digitalpressuregauge_mg.model.PressureReading;
import com.zenvivik.digitalpressuregauge_mg.util.FileUtils;
import com.zenvivik.digitalpressuregauge_mg.util.ZipUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Public helpers that nothing calls in this part of the program. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Builds a zip in memory with one entry per name and the matching contents. A name ending in a
     * slash becomes a folder entry. names and contents must have the same length.
     */
    private static byte[] zip(String[] names, byte[][] contents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < names.length; i++) {
                zip.putNextEntry(new ZipEntry(names[i]));
                zip.write(contents[i]);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void unzipExtractsNestedZipsAndSkipsEntriesOutsideTheTarget() throws Exception {
        byte[] inner = zip(new String[]{"b.txt"}, new byte[][]{"B".getBytes()});
        // The outer archive holds a plain file, a folder, a nested zip, and an entry whose name
        // climbs out of the target with ../.
        byte[] outer = zip(new String[]{"a.txt", "sub/", "inner.zip", "../evil.txt"},
                new byte[][]{"A".getBytes(), new byte[0], inner, "E".getBytes()});
        File zipFile = temp.newFile("outer.zip");
        try (FileOutputStream out = new FileOutputStream(zipFile)) {
            out.write(outer);
        }
        File target = new File(temp.getRoot(), "out");

        // The checks below expect the nested zip to be unpacked into a folder named after it
        // without .zip and then removed, and the source zip to be deleted. The ../ entry must
        // write nothing beside the target folder.
        assertTrue(ZipUtils.unzip(zipFile.getPath(), target.getPath()));
        assertTrue(new File(target, "a.txt").isFile());
        assertTrue(new File(target, "sub").isDirectory());
        assertTrue(new File(target, "inner/b.txt").isFile());
        assertFalse(new File(target, "inner.zip").exists());
        assertFalse(zipFile.exists());
        assertFalse(new File(temp.getRoot(), "evil.txt").exists());
    }

    @Test
    public void tableRoundTripsAndAFileHoldingAnotherClassIsRefused() throws Exception {
        ArrayList<PressureReading> table = new ArrayList<>();
        table.add(new PressureReading(0, 0f));
        table.add(new PressureReading(10, 200f));
        table.add(new PressureReading(20, 1.5f));
        // The handler and the two numbers are passed as given. The test only checks that the
        // readings come back in order with their pressures.
        FileUtils.saveTable(table, new Handler(Looper.getMainLooper()), 25, 26, "round.tmp");
        List<PressureReading> loaded = FileUtils.loadTable("round.tmp");
        assertEquals(3, loaded.size());
        assertEquals(200f, loaded.get(1).getPressure(), 0f);
        assertEquals(1.5f, loaded.get(2).getPressure(), 0f);

        // Writes a serialized HashMap where loadTable looks for other.tmp. loadTable must return
        // null for an object of the wrong class, and also for a name with no file.
        try (ObjectOutputStream out = new ObjectOutputStream(
                new FileOutputStream(new File(StoragePaths.storageRoot + "/表", "other.tmp")))) {
            out.writeObject(new HashMap<String, String>());
        }
        assertNull(FileUtils.loadTable("other.tmp"));
        assertNull(FileUtils.loadTable("missing.tmp"));
    }

    @Test
    public void deleteDirectoryDeletesFilesAtEveryDepthAndKeepsFolders() throws Exception {
        File root = temp.newFolder("root");
        File sub = new File(root, "sub/deeper");
        sub.mkdirs();
        new File(root, "a.txt").createNewFile();
        new File(sub, "b.txt").createNewFile();
        // deleteDirectory is expected to remove every file at any depth while leaving root, sub
        // and deeper in place as empty folders.
        FileUtils.deleteDirectory(root.getPath());
        assertTrue(sub.isDirectory());
        assertEquals(0, root.listFiles(File::isFile).length);
        assertEquals(0, sub.listFiles().length);
    }

    @Test
    public void setPinSetsThePinOnTheDevice() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        // setPin must report success with true, and the shadow device then holds the PIN's bytes.
        assertTrue(PinHelper.setPin(BluetoothDevice.class, device, "1234"));
        assertArrayEquals("1234".getBytes(), shadowOf(device).getPin());
    }

    @Test
    public void requestCallPermissionAsksForThePhonePermission() {
        HelpActivity activity = Robolectric.setupActivity(HelpActivity.class);
        // The request code is passed through unchanged. The last request must carry it and ask
        // only for CALL_PHONE.
        activity.requestCallPermission(7);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.CALL_PHONE), Arrays.asList(request.requestedPermissions));
    }
}
