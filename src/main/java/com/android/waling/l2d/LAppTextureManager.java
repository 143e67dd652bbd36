/*
 * Turns PNG images into OpenGL ES 2.0 textures and records every texture it creates in one shared
 * list. Asset files are handled synchronously on the calling thread, after a lookup by path that
 * returns an already created entry. Files on disk and in-memory bitmaps are checked on the calling
 * thread first. They are then uploaded inside a task handed to the view's texture-load queue, and
 * the result is reported through a callback. All paths use the same upload steps: generate a name
 * on texture unit 0, upload level 0, build mipmaps, set trilinear minification and linear
 * magnification, then append the entry to the list.
 */
package com.android.waling.l2d;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.live2d.sdk.cubism.framework.CubismFramework;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class LAppTextureManager {
    /**
     * Plain holder describing one uploaded texture; the queued paths fill width, height and
     * filePath before upload and id only once the upload runs.
     */
    public static class TextureInfo {

        /**
         * OpenGL texture name from glGenTextures; it stays 0 on entries from the queued paths
         * until their task has run.
         */
        public int id;

        public int width;

        public int height;

        /**
         * Key matched exactly by the cache lookup in createTextureFromPngFile; bitmap inputs get
         * the fixed label "from_bitmap".
         */
        public String filePath;
    }

    /**
     * Early failures are reported on the calling thread, while results after queueing arrive on
     * whatever thread runs the queued task.
     */
    public interface TextureLoadCallback {
        void onTextureLoaded(TextureInfo textureInfo);

        void onTextureLoadFailed(String filePath, String errorMessage);
    }

    /**
     * Issues GL calls directly, so it must run where a GL context is current; repeated calls with
     * the same path return the first entry instead of uploading again.
     */
    public TextureInfo createTextureFromPngFile(String fileName, LAppDelegate delegate) {
        // Entries added by the queued paths are in this list too, so a file path loaded with
        // loadTextureOnGlThread is found here once its task has run.
        for (TextureInfo tex : textures) {
            if (tex.filePath.equals(fileName)) {
                return tex;
            }
        }

        AssetManager assetManager = delegate.getActivity().getAssets();
        InputStream assetInputStream = null;

        try {
            assetInputStream = assetManager.open(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            assetInputStream = null;
        }

        final Bitmap bitmap = BitmapFactory.decodeStream(assetInputStream);
        try {
            if (assetInputStream != null) {
                assetInputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        int[] textureId = new int[1];
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glGenTextures(1, textureId, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);

        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // The minification filter below samples mip levels, so the full mip chain must exist or
        // the texture would be incomplete for sampling.
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        TextureInfo texture = new TextureInfo();
        texture.filePath = fileName;
        // Size is read before recycle below, because a recycled bitmap can no longer be queried.
        texture.width = bitmap.getWidth();
        texture.height = bitmap.getHeight();
        texture.id = textureId[0];

        textures.add(texture);

        // GL keeps its own copy after texImage2D, so the bitmap's pixel memory can be released
        // right away.
        bitmap.recycle();

        CubismFramework.coreLogFunction("Create texture: " + fileName);

        return texture;
    }

    /**
     * Validation happens synchronously so missing or undecodable files fail fast without queueing
     * GL work.
     */
    public void loadTextureOnGlThread(final String fileName, final LAppDelegate delegate, final TextureLoadCallback callback) {
        final File textureFile = new File(fileName);
        if (!textureFile.exists() || !textureFile.canRead()) {
            CubismFramework.coreLogFunction("File does not exist or cannot be read: " + fileName);
            if (callback != null) {
                callback.onTextureLoadFailed(fileName, "File does not exist or cannot be read");
            }
            return;
        }

        // A full decode is done only to prove the file is a readable image, and the result is
        // discarded; the queued task decodes the file again.
        Bitmap testBitmap = BitmapFactory.decodeFile(fileName);
        if (testBitmap == null) {
            CubismFramework.coreLogFunction("Failed to decode bitmap from: " + fileName);
            if (callback != null) {
                callback.onTextureLoadFailed(fileName, "Failed to decode bitmap");
            }
            return;
        }
        testBitmap.recycle();

        // Decode only the image bounds to get the texture size
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth and
        // outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);
        final int width = options.outWidth;
        final int height = options.outHeight;

        final TextureInfo texture = new TextureInfo();
        texture.filePath = fileName;
        texture.width = width;
        texture.height = height;

        // The same TextureInfo object is handed to the callback on success, with its id filled in
        // by createTextureFromBitmap.
        delegate.getView().addTextureLoadTask(() -> {
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(fileName);
                if (bitmap == null) {
                    CubismFramework.coreLogFunction("Failed to decode bitmap in GL thread: " + fileName);
                    if (callback != null) {
                        callback.onTextureLoadFailed(fileName, "Failed to decode bitmap in GL thread");
                    }
                    return;
                }

                boolean success = createTextureFromBitmap(bitmap, texture);
                // Recycled whether or not the upload succeeded, since this bitmap is owned by the
                // task.
                bitmap.recycle();

                if (success) {
                    if (callback != null) {
                        callback.onTextureLoaded(texture);
                    }
                    CubismFramework.coreLogFunction("Successfully created texture in GL thread: " + fileName);
                } else {
                    if (callback != null) {
                        callback.onTextureLoadFailed(fileName, "Failed to create texture in GL thread");
                    }
                }

            } catch (Exception e) {
                CubismFramework.coreLogFunction("Error creating texture in GL thread: " + e.getMessage());
                if (callback != null) {
                    callback.onTextureLoadFailed(fileName, "Error creating texture: " + e.getMessage());
                }
            }
        });
    }

    /**
     * The caller keeps ownership of the bitmap and must not recycle it before the task runs;
     * otherwise createTextureFromBitmap returns false and the failure callback fires.
     */
    public void loadTextureFromBitmapOnGlThread(final Bitmap bitmap, final LAppDelegate delegate, final TextureLoadCallback callback) {
        if (bitmap == null || bitmap.isRecycled()) {
            String errorMsg = "Input bitmap is null or recycled";
            CubismFramework.coreLogFunction(errorMsg);
            if (callback != null) {
                // The literal string "null" stands in for a file path in the failure report.
                callback.onTextureLoadFailed("null", errorMsg);
            }
            return;
        }

        final TextureInfo texture = new TextureInfo();
        texture.filePath = "from_bitmap";
        texture.width = bitmap.getWidth();
        texture.height = bitmap.getHeight();

        delegate.getView().addTextureLoadTask(() -> {
            try {
                boolean success = createTextureFromBitmap(bitmap, texture);

                if (success) {
                    if (callback != null) {
                        callback.onTextureLoaded(texture);
                    }
                    CubismFramework.coreLogFunction("Successfully created texture from bitmap in GL thread");
                } else {
                    String errorMsg = "Failed to create texture in GL thread";
                    if (callback != null) {
                        callback.onTextureLoadFailed("from_bitmap", errorMsg);
                    }
                }

            } catch (Exception e) {
                CubismFramework.coreLogFunction("Error creating texture in GL thread: " + e.getMessage());
                if (callback != null) {
                    callback.onTextureLoadFailed("from_bitmap", "Error creating texture: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Returns false for a null or recycled bitmap or an exception; only on success does it set the
     * id and append the entry to the list.
     */
    private boolean createTextureFromBitmap(Bitmap bitmap, TextureInfo textureInfo) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }

        try {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            int[] textureId = new int[1];
            GLES20.glGenTextures(1, textureId, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            textureInfo.id = textureId[0];
            textures.add(textureInfo);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shared by the synchronous path and the queued tasks; no code here removes entries.
     */
    private final List<TextureInfo> textures = new ArrayList<TextureInfo>();
}
