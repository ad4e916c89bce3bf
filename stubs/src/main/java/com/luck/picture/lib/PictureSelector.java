/*
 * Stand-in for PictureSelector 2.x (com.luck.picture.lib) written for this project, over the
 * platform picker: forResult(code) starts Intent.ACTION_GET_CONTENT (type image/*, falling back to
 * ACTION_PICK) with fragment.startActivityForResult; the answer comes to the fragment's
 * onActivityResult, where obtainMultipleResult(data) reads the returned Uri(s) (data/clipData), writes
 * each as a JPEG (longest side at most 1280 px, quality 80; raw copy when it does not decode) into
 * <cacheDir>/picture_selector/ and returns LocalMedia with path = the Uri (file path for file://) and
 * compressPath = that file.
 */
package com.luck.picture.lib;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class PictureSelector {
    private static final int MAX_SIDE = 1280;
    static Context appContext;
    static boolean compress = true;

    private final Fragment fragment;

    private PictureSelector(Fragment fragment) {
        this.fragment = fragment;
    }

    public static PictureSelector create(Fragment fragment) {
        appContext = fragment.requireContext().getApplicationContext();
        return new PictureSelector(fragment);
    }

    public PictureSelectionModel openGallery(int mimeType) {
        return new PictureSelectionModel(fragment);
    }

    /**
     * This stub reads the Uris that the platform picker returns and makes the JPEG copies itself;
     * the library instead returns the selection list that its own picker activity put into the
     * Intent. It gives an empty list when create was never called.
     */
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<LocalMedia> result = new ArrayList<>();
        if (data == null || appContext == null) {
            return result;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                if (clip.getItemAt(i).getUri() != null) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            }
        }
        if (uris.isEmpty() && data.getData() != null) {
            uris.add(data.getData());
        }
        for (int i = 0; i < uris.size(); i++) {
            Uri uri = uris.get(i);
            // Every item gets "image/jpeg" whatever file was picked, where the library reports
            // each item's own mime type.
            LocalMedia media = new LocalMedia("file".equals(uri.getScheme()) ? uri.getPath() : uri.toString(), "image/jpeg");
            if (compress) {
                try {
                    media.setCompressPath(toJpeg(uri, i).getAbsolutePath());
                    media.setCompressed(true);
                } catch (IOException | SecurityException e) {
                    Log.w("PictureSelector", "cannot read " + uri, e);
                }
            }
            result.add(media);
        }
        return result;
    }

    private static File toJpeg(Uri uri, int index) throws IOException {
        File dir = new File(appContext.getCacheDir(), "picture_selector");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File out = new File(dir, "IMG_" + System.currentTimeMillis() + "_" + index + ".jpg");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = open(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        Bitmap bitmap = null;
        if (bounds.outWidth > 0 && bounds.outHeight > 0) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / (opts.inSampleSize * 2) >= MAX_SIDE) {
                opts.inSampleSize *= 2;
            }
            try (InputStream in = open(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, opts);
            }
        }
        if (bitmap != null) {
            int w = bitmap.getWidth(), h = bitmap.getHeight(), longest = Math.max(w, h);
            if (longest > MAX_SIDE) {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w * MAX_SIDE / longest, h * MAX_SIDE / longest, true);
                bitmap.recycle();
                bitmap = scaled;
            }
            try (OutputStream os = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
            } finally {
                bitmap.recycle();
            }
        } else {
            try (InputStream in = open(uri); OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    os.write(buf, 0, n);
                }
            }
        }
        return out;
    }

    private static InputStream open(Uri uri) throws IOException {
        InputStream in = appContext.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("no stream for " + uri);
        }
        return in;
    }
}
