/*
 * Caller threads hand frames to drawFrame or clearFrame, which store them under the object's lock
 * and ask for one redraw. On the GL thread, onDrawFrame snapshots the frame and clears to black.
 * If the data is large enough, it then uploads the Y, U and V planes to texture units 0, 1 and 2
 * and draws a full-screen quad. Drawing happens only on request because of RENDERMODE_WHEN_DIRTY.
 * The shader program and textures are built in onSurfaceCreated, so they are rebuilt whenever the
 * GL context is.
 */
package com.zalrebex.zangi.core.media.video;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Surface that draws the remote video: each I420 frame is uploaded as three luminance textures
 * and converted to RGB in the fragment shader. clearFrame blanks the surface.
 */
public class NativeGL20RendererYUV extends GLSurfaceView implements GLSurfaceView.Renderer {
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition; attribute vec2 aTexCoord; varying vec2 vTexCoord;"
                    + "void main() { gl_Position = aPosition; vTexCoord = aTexCoord; }";
    /**
     * U and V samples are centred on 0.5, so they are shifted to signed values before being mixed
     * into R, G and B; Y is used with no offset.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float; varying vec2 vTexCoord;"
                    + "uniform sampler2D yTex; uniform sampler2D uTex; uniform sampler2D vTex;"
                    + "void main() { float y = texture2D(yTex, vTexCoord).r;"
                    + " float u = texture2D(uTex, vTexCoord).r - 0.5; float v = texture2D(vTex, vTexCoord).r - 0.5;"
                    + " gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0); }";
    /**
     * Four vertices of x, y, s, t drawn as a triangle strip over the whole viewport; t is 1 at the
     * bottom and 0 at the top, so the first image row shows at the top.
     */
    private static final float[] VERTICES = {-1f, -1f, 0f, 1f, 1f, -1f, 1f, 1f, -1f, 1f, 0f, 0f, 1f, 1f, 1f, 0f};

    /**
     * Kept by reference, so the caller's array is read at draw time.
     */
    private VideoFrame pendingFrame;
    /**
     * Starts true, so the surface stays black until the first frame arrives.
     */
    private boolean cleared = true;
    private int program;
    private final int[] textures = new int[3];
    private final FloatBuffer vertexBuffer;

    public NativeGL20RendererYUV(Context context) {
        this(context, null);
    }

    public NativeGL20RendererYUV(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A direct buffer in native byte order, as GLES20 vertex pointers need; 16 floats of 4
        // bytes each.
        vertexBuffer = ByteBuffer.allocateDirect(VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(VERTICES).position(0);
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Keeps the frame for the next draw; a null frame redraws the last one.
     */
    public synchronized void drawFrame(VideoFrame frame) {
        if (frame != null) {
            pendingFrame = frame;
            cleared = false;
        }
        // After clearFrame a null frame finds pendingFrame null and cleared still true, so the
        // redraw stays black.
        requestRender();
    }

    public synchronized void clearFrame() {
        pendingFrame = null;
        cleared = true;
        requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        GLES20.glGenTextures(3, textures, 0);
        for (int texture : textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // Clamp to edge with no mipmaps lets GLES 2.0 sample planes whose sizes are not powers
            // of two, such as 320 x 240.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        VideoFrame frame;
        synchronized (this) {
            // Taken under the lock so drawFrame on another thread cannot swap the frame in the
            // middle of this read.
            frame = cleared ? null : pendingFrame;
        }
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        // Cleared first, so a frame skipped below leaves a black surface, not stale content.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (frame == null || frame.getData() == null) return;
        int w = frame.getWidth();
        int h = frame.getHeight();
        byte[] data = frame.getData();
        // I420 needs w * h bytes of Y plus two quarter-size chroma planes; e.g. 640 x 480 needs
        // 307200 + 76800 + 76800 = 460800 bytes, and a shorter array is not drawn.
        if (data.length < w * h * 3 / 2) return;
        GLES20.glUseProgram(program);
        upload(0, ByteBuffer.wrap(data, 0, w * h), w, h);
        // For 640 x 480, U starts right after Y at 307200 and V a quarter plane further at w * h *
        // 5 / 4 = 384000, each 76800 bytes and 320 x 240 in size.
        upload(1, ByteBuffer.wrap(data, w * h, w * h / 4), w / 2, h / 2);
        upload(2, ByteBuffer.wrap(data, w * h * 5 / 4, w * h / 4), w / 2, h / 2);
        String[] samplers = {"yTex", "uTex", "vTex"};
        for (int i = 0; i < 3; i++) {
            // Sampler i reads texture unit i, the unit that upload bound plane i to.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, samplers[i]), i);
        }
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        vertexBuffer.position(0);
        // Stride 16 bytes is one vertex of four floats; aPosition reads floats 0 and 1 of each
        // vertex, and aTexCoord, from buffer position 2, reads floats 2 and 3.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer);
        GLES20.glEnableVertexAttribArray(position);
        vertexBuffer.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private void upload(int index, ByteBuffer plane, int width, int height) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[index]);
        // slice starts at the plane's offset inside data, so the texture gets that plane and not
        // the start of the array.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane.slice());
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
