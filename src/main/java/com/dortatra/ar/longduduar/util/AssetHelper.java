package com.dortatra.ar.longduduar.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads the app's assets: movies.json, the frame folders and the sounds, which are named
 * {@code <name>.mp3}.
 */
public class AssetHelper {
    private static final String TAG = "AssetHelper";
    private static final String SOUND_SUFFIX = ".mp3";

    /**
     * The asset's text, or null when it is missing.
     */
    public static String readText(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "readText: " + path, e);
            return null;
        }
    }

    /**
     * True for an assets folder with files in it.
     */
    public static boolean existFolder(Context context, String dir) {
        return list(context, dir).length > 0;
    }

    /**
     * True when the sound {@code <name>.mp3} is among the assets.
     */
    public static boolean existFile(Context context, String name) {
        return Arrays.asList(list(context, "")).contains(name + SOUND_SUFFIX);
    }

    /**
     * The sound {@code <name>.mp3}, or null when it can't be opened.
     */
    public static AssetFileDescriptor getAssetFd(Context context, String name) {
        try {
            return context.getAssets().openFd(name + SOUND_SUFFIX);
        } catch (IOException e) {
            Log.e(TAG, "getAssetFd: " + name, e);
            return null;
        }
    }

    /**
     * Every frame file of the folder in file-name order, decoded and scaled to w x h. A missing
     * folder gives no frames.
     */
    public static Bitmap[] loadBitmap(Context context, String dir, int w, int h) {
        String[] files = list(context, dir);
        Arrays.sort(files);
        Bitmap[] frames = new Bitmap[files.length];
        for (int i = 0; i < files.length; i++) {
            try (InputStream in = context.getAssets().open(dir + "/" + files[i])) {
                frames[i] = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(in), w, h, true);
            } catch (IOException e) {
                Log.e(TAG, "loadBitmap: " + files[i], e);
            }
        }
        return frames;
    }

    private static String[] list(Context context, String dir) {
        try {
            String[] files = context.getAssets().list(dir);
            return files == null ? new String[0] : files;
        } catch (IOException e) {
            return new String[0];
        }
    }
}
