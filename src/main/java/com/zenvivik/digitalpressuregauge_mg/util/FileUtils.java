/*
 * Stores pressure data under StoragePaths.storageRoot. Single readings are appended as text lines
 * to files in the 压力 folder. Whole tables of PressureReading are serialized to files in the 表
 * folder and read back. readTableAsync and writePressureRecordAsync do their work on
 * ExecutorUtil.executor, while saveTable works on the calling thread. All three report the outcome
 * by sending the caller's success or failure what code to its Handler. closeQuietly is the shared
 * cleanup for the streams opened here.
 */
package com.zenvivik.digitalpressuregauge_mg.util;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.zenvivik.digitalpressuregauge_mg.constants.StoragePaths;
import com.zenvivik.digitalpressuregauge_mg.model.PressureReading;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {
    /**
     * 安静的关闭这个流
     * @param closeable 输入输出流实现了 Closeable 接口
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tries to delete each regular file under path, recursing into subdirectories; the directories
     * themselves are left in place. Returns at once for a null or empty path, a path that is not a
     * directory, or a listing that fails.
     */
    public static void deleteDirectory(String path) {
        if (null == path || "".equals(path)) {
            return;
        }
        File dir = new File(path);
        if (!dir.isDirectory()) {
            return;
        }

        File[] files = dir.listFiles();
        if (null == files) {
            return;
        }

        for (File f : files) {
            if (f.isDirectory()) {
                deleteDirectory(f.getAbsolutePath());
            } else {
                f.delete();
            }
        }
    }

    /**
     * Runs loadTable off the calling thread. A null result, from a missing file or a read error,
     * sends errorWhat; otherwise the list is sent in message.obj with what.
     */
    public static void readTableAsync(final String fileName, final Handler handler, final int what, final int errorWhat) {
        ExecutorUtil.executor.execute(new Runnable() {
            @Override
            public void run() {
                List<PressureReading> table = loadTable(fileName);
                if (table == null) {
                    handler.sendEmptyMessage(errorWhat);
                } else {
                    // obtainMessage takes a pooled Message that is already targeted at this
                    // handler.
                    Message message = handler.obtainMessage();
                    message.obj = table;
                    message.what = what;
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * 写入单次检测时的结果
     * @param data 要写入的检测值
     * @param filename 文件名
     * @param handler handler 主要用于提示保存结果的状态
     * @param successWhat 保存成功的 what
     * @param failWhat 保存失败的 what
     */
    public static void writePressureRecordAsync(final String data, final String filename, final Handler handler, final int successWhat, final int failWhat) {
        ExecutorUtil.executor.execute(new Runnable() {
            @Override
            public void run() {
                //先判断文件是否存在，不存在需要写入列名，存在直接写入数据就可以
                boolean writeColumnName = false;
                // If mkdirs fails, createNewFile below throws and failWhat is sent.
                File directory = new File(StoragePaths.storageRoot, "压力");
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                File f = new File(directory, filename + ".txt");
                // The "Mpa" header is written only when this call creates the file, so later
                // records append beneath a single header line.
                if (!f.exists()) {
                    try {
                        f.createNewFile();
                        writeColumnName = true;
                    } catch (IOException e) {
                        // failWhat is sent here, when the file cannot be created, and when writing
                        // below fails.
                        handler.sendEmptyMessage(failWhat);
                        e.printStackTrace();
                        return;
                    }
                }

                BufferedWriter out = null;

                try {
                    // true表示在文件末尾追加
                    out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f, true)));
                    if (writeColumnName) {
                        out.write("Mpa");
                        out.write("\n");
                    }
                    out.write(data);
                    out.write("\n");

                    // Closed before success is sent, so a failed flush or close is reported too.
                    out.close();
                    handler.sendEmptyMessage(successWhat);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(failWhat);
                } finally {
                    // Closing the already closed writer again has no effect; this call matters
                    // when an exception skipped the close above.
                    closeQuietly(out);
                }
            }
        });
    }

    /**
     * Deletes any existing file and writes the whole list again, so each save replaces the earlier
     * table rather than adding to it.
     */
    public static void saveTable(ArrayList<PressureReading> table, Handler handler, int successWhat, int failWhat, String fileName) {
        File directory = new File(StoragePaths.storageRoot, "表");
        if (!directory.exists()) {
            directory.mkdirs();
        }
        File file = new File(directory, fileName);
        if (file.exists()) {
            file.delete();
        }
        // If the old file could not be deleted, nothing is written and neither message is sent.
        if (!file.exists()) {
            ObjectOutputStream out = null;
            FileOutputStream fileOutputStream = null;
            try {
                file.createNewFile();
                fileOutputStream = new FileOutputStream(file);
                out = new ObjectOutputStream(fileOutputStream);
                // The list is written as one object, and loadTable reads it back with a single
                // readObject.
                out.writeObject(table);
                out.flush();
                handler.sendEmptyMessage(successWhat);
            } catch (IOException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(failWhat);
            } finally {
                closeQuietly(out);
                // Still open when the stream header could not be written.
                closeQuietly(fileOutputStream);
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only returns false.
     */
    public static boolean isSdCardMounted() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }

        return false;
    }

    @SuppressWarnings("unchecked")
    public static List<PressureReading> loadTable(String fileName) {
        File directory = new File(StoragePaths.storageRoot, "表");
        if (!directory.exists()) {
            return null;
        }
        File f = new File(directory, fileName);
        if (!f.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(f);
            in = new ObjectInputStream(fileInputStream) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    if (!ArrayList.class.getName().equals(name) && !PressureReading.class.getName().equals(name)) {
                        throw new InvalidClassException(name, "Unexpected class in table file");
                    }
                    return super.resolveClass(desc);
                }
            };
            return (ArrayList<PressureReading>) in.readObject();
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        } finally {
            closeQuietly(in);
            // Still open when the stream header could not be read.
            closeQuietly(fileInputStream);
        }
    }
}
