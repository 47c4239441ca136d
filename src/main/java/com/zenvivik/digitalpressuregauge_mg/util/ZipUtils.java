/*
 * Extracts a zip archive into a folder, creating directories as needed and skipping entries that
 * would resolve outside that folder. Any extracted .zip file is extracted again into a folder
 * named after it. The source archive is deleted once every entry has been processed. Exceptions
 * inside the loop are printed and give false, while a failing close in finally is thrown to the
 * caller.
 */
package com.zenvivik.digitalpressuregauge_mg.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    /*
     * 参数1：zipFileString:将要解压的zip文件
     * 参数2：outPathString:解压至指定的文件夹
     */
    public static boolean unzip(String zipFileString, String outPathString) throws IOException {
        boolean result = false;

        FileInputStream fis = null;
        FileOutputStream fos = null;
        ZipInputStream zis = null;
        try {
            fis = new FileInputStream(zipFileString);
            zis = new ZipInputStream(fis);
            ZipEntry zipEntry;
            byte[] content = new byte[2048];
            while ((zipEntry = zis.getNextEntry()) != null) {
                File file = new File(outPathString + "//" + zipEntry.getName());
                // 跳过解压后会落在目标文件夹之外的条目
                if (!file.getCanonicalPath().startsWith(new File(outPathString).getCanonicalPath() + File.separator)) {
                    zis.closeEntry();
                    continue;
                }
                File parentPath = new File(file.getParentFile().getPath());
                // 文件夹就创建后继续
                if (zipEntry.isDirectory()) {
                    // mkdirs() 和 mkdir()方法的区别：
                    // mkdir()只能创建一个文件，如果有上级目录不存在，则不会创建成功。
                    // mkdirs() 可以创建文件，如果有上一级目录不存在，则也会创建上一级目录
                    if (!file.exists()){
                        file.mkdirs();
                    }

                    // 关闭进行下一项，不能忽略
                    zis.closeEntry();
                    continue;
                }
                // 父目录不存在则创建
                if (!parentPath.exists()){
                    parentPath.mkdirs();
                }

                // fos is reused for each entry and closed at the end of that entry. If a write
                // fails partway, the finally block closes it.
                fos = new FileOutputStream(file);
                String filePath = file.getAbsolutePath();

                int length;
                while ((length = zis.read(content)) != -1) {
                    fos.write(content, 0, length);
                }
                fos.close();
                // 关闭进行下一项，不能忽略
                zis.closeEntry();

                // A nested archive such as data.zip is extracted into a data folder beside it. The
                // recursive call deletes the nested archive when it succeeds, and its result is
                // ignored here.
                if (filePath.endsWith(".zip")) {
                    String name = filePath.substring(0, filePath.lastIndexOf(".zip"));
                    unzip(filePath, name);
                }
            }

            // 压缩包，谁解压了谁删除
            File zip = new File(zipFileString);
            // Reached only when every entry was handled without an exception, so a failed
            // extraction keeps the archive.
            zip.delete();

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                fos.close();
            }
            if (zis != null) {
                zis.close();
            }
            if (fis != null) {
                fis.close();
            }

        }
        return result;
    }
}
