/*
 * Stand-in for the EasyVideoPlayer library: a MediaPlayer drawing on a TextureView. setSource
 * prepares the video; a tap on the frame then plays or pauses it, and a play sign shows while it
 * is not playing. Each step is reported to the EasyVideoCallback, if one is set.
 */
package com.afollestad.easyvideoplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Unlike the library's player, this stub draws no controls or seek bar and has no stop, seekTo or
 * position methods; besides setCallback, only setSource, pause, reset and release are public.
 */
public class EasyVideoPlayer extends FrameLayout implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private final ImageView playSign;
    private MediaPlayer player;
    private Surface surface;
    private EasyVideoCallback callback;
    private Uri source;
    private boolean prepared = false;

    public EasyVideoPlayer(Context context) {
        this(context, null);
    }

    public EasyVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextureView textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        playSign = new ImageView(context);
        playSign.setImageResource(android.R.drawable.ic_media_play);
        addView(playSign, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onClickVideoFrame(EasyVideoPlayer.this);
                }
                if (player != null && player.isPlaying()) {
                    pause();
                } else {
                    start();
                }
            }
        });
    }

    public void setCallback(EasyVideoCallback callback) {
        this.callback = callback;
    }

    public void setSource(Uri source) {
        this.source = source;
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnBufferingUpdateListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            if (surface != null) {
                player.setSurface(surface);
            }
        } else {
            player.reset();
        }
        prepared = false;
        playSign.setVisibility(VISIBLE);
        if (callback != null) {
            callback.onPreparing(this);
        }
        try {
            player.setDataSource(getContext(), source);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onError(new Exception("Can't play " + source, e));
        }
    }

    /**
     * This method is private in this stub, whereas the library's start is public. Here playback
     * begins only from a tap on the frame, and only after onPrepared has set prepared.
     */
    private void start() {
        if (player == null || !prepared) {
            return;
        }
        player.start();
        playSign.setVisibility(GONE);
        if (callback != null) {
            callback.onStarted(this);
        }
    }

    public void pause() {
        if (player == null || !player.isPlaying()) {
            return;
        }
        player.pause();
        playSign.setVisibility(VISIBLE);
        if (callback != null) {
            callback.onPaused(this);
        }
    }

    public void reset() {
        if (player != null) {
            player.reset();
        }
        prepared = false;
        playSign.setVisibility(VISIBLE);
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (callback != null) {
            callback.onPrepared(this);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (callback != null) {
            callback.onBuffering(percent);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playSign.setVisibility(VISIBLE);
        if (callback != null) {
            callback.onCompletion(this);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onError(new Exception("Can't play " + source + " (error " + what + ", " + extra + ")"));
        return true;
    }

    private void onError(Exception e) {
        if (callback != null) {
            callback.onError(this, e);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        if (player != null) {
            player.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (player != null) {
            player.setSurface(null);
        }
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
