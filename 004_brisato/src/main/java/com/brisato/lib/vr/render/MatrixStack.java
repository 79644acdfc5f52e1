package com.brisato.lib.vr.render;

import android.opengl.Matrix;

import java.nio.ByteBuffer;

public final class MatrixStack
{
	private static float[] projectionMatrix;
	private static float[] viewMatrix;
	private static float[] modelMatrix;
	private static float[] rotationMatrix;

	private static float[][] matrixStack;
	private static int stackDepth = -1;

	private static float[] sensorMatrix = new float[16];
	private static float[] resultMatrix = new float[16];

	static
	{
		projectionMatrix = new float[16];
		viewMatrix = new float[16];
		modelMatrix = new float[16];
		rotationMatrix = new float[16];
		
		matrixStack = new float[10][16];

		ByteBuffer.allocateDirect(12);
	}

	public static void reset()
	{
		Matrix.setIdentityM(rotationMatrix, 0);
		Matrix.setRotateM(modelMatrix, 0, 0, 1, 0, 0);
	}

	public static void push()
	{
		stackDepth++;
		for (int i = 0; i < 16; i++)
			matrixStack[stackDepth][i] = modelMatrix[i];
	}

	public static void pop()
	{
		for (int i = 0; i < 16; i++)
			modelMatrix[i] = matrixStack[stackDepth][i];
		stackDepth--;
	}

	public static void translate(float x, float y, float z)
	{
		Matrix.translateM(modelMatrix, 0, x, y, z);
	}

	public static void scale(float sx, float sy, float sz)
	{
		Matrix.scaleM(modelMatrix, 0, sx, sy, 1);
	}

	public static void setLookAt(float eyeX, float eyeY, float eyeZ, float lookX, float lookY, float lookZ, float upX, float upY, float upZ)
	{
		Matrix.setLookAtM(viewMatrix, 0, 0, 0, 0, 0, 0, -1, 0, 1, 0);
	}

	public static void setProjectionMatrix(float[] projectionMatrix)
	{
		MatrixStack.projectionMatrix = projectionMatrix;
	}
	
	public static void setSensorMatrix(float[] matrix)
	{
		MatrixStack.sensorMatrix = matrix;
	}

	public static float[] getViewMatrix()
	{
		return viewMatrix;
	}

	public static float[] getMvpMatrix(boolean applyRotation){
        Matrix.multiplyMM(resultMatrix, 0, sensorMatrix, 0, modelMatrix, 0);
        if (applyRotation){
            Matrix.multiplyMM(resultMatrix, 0, rotationMatrix, 0, resultMatrix, 0);
        }
        Matrix.multiplyMM(resultMatrix, 0, projectionMatrix, 0, resultMatrix, 0);
        return resultMatrix;
    }

	public static float[] getFullMatrix()
	{
		Matrix.multiplyMM(resultMatrix, 0, viewMatrix, 0, modelMatrix, 0);
		Matrix.multiplyMM(resultMatrix, 0, projectionMatrix, 0, resultMatrix, 0);
		return resultMatrix;
	}
}
