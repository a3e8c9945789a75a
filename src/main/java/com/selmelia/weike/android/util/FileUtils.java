/*
 * Moves files over HttpURLConnection and the local disk. loadVoiceUrl downloads into a temporary
 * .download file and renames it into place. uploadFile posts a local file to the user's site and
 * reads the returned URL from the JSON answer. Both stream through copy, which closes its streams.
 * The class also appends text to log files, and builds or deletes chat image and voice paths under
 * Constants.IMAGE_PATH_CHAT and Constants.VOICE_PATH.
 */
package com.selmelia.weike.android.util;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.entity.LoginedUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * 文件工具：下载、日志文件、聊天图片和语音文件
 */
public class FileUtils {

    /**
     * 把 url 下载到 savePath（图片和语音都用它）；失败时不留文件
     * @return 是否成功
     */
    public static boolean loadVoiceUrl(String url, String savePath) {
        if (Validators.isEmpty(url) || Validators.isEmpty(savePath)) {
            return false;
        }
        File file = new File(savePath);
        // Writing to savePath plus ".download" first means savePath appears only after a full body
        // has been copied; for example, a/b.amr is written as a/b.amr.download.
        File temp = new File(savePath + ".download");
        HttpURLConnection conn = null;
        try {
            file.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            copy(conn.getInputStream(), new FileOutputStream(temp));
            // A failed rename returns false. The finally block deletes the temp file in every
            // case, and after a successful rename that file is already gone.
            return temp.renameTo(file);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            temp.delete();
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 把本地文件上传到网站的 serverPath（如 "/upload/clazzcircle/id.mp4"）
     * @return 上传后的地址，失败时为 null
     */
    public static String uploadFile(LoginedUser loginedUser, String localPath, String serverPath) {
        HttpURLConnection conn = null;
        try {
            // The target path is URL-encoded into the path query parameter, so
            // "/upload/clazzcircle/id.mp4" becomes "%2Fupload%2Fclazzcircle%2Fid.mp4".
            conn = (HttpURLConnection) new URL(loginedUser.getWebsiteConfig().getEtohUrl() + "/file/upload.htm?path="
                    + URLEncoder.encode(serverPath, "UTF-8")).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(60000);
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            // copy closes the request stream after writing, which ends the body before
            // getResponseCode is read.
            copy(new FileInputStream(localPath), out);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // The \\A delimiter makes the scanner return the whole body as one token; an empty
            // body parses as "{}" and gives null.
            Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
            JSONObject answer = JSON.parseObject(scanner.hasNext() ? scanner.next() : "{}");
            // Only an answer whose success is true returns the url field of its data object.
            return answer.getBooleanValue("success") ? answer.getJSONObject("data").getString("url") : null;
        } catch (IOException e) {
            LogUtils.error("FileUtils", "upload " + localPath, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** 把 in 全部写到 out，再关闭两者 */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            out.close();
            in.close();
        }
    }

    /** 在文件末尾加一行 */
    public static void writeLogcat(String text, String filePath) {
        logToFile(text + "\n", filePath);
    }

    public static void writeLogcat(String text, String filePath, Context context) {
        writeLogcat(text, filePath);
    }

    /** 在文件末尾加上 text（原样） */
    public static synchronized void logToFile(String text, String filePath) {
        File file = new File(filePath);
        file.getParentFile().mkdirs();
        try {
            OutputStream out = new FileOutputStream(file, true);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** 聊天图片的本地文件，如 getDrawableFileName(id + "/l") */
    public static String getDrawableFileName(String idAndSize) {
        return Constants.IMAGE_PATH_CHAT + idAndSize;
    }

    /** 删除一张聊天图片的各个尺寸（它的目录） */
    public static void deleteDrawable(String imageId) {
        if (Validators.isEmpty(imageId)) {
            return;
        }
        // Each size of an image is a file in the IMAGE_PATH_CHAT + imageId directory, the path
        // getDrawableFileName builds. The files go first because File.delete removes only empty
        // directories.
        File dir = new File(Constants.IMAGE_PATH_CHAT + imageId);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        dir.delete();
    }

    /** 删除语音文件，voiceName 是语音消息的文件名（消息 id） */
    public static void deleteVoice(String voiceName) {
        if (!Validators.isEmpty(voiceName)) {
            // The file is VOICE_PATH + name + ".amr"; if it does not exist, delete simply returns
            // false.
            new File(Constants.VOICE_PATH + voiceName + ".amr").delete();
        }
    }
}
