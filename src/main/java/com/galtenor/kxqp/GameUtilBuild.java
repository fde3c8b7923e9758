/*
 * Holds this build's fixed platform type and its bundled comp and main versions, and keeps the
 * installed versions as small text files in the app's files folder. Callers share one instance
 * obtained through getIntance. setContext must run before any read or write, because both find the
 * files folder through the stored context. Saved text is handed back only when it parses as an
 * integer, so callers always get a numeric string.
 */
package com.galtenor.kxqp;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Build-time platform configuration: the platform type of this flavour and the versions of the
 * platform jar (zmxnen.jar) and the main jar (taapp.jar) bundled in the APK. The versions that
 * were installed are saved to files in the app's files folder and read back from there.
 */
public class GameUtilBuild {
    private static final int PLATFORM_TYPE = 1;
    private static final int COMP_VERSION = 316;
    private static final int MAIN_VERSION = 316;
    private static final String COMP_VERSION_FILE = "comp_version";
    private static final String MAIN_VERSION_FILE = "main_version";

    private static GameUtilBuild sInstance;
    private Context mContext;

    public static synchronized GameUtilBuild getIntance() {
        if (sInstance == null) {
            sInstance = new GameUtilBuild();
        }
        return sInstance;
    }

    public void setContext(Context context) {
        // Keeps the application context when there is one, so the long-lived singleton does not
        // hold the caller's context; otherwise it keeps the given context.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static int getPlatformType() {
        return PLATFORM_TYPE;
    }

    public int getCompVersion() {
        return COMP_VERSION;
    }

    public int getMainVersion() {
        return MAIN_VERSION;
    }

    /** The installed platform version, "0" before any was saved. */
    public String getCurrentCompVersion() {
        return readVersion(COMP_VERSION_FILE);
    }

    public String getCurrentMainVersion() {
        return readVersion(MAIN_VERSION_FILE);
    }

    public void saveCompVersionToFile(String version) {
        writeVersion(COMP_VERSION_FILE, version);
    }

    public void saveMainVersionToFile(String version) {
        writeVersion(MAIN_VERSION_FILE, version);
    }

    private String readVersion(String name) {
        File file = new File(mContext.getFilesDir(), name);
        // A missing file means no version was saved yet. It is reported as "0", the same as
        // unreadable content.
        if (!file.exists()) {
            return "0";
        }
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int n = in.read(data);
            // Trimming drops trailing newlines or spaces, so a file holding "316\n" returns "316".
            String text = new String(data, 0, Math.max(n, 0), "UTF-8").trim();
            // The parse is only a check and its value is discarded: text such as "abc" throws here
            // and the catch returns "0", while valid text is returned as the trimmed string.
            Integer.parseInt(text);
            return text;
        } catch (Exception e) {
            return "0";
        }
    }

    private void writeVersion(String name, String version) {
        // Each save replaces the whole file. A failure is only printed, so the next read still
        // returns the older value or "0".
        try (FileOutputStream out = new FileOutputStream(new File(mContext.getFilesDir(), name))) {
            out.write(version.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
