package app.camera.core.gl;

import android.opengl.Matrix;

import app.camera.core.CameraController;
import app.camera.core.CameraInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

import static android.opengl.GLES20.*;

/**
 * The first pass of the preview: draws the camera's external texture, through its transform
 * matrix, into a framebuffer of the camera frame's size. The framebuffer's color texture
 * (textures[0]) is what the preview and the encoders then draw. GLRenderer.onDrawFrame binds the
 * fields below directly; init() runs on the GL thread once the camera is open.
 */
public class OffscreenRenderer {

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * Full-screen triangle strip, interleaved: x, y, z, then s, t.
     */
    private static final float[] VERTICES = {
            -1f, -1f, 0f, 0f, 0f,
            1f, -1f, 0f, 1f, 0f,
            -1f, 1f, 0f, 0f, 1f,
            1f, 1f, 0f, 1f, 1f,
    };

    /** The camera's external OES texture; -1 until GLRenderer sets it. */
    public int textureId = -1;
    public int program = -1;
    public int width = -1;
    public int height = -1;
    /** [0]: the color texture the pass draws into. */
    public final int[] textures = new int[1];
    /** [0]: the framebuffer holding textures[0]. */
    public final int[] framebuffers = new int[1];
    /** Run on the GL thread before the next pass, with the program bound; any thread may add. */
    public final Deque<Runnable> pendingTasks = new ConcurrentLinkedDeque<>();
    public final FloatBuffer vertexBuffer;
    public int positionHandle = -1;
    public int texCoordHandle = -1;
    public int mvpMatrixHandle = -1;
    public int texMatrixHandle = -1;
    public final float[] mvpMatrix = new float[16];

    public OffscreenRenderer() {
        vertexBuffer = ByteBuffer.allocateDirect(VERTICES.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(VERTICES).position(0);
        Matrix.setIdentityM(mvpMatrix, 0);
    }

    /**
     * Builds the program and a framebuffer of the open camera's frame size. Needs the GL context
     * current and CameraController.currentInfo set.
     */
    public void init() {
        program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionHandle = glGetAttribLocation(program, "aPosition");
        texCoordHandle = glGetAttribLocation(program, "aTextureCoord");
        mvpMatrixHandle = glGetUniformLocation(program, "uMVPMatrix");
        texMatrixHandle = glGetUniformLocation(program, "uTexMatrix");
        glUseProgram(program);
        // The camera texture is always read from unit 0.
        glUniform1i(glGetUniformLocation(program, "sTexture"), 0);

        CameraInfo info = CameraController.getInstance().currentInfo;
        width = info.width;
        height = info.height;

        glGenTextures(1, textures, 0);
        glBindTexture(GL_TEXTURE_2D, textures[0]);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        glBindTexture(GL_TEXTURE_2D, 0);

        glGenFramebuffers(1, framebuffers, 0);
        glBindFramebuffer(GL_FRAMEBUFFER, framebuffers[0]);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, textures[0], 0);
        int status = glCheckFramebufferStatus(GL_FRAMEBUFFER);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        if (status != GL_FRAMEBUFFER_COMPLETE) {
            throw new RuntimeException("offscreen framebuffer incomplete: 0x" + Integer.toHexString(status));
        }
    }

    /**
     * Compiles and links a GLES 2 program; throws with the GL log on failure.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GL_FRAGMENT_SHADER, fragmentSource);
        int program = glCreateProgram();
        glAttachShader(program, vertexShader);
        glAttachShader(program, fragmentShader);
        glLinkProgram(program);
        // The linked program keeps them; they go when the program is deleted.
        glDeleteShader(vertexShader);
        glDeleteShader(fragmentShader);
        int[] linked = new int[1];
        glGetProgramiv(program, GL_LINK_STATUS, linked, 0);
        if (linked[0] != GL_TRUE) {
            String log = glGetProgramInfoLog(program);
            glDeleteProgram(program);
            throw new RuntimeException("program link failed: " + log);
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = glCreateShader(type);
        glShaderSource(shader, source);
        glCompileShader(shader);
        int[] compiled = new int[1];
        glGetShaderiv(shader, GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            String log = glGetShaderInfoLog(shader);
            glDeleteShader(shader);
            throw new RuntimeException("shader compile failed: " + log);
        }
        return shader;
    }
}
