/*
 * Draws one round point with an OpenGL ES 2.0 program, using a size uniform and a color attribute,
 * at the model-space origin transformed by BrisatoMatrixState's final matrix. The constructor
 * compiles the shaders, looks up attribute and uniform handles and fills direct buffers, so it
 * needs a current GL context. draw turns off depth testing and depth writes for the point, then
 * leaves depth testing on with LEQUAL and writes enabled. setColor rebuilds the color buffer that
 * the next draw reads.
 */
package com.brisato.lib.vr.render;

import android.opengl.GLES20;

import com.brisato.lib.vr.model.BrisatoMatrixState;
import com.brisato.lib.vr.model.BrisatoShaderUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class PointRenderer 
{
	private int program = -1;
	private int positionHandle = -1;
	private int pointSizeHandle = -1;
	private int mvpHandle = -1;
	private int colorHandle = -1;

	private FloatBuffer vertexBuffer;
	private FloatBuffer colorBuffer;

	private float[] color = {1.0f, 1.0f, 1.0f, 1.0f}; // R G B Alpha
	
	public PointRenderer() 
	{
		String vertextShaderCode = "uniform mat4 uMVPMatrix;" +
							    	   "attribute vec3 aPosition;" +
							    	   "uniform float aPointSize;" +
							    	   "attribute vec4 aColor;" +		
							   		   "varying vec4 vColor;" +
							   		   "void main()     " +
							   		   "{                  " +
							   		   "vColor = aColor; " +
							   		   "gl_PointSize = aPointSize; " +
							   		   "gl_Position = uMVPMatrix * vec4(aPosition,1); " + 	// 根据总变换矩阵计算此次绘制此顶点位置   
							   		   "}    ";

		String fragmentShaderCode = "precision mediump float; " +
									"varying vec4 vColor;" +
									"void main()             " +
									"{ " +
									"if (length(gl_PointCoord-vec2(0.5,0.5)) > 0.5){ " + 
									"discard;      " +
									"}  " + 
									" else { gl_FragColor = vColor; } " +
									"}";

		program = BrisatoShaderUtil.createProgram(vertextShaderCode, fragmentShaderCode);

		positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
		colorHandle = GLES20.glGetAttribLocation(program, "aColor");
		mvpHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");

		pointSizeHandle = GLES20.glGetUniformLocation(program, "aPointSize");

		// Three zero floats put the single vertex at the origin. Its screen position comes only
		// from the MVP matrix.
		float vertices[] = new float[3 * 1];
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4); 
		vbb.order(ByteOrder.nativeOrder());// 设置字节顺序
		vertexBuffer = vbb.asFloatBuffer(); // 转换为Float型缓冲
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);

		updateColorBuffer();
	}
	
	private void updateColorBuffer() 
	{
		// Allocates a new direct native-order buffer on each call, because GL reads the data from
		// this buffer.
		ByteBuffer cbb = ByteBuffer.allocateDirect(color.length * 4);
		cbb.order(ByteOrder.nativeOrder());
		colorBuffer = cbb.asFloatBuffer();
		colorBuffer.put(color);
		colorBuffer.position(0);
	}

	public final void draw(float size)
	{
		// Turns off depth testing and writes so the point draws over any depth already stored.
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthFunc(GLES20.GL_ALWAYS);
		GLES20.glDepthMask(false);
		
		GLES20.glUseProgram(program);
		// Scales the caller's size by 200 to get the point size, so a size of 0.05 gives 10.
		GLES20.glUniform1f(pointSizeHandle, size * 200);
		GLES20.glUniformMatrix4fv(mvpHandle, 1, false, BrisatoMatrixState.getFinalMatrixOrigin(), 0);

		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 3, vertexBuffer);
		GLES20.glVertexAttribPointer(colorHandle, 4, GLES20.GL_FLOAT, false, 4, colorBuffer);

		GLES20.glEnableVertexAttribArray(positionHandle);
		GLES20.glEnableVertexAttribArray(colorHandle);

		// Draws exactly one point.
		GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);
		GLES20.glUseProgram(0);
		
		// Restores a fixed state, not whatever was set before, so callers that use a different
		// depth function or a disabled depth test must reset it.
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		GLES20.glDepthMask(true);
	}

	/**
	 * Alpha stays at index 3 and is never changed here, so it keeps its initial 1.0.
	 */
	public final void setColor(float r, float g, float b)
	{
		color[0] = r;
		color[1] = g;
		color[2] = b;
		updateColorBuffer();
	}
}
