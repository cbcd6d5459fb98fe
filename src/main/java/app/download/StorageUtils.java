/*
 * Static helpers for storage paths, free-space checks, size formatting and a small text cache
 * file. notEnoughSpace is the check the download thread runs before writing, and formatSize turns
 * byte counts into short labels for getAvailableSpace. readCacheFile and writeCacheFile share
 * cacheFileName under the parent of the files directory; the reader returns "false" until the
 * writer has created the file.
 */
package app.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;

import lombok.SneakyThrows;

public class StorageUtils {
    /**
     * 缓存文件名称
     */
    public static String cacheFileName = "/mitanor.t";

    static {
        // 获取扩展存储根目录（结果未使用）
        Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * 获取扩展存储私有目录
     */
    public static String getExternalFilesPath(Context context) {
        // Returns an empty string when external storage gives no directory, so callers must handle
        // "" rather than null.
        File file = context.getExternalFilesDir("");
        if (file == null) {
            return "";
        }

        if (!file.exists()) {
            file.mkdirs();
        }

        return file.getAbsolutePath();
    }

    /**
     * 获取Obb目录
     */
    public static String getObbPath(Context context) {
        File file = context.getObbDir();
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    /**
     * 读取缓存文件，文件不存在时返回"false"
     */
    @SneakyThrows
    public static String readCacheFile(Context context) throws IOException {
        // The parent of the files directory is used, so the cache file sits beside files/ rather
        // than inside it.
        String filePath = context.getFilesDir().getParent();
        File file = new File(filePath, cacheFileName);
        if (!file.exists()) {
            return "false";
        }
        String result = "";
        FileInputStream inStream = new FileInputStream(file);
        InputStreamReader reader = new InputStreamReader(inStream, "UTF-8");
        BufferedReader buffReader = new BufferedReader(reader);
        String line = "";

        // readLine strips line breaks and they are not re-added, so a cache written as "a",
        // newline, "b" reads back as "ab".
        while ((line = buffReader.readLine()) != null) {
            result = result.concat(line);
        }
        inStream.close();
        return result;
    }

    /**
     * 获取当前机器的可用存储（内置SDCard）
     */
    @SuppressLint("NewApi")
    public static String getAvailableSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long availableBlocks = stat.getAvailableBlocksLong();
        long size = availableBlocks * stat.getBlockSizeLong();
        return formatSize(size);
    }



    /**
     * 剩余存储是否不满足下载容量要求（需为文件大小的两倍）
     *
     * @param filesize 文件大小
     * @return 空间不足时返回true
     */
    public static boolean notEnoughSpace(long filesize) {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long freeBlocks = statFs.getAvailableBlocksLong();
        long blockSize = statFs.getBlockSizeLong();
        long freeSpace = freeBlocks * blockSize;

        // Example: a 2 GB download with 3 GB free needs 4 GB, so this returns true; a file of
        // exactly half the free space still passes.
        if (filesize * 2 > freeSpace) {
            return true;
        }

        return false;
    }

    /**
     * 读取asset文本
     *
     * @param fileName 文件名称
     * @param context  上下文
     */
    public static String readAssetText(String fileName, Context context) {
        StringBuilder text = new StringBuilder();
        try {
            AssetManager assetManager = context.getAssets();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    assetManager.open(fileName)));
            String line;
            // Lines are joined without separators; on an IOException the text read so far,
            // possibly empty, is returned.
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text.toString();
    }


    /**
     * 自动匹配格式化文件大小
     */
    public static String formatSize(long size) {
        DecimalFormat format = new DecimalFormat("0.0");

        // Integer division picks the largest unit that fits at least once, and float division
        // gives one decimal. For example, 1536 gives "1.5K ", 3221225472 gives "3.0G " and 500
        // gives "500B "; every label ends with a space.
        if ((size / (1024 * 1024 * 1024)) >= 1) {
            return format.format(size / (1024f * 1024f * 1024f)) + "G ";
        } else if ((size / (1024 * 1024)) >= 1) {
            return format.format(size / (1024f * 1024f)) + "M ";
        } else if ((size / 1024) >= 1) {
            return format.format(size / (1024f)) + "K ";
        }

        return size + "B ";
    }

    /**
     * 写缓存
     */
    @SneakyThrows
    public static void writeCacheFile(Context context, String str) throws IOException {
        String filePath = context.getFilesDir().getParent();
        File file = new File(filePath, cacheFileName);
        if (!file.exists()){
            file.createNewFile();
        }
        // FileOutputStream truncates an existing file, so each write replaces the whole cache
        // content rather than appending.
        FileOutputStream out = new FileOutputStream(file);
        byte[] bytes = str.getBytes();
        out.write(bytes);
        out.close();
    }

    /**
     * 删除指定的文件夹
     */
    public static boolean deleteRecursively(File f) {
        // If it's a directory, recursively delete everything in it
        if (f.exists() && f.isDirectory()) {
            String[] subFiles = f.list();
            for (int i = 0; i < subFiles.length; i++) {
                if (!deleteRecursively(new File(f, subFiles[i]))) {
                    // Stop and return false if a child cannot be deleted
                    return false;
                }
            }
        }

        // Children are removed depth-first; for a plain file or an emptied directory this delete
        // gives the result, and a path that does not exist returns false.
        return f.delete();
    }
}
