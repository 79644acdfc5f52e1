package com.brisato.lib.vr.engine;

import android.opengl.GLES20;

import com.brisato.lib.vr.tracker.HeadInfo;

/**
 * Framebuffer of one eye with a ring of color textures: the draw side takes a free texture, draws
 * into it and marks it drawn; the display side takes a drawn texture. The texture flags are
 * changed while holding this object's monitor. All GL calls need the GL context current.
 */
final class EyeFramebuffer {
    int framebufferId;
    int mWidth;
    int mHeight;
    RenderTexture[] textures;
    /**
     * One depth renderbuffer per texture, or null when made without depth.
     */
    int[] renderbuffers;

    EyeFramebuffer(int width, int height) {
        this(width, height, 0, 3, false);
    }

    /**
     * @param samples multisample count of the config; the textures made here are single-sampled
     * @param count   number of color textures
     * @param depth   whether each texture gets a depth renderbuffer
     */
    EyeFramebuffer(int width, int height, int samples, int count, boolean depth) {
        mWidth = width;
        mHeight = height;
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        framebufferId = ids[0];

        int[] textureIds = new int[count];
        GLES20.glGenTextures(count, textureIds, 0);
        textures = new RenderTexture[count];
        for (int i = 0; i < count; i++) {
            textures[i] = new RenderTexture();
            textures[i].textureId = textureIds[i];
            textures[i].frameId = -1;
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        if (depth) {
            renderbuffers = new int[count];
            GLES20.glGenRenderbuffers(count, renderbuffers, 0);
            for (int renderbuffer : renderbuffers) {
                GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbuffer);
                GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
            }
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
        }
    }

    /**
     * Takes the free texture with the oldest frame, so the newest drawn one stays for display,
     * attaches it to the framebuffer and marks it in use for frameId with the head view. Returns
     * null when every texture is in use.
     */
    synchronized RenderTexture acquireDrawTexture(long frameId, HeadInfo headInfo) {
        int index = -1;
        for (int i = 0; i < textures.length; i++) {
            if (!textures[i].inUse && (index < 0 || textures[i].frameId < textures[index].frameId)) {
                index = i;
            }
        }
        if (index < 0) {
            return null;
        }
        RenderTexture texture = textures[index];
        texture.inUse = true;
        texture.drawn = false;
        texture.frameId = frameId;
        texture.poseMatrix = headInfo != null ? headInfo.getHeadView() : null;

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture.textureId, 0);
        if (renderbuffers != null) {
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                    GLES20.GL_RENDERBUFFER, renderbuffers[index]);
        }
        return texture;
    }

    /**
     * Takes the drawn texture of frameId, or else the newest drawn one before it, and marks it in
     * use. Returns null when no such texture is free.
     */
    synchronized RenderTexture acquireDisplayTexture(long frameId) {
        RenderTexture shown = null;
        for (RenderTexture texture : textures) {
            if (texture.drawn && !texture.inUse && texture.frameId <= frameId
                    && (shown == null || texture.frameId > shown.frameId)) {
                shown = texture;
            }
        }
        if (shown != null) {
            shown.inUse = true;
        }
        return shown;
    }
}
