/*
 * Draws a black quad whose alpha can be overridden to fade the scene. The constructor builds a
 * 4-vertex position buffer, a per-vertex color buffer and a 6-index triangle list, then compiles
 * the shader pair. drawSelf uses these under the shared BrisatoMatrixState stack, and unBind
 * releases the program. Construction and drawing both issue GL calls, so they need a current GL
 * context.
 */
package com.brisato.lib.vr.model;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Brisato color rect mapping.
 */
public class BrisatoColorRect {

	public static final String vertexData=
			"uniform mat4 uMVPMatrix;attribute vec3 aPosition;attribute vec4 a_Color;varying vec4 v_Color;void main()     {               v_Color = a_Color;   gl_Position = uMVPMatrix * vec4(aPosition,1); }           ";

	/**
	 * A pFadeFactor of 0.0 or more replaces the output alpha. A negative value keeps the vertex
	 * alpha of 1.0, so the quad stays opaque black.
	 */
	public static final String fragData=
			"precision mediump float; varying vec4 v_Color; uniform float pFadeFactor;void main()             {  gl_FragColor = v_Color;if(pFadeFactor>=0.0) { gl_FragColor.w = pFadeFactor; }}";

	FloatBuffer mVertexBuffer;
	FloatBuffer mColorBuffer;
	ShortBuffer mQuadBuffer;
	int mProgram;
	/**
	 * Two triangles, 0-1-2 and 2-3-0, cover the quad from its four corners.
	 */
	private short quadIndex[]={0,1,2,2,3,0};

	int muMVPMatrixHandle;
	int maPositionHandle;
	int maColorHandle;
	int maFadeFactorHandle;

	float width = 1.0f;
	float height = 1.0f;
	int vCount = 0;

	public BrisatoColorRect(Context mContext) {
		// initVertexData must run first because it sets vCount to 4, which initColorData uses to
		// size its array.
		initVertexData();
		initColorData();
		initShader(mContext);
	}

	private void initColorData() {
		// Four floats per vertex (RGBA), so 4 vertices give 16 floats, each vertex set to opaque
		// black (0,0,0,1).
		float[] texData = new float[vCount<<2];
		for(int i = 0 ; i < vCount ; ++i){
			texData[4*i] = 0.0f;
			texData[4*i+1] = 0.0f;
			texData[4*i+2] = 0.0f;
			texData[4*i+3] = 1.0f;
		}
		// The buffer is direct and in native order, which is what glVertexAttribPointer reads
		// from. It needs 4 bytes per float, so 64 bytes here.
		ByteBuffer cbb = ByteBuffer.allocateDirect(texData.length<<2);
		cbb.order(ByteOrder.nativeOrder());
		mColorBuffer = cbb.asFloatBuffer();
		mColorBuffer.put(texData);
		mColorBuffer.position(0);
	}

	private void initVertexData() {
		vCount = 4;
		// Corners run top-left, bottom-left, bottom-right, top-right. With width and height of 1
		// they span -0.5 to 0.5.
		float vertices[] = new float[]{
				-width/2, height/2, 0,
				-width/2, -height/2, 0,
				width/2, -height/2, 0,
				width/2, height/2, 0
		};
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length*4);
		vbb.order(ByteOrder.nativeOrder());
		mVertexBuffer = vbb.asFloatBuffer();
		mVertexBuffer.put(vertices);
		mVertexBuffer.position(0);

		ByteBuffer ibb = ByteBuffer.allocateDirect(quadIndex.length<<1);
		ibb.order(ByteOrder.nativeOrder());
		mQuadBuffer = ibb.asShortBuffer();
		mQuadBuffer.put(quadIndex).position(0);
	}


	public void initShader(Context context){
		mProgram = BrisatoShaderUtil.createProgram(vertexData,fragData);
		GLES20.glUseProgram(mProgram);
		maPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
		maColorHandle= GLES20.glGetAttribLocation(mProgram, "a_Color");
		muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
		maFadeFactorHandle = GLES20.glGetUniformLocation(mProgram, "pFadeFactor");

		GLES20.glUseProgram(0);
	}


	public void drawSelf(float puFadeFactor){

		BrisatoMatrixState.pushMatrix();
		// The quad is placed 2 units along -z and scaled 10 times, so the unit quad becomes 10 by
		// 10 units.
		BrisatoMatrixState.translate(0, 0, -2);
		BrisatoMatrixState.scale(10,10,1);
		// Depth testing is turned off so the quad draws over existing geometry. It is turned back
		// on afterwards only if it was on before.
		boolean enableDepth=GLES30.glIsEnabled(GLES30.GL_DEPTH_TEST);
		if(enableDepth){
			GLES30.glDisable(GLES30.GL_DEPTH_TEST);
		}
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,GLES20.GL_ONE_MINUS_SRC_ALPHA);

		GLES20.glUseProgram(mProgram);

		GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, BrisatoMatrixState.getFinalMatrixOrigin() , 0);
		// The strides of 12 and 16 bytes match 3 and 4 floats per vertex in the two buffers.
		GLES20.glVertexAttribPointer(maPositionHandle, 3, GLES20.GL_FLOAT, false, 12, mVertexBuffer);
		GLES20.glVertexAttribPointer(maColorHandle, 4, GLES20.GL_FLOAT, false, 16, mColorBuffer);
		GLES20.glEnableVertexAttribArray(maPositionHandle);
		GLES20.glEnableVertexAttribArray(maColorHandle);
		GLES20.glUniform1f(maFadeFactorHandle, puFadeFactor);
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, mQuadBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, mQuadBuffer);

		GLES20.glDisable(GLES20.GL_BLEND);
		if(enableDepth){
			GLES30.glEnable(GLES30.GL_DEPTH_TEST);
		}
		// Popping undoes the push at the start, so the caller's matrix is unchanged after drawing.
		BrisatoMatrixState.popMatrix();
	}

	public void unBind() {
		// Only a positive handle is deleted. Setting it to -1 means a second call does nothing.
		if (mProgram > 0) {
			GLES20.glDeleteProgram(mProgram);
			mProgram = -1;
		}
	}
}
