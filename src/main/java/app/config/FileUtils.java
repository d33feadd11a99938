/*
 * Static helpers for the config code: MD5 of a file, reading plain or decrypted JSON text, writing
 * encrypted text, checking that a file exists, and comparing dotted version strings. Most of them
 * swallow I/O failures and return null, false or partial text instead of throwing. Readers join
 * lines without separators before decrypting or parsing.
 */
package app.config;

import android.text.TextUtils;

import app.util.ScreenUtils;

import crypto.CryptoHelper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {

    /**
     * Maps the whole file read-only and hashes it in one update. Returns null if opening, mapping
     * or hashing throws.
     */
    public static String md5Hex(File file) {
        FileInputStream fileInputStream = null;
        String md5 = null;
        try {
            fileInputStream = new FileInputStream(file);
            MappedByteBuffer buffer = fileInputStream.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(buffer);
            BigInteger bigInt = new BigInteger(1, messageDigest.digest());
            // BigInteger drops leading zero digits, so the loop pads back to 32 hex characters.
            // For example, a digest starting with byte 0x0a prints 31 characters, and one "0" is
            // prepended.
            md5 = bigInt.toString(16);
            while (md5.length() < 32) {
                md5 = "0" + md5;
            }
        } catch (Exception e) {
        } finally {
            ScreenUtils.closeQuietly(fileInputStream);
        }
        return md5;
    }

    /**
     * Joins all lines with no separators, decrypts the result with CryptoHelper, and parses it.
     * Returns null on read or JSON errors. Both the reader and the given stream are closed.
     */
    public static JSONObject readJsonStream(InputStream is) {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            CryptoHelper helper = new CryptoHelper();
            String json = helper.decrypt(builder.toString());
            return new JSONObject(json);
        } catch (IOException | JSONException e) {
            return null;
        } finally {
            ScreenUtils.closeQuietly(reader);
            ScreenUtils.closeQuietly(is);
        }
    }

    /**
     * Same decrypt-and-parse flow as readJsonStream, but returns null at once when the path does
     * not exist.
     */
    public static JSONObject readJsonFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        FileInputStream is = null;
        BufferedReader reader = null;
        try {
            is = new FileInputStream(file);
            StringBuilder builder = new StringBuilder();
            reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            CryptoHelper helper = new CryptoHelper();
            String json = helper.decrypt(builder.toString());
            return new JSONObject(json);
        } catch (JSONException | IOException e) {
            return null;
        } finally {
            ScreenUtils.closeQuietly(reader);
            ScreenUtils.closeQuietly(is);
        }

    }

    /**
     * Returns null for an empty path, a missing file, or an IOException while opening. Line breaks
     * are removed from the text it returns.
     */
    public static String readTextFile(String path) {

        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file.getAbsoluteFile());
            return readText(fileInputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            ScreenUtils.closeQuietly(fileInputStream);
        }
        return null;
    }

    /**
     * Closes the stream it is given. A read error returns whatever text was collected before it.
     */
    public static String readText(InputStream fileInputStream) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(fileInputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException ignored) {

        } finally {
            ScreenUtils.closeQuietly(reader);
            ScreenUtils.closeQuietly(fileInputStream);
        }
        return sb.toString();
    }

    /**
     * FileOutputStream truncates an existing file, so the encrypted text replaces earlier content.
     * str must be non-null, and write errors are silently dropped.
     */
    public static void writeEncrypted(String str, String path) {
        BufferedOutputStream outputStream = null;
        try {
            File file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
            }
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            CryptoHelper helper = new CryptoHelper();
            outputStream.write(helper.encrypt(str.getBytes()).getBytes());
            outputStream.flush();
        } catch (IOException e) {
        } finally {
            ScreenUtils.closeQuietly(outputStream);
        }
    }

    public static boolean fileExists(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares numeric dot-separated segments from the left, and the first differing segment
     * decides. Example: "1.10" against "1.9" gives 10 > 9, so true. If the shared prefix is equal,
     * the longer string wins: "1.2.0" against "1.2" is true. A non-numeric segment makes
     * Integer.parseInt throw NumberFormatException.
     */
    public static boolean isNewerVersion(String newVersion, String oldVersion, boolean isIncludeEqual) {
        if (TextUtils.isEmpty(newVersion) || TextUtils.isEmpty(oldVersion)) {
            return false;
        }
        // Without the flag, equal strings reach the length check and return false.
        if (isIncludeEqual && newVersion.equals(oldVersion)) {
            return true;
        }
        String regex = "\\.";
        String[] newList = newVersion.split(regex);
        String[] oldList = oldVersion.split(regex);
        int rangeCount = Math.min(newList.length, oldList.length);
        for (int i = 0; i < rangeCount; i++) {
            int newNode = Integer.parseInt(newList[i]);
            int oldNode = Integer.parseInt(oldList[i]);
            if (newNode > oldNode) {
                return true;
            } else if (newNode < oldNode) {
                return false;
            }
        }
        return newList.length > oldList.length;
    }
}
