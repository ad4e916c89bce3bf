/*
 * Stand-in for PictureSelector 2.x (com.luck.picture.lib) written for this project: the options
 * chain. The platform picker has no theme, preview, camera button, click sound or list thumbnails,
 * so theme/minSelectNum/selectionMode/previewImage/isCamera/glideOverride/previewEggs/isGif/
 * openClickSound are accepted and have no effect; maxSelectNum > 1 allows several images and
 * compress decides whether obtainMultipleResult writes the JPEG copies.
 */
package com.luck.picture.lib;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

public class PictureSelectionModel {
    private final Fragment fragment;
    private int maxSelectNum = 9;
    private boolean compress;

    PictureSelectionModel(Fragment fragment) {
        this.fragment = fragment;
    }

    public PictureSelectionModel theme(int themeStyleId) {
        return this;
    }

    public PictureSelectionModel maxSelectNum(int maxSelectNum) {
        this.maxSelectNum = maxSelectNum;
        return this;
    }

    public PictureSelectionModel minSelectNum(int minSelectNum) {
        return this;
    }

    public PictureSelectionModel selectionMode(int selectionMode) {
        return this;
    }

    public PictureSelectionModel previewImage(boolean enable) {
        return this;
    }

    public PictureSelectionModel isCamera(boolean isCamera) {
        return this;
    }

    public PictureSelectionModel compress(boolean compress) {
        this.compress = compress;
        return this;
    }

    public PictureSelectionModel glideOverride(int width, int height) {
        return this;
    }

    public PictureSelectionModel previewEggs(boolean previewEggs) {
        return this;
    }

    public PictureSelectionModel isGif(boolean isGif) {
        return this;
    }

    public PictureSelectionModel openClickSound(boolean openClickSound) {
        return this;
    }

    public void forResult(int requestCode) {
        PictureSelector.compress = compress;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectNum > 1);
        try {
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            fragment.startActivityForResult(
                    new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*"),
                    requestCode);
        }
    }
}
