package com.brisato.lib.vr.model;

import android.opengl.Matrix;

import java.nio.ByteBuffer;

public final class BrisatoMatrixState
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

	public static void setInitStack()
	{
		Matrix.setIdentityM(rotationMatrix, 0);
		Matrix.setRotateM(modelMatrix, 0, 0, 1, 0, 0);
	}

	public static void pushMatrix()
	{
		stackDepth++;
		for (int i = 0; i < 16; i++)
			matrixStack[stackDepth][i] = modelMatrix[i];
	}

	public static void popMatrix()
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
		Matrix.scaleM(modelMatrix, 0, sx, sy, sz);
	}

	public static void setCamera(float eyeX, float eyeY, float eyeZ, float lookX, float lookY, float lookZ, float upX, float upY, float upZ)
	{
		Matrix.setLookAtM(viewMatrix, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, upX, upY, upZ);
	}

	public static void setProjectFrustum(float[] projectionMatrix)
	{
		BrisatoMatrixState.projectionMatrix = projectionMatrix;
	}
	
	public static void copyMVMatrix(float[] matrix)
	{
		BrisatoMatrixState.sensorMatrix = matrix;
	}

	public static float[] getCamera()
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

	public static float[] getFinalMatrixOrigin()
	{
		Matrix.multiplyMM(resultMatrix, 0, viewMatrix, 0, modelMatrix, 0);
		Matrix.multiplyMM(resultMatrix, 0, projectionMatrix, 0, resultMatrix, 0);
		return resultMatrix;
	}
}
