package com.brisato.lib.vr.model;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Brisato shader utility.
 */
public class BrisatoShaderUtil {
    /**
     * Byte sizes for direct buffers: a float takes 4 bytes and a short takes 2.
     */
    private static int SIZE_OF_FLOAT = 4;
    private static int SIZE_OF_SHORT = 2;

    /**
     * Load shader with type and code.
     * @param shaderType shader type
     * @param source shader code
     * @return the shader's handle
     */
    public static int loadShader(int shaderType, String source) {
        // glCreateShader returns 0 on failure, and that 0 is passed on so callers test a single
        // value.
        int shader = GLES20.glCreateShader(shaderType);
        if (shader != 0) {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            // A shader that fails to compile is logged and deleted, and 0 is returned in its
            // place.
            if (compiled[0] == 0) {
                Log.e("ES20_ERROR", "Could not compile shader " + shaderType + ":");
                Log.e("ES20_ERROR", GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }

    /**
     * Create shader program that attach the shader instance.
     * @param vertendData vertex data
     * @param fragData fragment data
     * @return the program's handle
     */
    public static int createProgram(String vertendData, String fragData) {

        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertendData);
        // If either shader fails, 0 is returned and no program is created.
        if (vertexShader == 0) {
            return 0;
        }

        int fragShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragData);
        if (fragShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }

        int program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragShader);
            GLES20.glLinkProgram(program);
            // The shaders can be detached once the link step has run, because the linked program
            // keeps its compiled code.
            GLES20.glDetachShader(program, vertexShader);
            GLES20.glDetachShader(program, fragShader);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            // On link failure the program is deleted and 0 is returned, the same signal as a
            // shader failure.
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Log.e("ES20_ERROR", "Could not link program: ");
                Log.e("ES20_ERROR", GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }

        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragShader);

        return program;
    }

    /**
     * Create float buffer.
     *
     * @param values source float[] values for buffer to hold
     * @return float buffer
     */
    public static FloatBuffer createFloatBuffer(float[] values) {
        // allocate memory for that buffer, in bytes
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(values.length * SIZE_OF_FLOAT);

        // Native byte order lets GL read the values as written; for example, 3 floats take 12
        // bytes.
        byteBuffer.order(ByteOrder.nativeOrder());

        FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
        floatBuffer.put(values);
        floatBuffer.position(0);

        return floatBuffer;
    }

    /**
     * Create short buffer.
     * @param values source short[] values for buffer to hold
     * @return short buffer
     */
    public static ShortBuffer createShortBuffer(short[] values) {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(values.length * SIZE_OF_SHORT);

        byteBuffer.order(ByteOrder.nativeOrder());
        ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
        shortBuffer.put(values);
        shortBuffer.position(0);

        return shortBuffer;
    }

    /**
     * Check GL error.
     * @param op op string
     */
    public static void checkGLError(String op) {
        int error = 0;
        // The first pending error is logged and thrown, so any later queued errors are not read
        // here.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            String msg = op + ":error" + error;
            Log.e("ccc", msg);
            throw new RuntimeException(msg);
        }
    }
}
