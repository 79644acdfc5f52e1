/*
 * Builds and draws the lens-distortion pass that copies each eye's rendered texture to the screen.
 * The constructor compiles the shader program and looks up its attributes and uniforms. init()
 * then turns the config's distortion coefficients and lens geometry into a StereoParams and bakes
 * one static triangle mesh per eye into a vertex buffer. Each vertex carries a screen position
 * plus three distorted texture coordinates, one per color channel. Per frame the caller runs
 * beginDraw() once, then bindEye() and drawMesh() for each eye; setConfig() rebuilds both meshes,
 * and setPointZ() changes the value split between the two eyes.
 */
package com.brisato.lib.vr.engine;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.brisato.lib.vr.NVREye;
import com.brisato.lib.vr.NVRLog;
import com.brisato.lib.vr.NVRUtils;
import com.brisato.vrconfig.NVRConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

/**
 * 畸变核心
 */
 
final class DistortRenderer implements Distorter
{
    // base
    private int program;
    private RenderSettings host;
    private String vertexShaderSource = "";
    private String fragmentShaderSource = "";
    private NVRConfig mConfig;

    /**
     * GL buffer ids of the baked meshes: index 0 holds the left eye and index 1 the right,
     * matching the eye type used as the index in bindEye().
     */
    private int[] vertexBuffers = new int[2];

    // shader
    private int positionLoc;
    /**
     * Attribute locations for the three per-channel texture coordinates; a failed lookup yields
     * -1, which the constructor only logs.
     */
    private int uvRedLoc;
    private int uvGreenLoc;
    private int uvBlueLoc;
    private int framebufferLoc;
    private int posOffsetLoc;
    private int isEnableLoc;
    private int pointEnableLoc;
    private int textureMatrixLoc;
    /**
     * Location of the uniform that receives each eye's share of pointZ: the left eye gets 1 -
     * pointZ, the right eye gets pointZ.
     */
    private int precentLoc;

    // params
    private StereoParams distortParams;
    
    private float renderScale = 0.8f;
    
    private float[] spareFloats = new float[3];
    
    /**
     * Set through setPointZ() and read on every bindEye() call, so a change takes effect on the
     * next frame without rebuilding any mesh.
     */
    private float pointZ = 0f;
    
    /**
     * Needs a current GL context on the calling thread, since it compiles and links the program
     * and, through init(), allocates vertex buffers.
     */
    public DistortRenderer(RenderSettings host)
    {
        this.host = host;
        this.mConfig = host.getConfig();

        int vertexShader = NVRUtils.loadGLShader(
                GLES20.GL_VERTEX_SHADER, vertexShaderSource
        );

        int fragmentShader = NVRUtils.loadGLShader(
                GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource
        );

        this.program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        GLES20.glUseProgram(program);

        // Each location lookup below is only logged when negative and never stops construction; GL
        // ignores glUniform calls at location -1, so an unused uniform simply has no effect.
        this.positionLoc = GLES20.glGetAttribLocation(program, "position");

        if (positionLoc < 0)
        {
            NVRLog.v("invalid distort position\n");
        }

        this.uvRedLoc = GLES20.glGetAttribLocation(program, "uv_red");

        if (uvRedLoc < 0)
        {
            NVRLog.v("invalid distort uv_red\n");
        }

        this.uvGreenLoc = GLES20.glGetAttribLocation(program, "uv_green");

        if (uvGreenLoc < 0)
        {
            NVRLog.v("invalid distort uv_green\n");
        }

        this.uvBlueLoc = GLES20.glGetAttribLocation(program, "uv_blue");

        if (uvBlueLoc < 0)
        {
            NVRLog.v("invalid distort uv_blue\n");
        }

        framebufferLoc = GLES20.glGetUniformLocation(program, "framebuffer");

        if (framebufferLoc < 0)
        {
            NVRLog.v("Invalid or unused uniform distort framebuffer\n");
        }

        posOffsetLoc = GLES20.glGetUniformLocation(program, "posOffset");
        
        if (posOffsetLoc < 0)
        {
            NVRLog.v("Invalid or unused uniform distort pos offest\n");
        }
        
        isEnableLoc = GLES20.glGetUniformLocation(program, "isEnable");
        if (isEnableLoc < 0)
        {
            NVRLog.v("Invalid or unused uniform distort enable\n");
        }
        
        pointEnableLoc = GLES20.glGetUniformLocation(program, "pointEnable");
        
        if (pointEnableLoc < 0)
        {
            NVRLog.v("Invalid or unused uniform distort enable\n");
        }
        
        textureMatrixLoc = GLES20.glGetUniformLocation(program, "textureMatrix");
        if (textureMatrixLoc < 0)
        {
            NVRLog.v("Invalid or unused uniform distort texMatrix\n");
        }
        
        precentLoc = GLES20.glGetUniformLocation(program, "precent");
        if (precentLoc < 0)
        {
            NVRLog.v("Invalid or unused uniform distort point pos\n");
        }
        NVRUtils.checkGLError("distort shader");
        NVRLog.v("distort load completed");
        
        // The mesh build reads mConfig, which was taken from the host at the start of the
        // constructor.
        init();

        Arrays.fill(spareFloats, 0);
    }
    
    /**
     * Rebuilds both eye meshes from mConfig. Each of the six coefficient sets takes k1 and k2 from
     * the config and zeroes k3, p1 and p2. The accelerometer, gyroscope and magnetometer sets end
     * up in the red, green and blue coordinates respectively, and here all three hold equal
     * values.
     */
    private void init()
    {
        // set params
        this.distortParams = new StereoParams();

        this.distortParams.leftEye.accelerometer.k1 = mConfig.getDistortion_coef_k1();
        this.distortParams.leftEye.accelerometer.k2 = mConfig.getDistortion_coef_k2();
        this.distortParams.leftEye.accelerometer.k3 = 0;
        this.distortParams.leftEye.accelerometer.p1 = 0;
        this.distortParams.leftEye.accelerometer.p2 = 0;

        this.distortParams.leftEye.gyroscope.k1 = mConfig.getDistortion_coef_k1();
        this.distortParams.leftEye.gyroscope.k2 = mConfig.getDistortion_coef_k2();
        this.distortParams.leftEye.gyroscope.k3 = 0;
        this.distortParams.leftEye.gyroscope.p1 = 0;
        this.distortParams.leftEye.gyroscope.p2 = 0;

        this.distortParams.leftEye.magnetometer.k1 = mConfig.getDistortion_coef_k1();
        this.distortParams.leftEye.magnetometer.k2 = mConfig.getDistortion_coef_k2();
        this.distortParams.leftEye.magnetometer.k3 = 0;
        this.distortParams.leftEye.magnetometer.p1 = 0;
        this.distortParams.leftEye.magnetometer.p2 = 0;

        this.distortParams.rightEye.accelerometer.k1 = mConfig.getDistortion_coef_k1();
        this.distortParams.rightEye.accelerometer.k2 = mConfig.getDistortion_coef_k2();
        this.distortParams.rightEye.accelerometer.k3 = 0;
        this.distortParams.rightEye.accelerometer.p1 = 0;
        this.distortParams.rightEye.accelerometer.p2 = 0;

        this.distortParams.rightEye.gyroscope.k1 = mConfig.getDistortion_coef_k1();
        this.distortParams.rightEye.gyroscope.k2 = mConfig.getDistortion_coef_k2();
        this.distortParams.rightEye.gyroscope.k3 = 0;
        this.distortParams.rightEye.gyroscope.p1 = 0;
        this.distortParams.rightEye.gyroscope.p2 = 0;

        this.distortParams.rightEye.magnetometer.k1 = mConfig.getDistortion_coef_k1();
        this.distortParams.rightEye.magnetometer.k2 = mConfig.getDistortion_coef_k2();
        this.distortParams.rightEye.magnetometer.k3 = 0;
        this.distortParams.rightEye.magnetometer.p1 = 0;
        this.distortParams.rightEye.magnetometer.p2 = 0;

        // deltaTime scales the undistorted quad position: when 2 * gap / screen_size_y is 0.2, the
        // factor is 1 / 0.8 = 1.25, so positions stretch from [-1, 1] to [-1.25, 1.25] before
        // lastPose shifts them.
        float gap = NVRUtils.Centimeter(0.7f);
        this.distortParams.leftEye.deltaTime = 1 / (1 - (2 * gap / mConfig.screen_size_y));
        this.distortParams.rightEye.deltaTime = 1 / (1 - (2 * gap / mConfig.screen_size_y));

        // lastPose shifts each eye's quad horizontally by an offset in half-screen units, mirrored
        // for the right eye: with eye_ipd 3 and screen_size_x 12, the left offset is 1 - 3/6 = 0.5
        // and the right offset is -0.5.
        this.distortParams.leftEye.lastPose = new Vector2(1 - mConfig.eye_ipd / (mConfig.screen_size_x/2), 0);
        this.distortParams.rightEye.lastPose = new Vector2(-1 + mConfig.eye_ipd/ (mConfig.screen_size_x/2), 0);
        // headPose is the lens center that distortPoint() measures the radius from; for
        // inter_lens_distance 6.3, eye_ipd 6 and screen_size_x 12, the left center is 0.3 / 6 =
        // 0.05 and the right center is -0.05.
        this.distortParams.leftEye.headPose = new Vector2(
                (mConfig.getInter_lens_distance() - mConfig.eye_ipd) / (mConfig.screen_size_x/2),
                0
        );
        this.distortParams.rightEye.headPose = new Vector2(
                (mConfig.eye_ipd - mConfig.getInter_lens_distance()) / (mConfig.screen_size_x/2),
                0
        );
        
        NVRLog.v("LEFT CONFIG POS: " + this.distortParams.leftEye.deltaTime
                + "," + this.distortParams.leftEye.lastPose.x + ", " + this.distortParams.leftEye.lastPose.y);
        // Frees the previous meshes before rebuilding, so repeated setConfig() calls do not
        // accumulate buffers; on the first call both ids are 0, which glDeleteBuffers ignores.
        GLES20.glDeleteBuffers(2, this.vertexBuffers, 0);
        this.vertexBuffers[0] = buildMesh(this.distortParams.leftEye);
        
        NVRLog.v("Right CONFIG POS: " + this.distortParams.rightEye.deltaTime
                + ", " + this.distortParams.rightEye.lastPose.x + ", " + this.distortParams.rightEye.lastPose.y);
        this.vertexBuffers[1] = buildMesh(this.distortParams.rightEye);
    }

    /**
     * Samples a (wrap_mesh_res_x + 1) by (wrap_mesh_res_y + 1) grid over [-1, 1] in both axes and
     * expands it into two triangles per cell. It uploads the result as interleaved floats into a
     * new static GL buffer and returns that buffer's id. A 4 by 4 resolution gives 25 grid points
     * and 96 triangle vertices; a zero resolution leaves the triangle list empty.
     */
    private int buildMesh(TrackingState params)
    {
        PoseBuffer[] vertices = new PoseBuffer[(mConfig.wrap_mesh_res_x + 1) * (mConfig.wrap_mesh_res_y + 1)];

        for (int i = 0; i < vertices.length; i++)
        {
            vertices[i] = new PoseBuffer();
        }

        int index = 0;

        for (int y = 0; y <= mConfig.wrap_mesh_res_y; y++)
        {
            for (int x = 0; x <= mConfig.wrap_mesh_res_x; x++)
            {
                // x runs from 0 to wrap_mesh_res_x inclusive, so posX covers -1 to 1 exactly; with
                // a resolution of 4, x = 1 gives -0.5.
                float posX = -1 + (2.0f * x) / mConfig.wrap_mesh_res_x;
                float posY = -1 + (2.0f * y) / mConfig.wrap_mesh_res_y;

                // pose0 is the on-screen position (the scaled and shifted quad) and feeds the
                // position attribute, while pose1, pose2 and pose3 become the red, green and blue
                // texture coordinates.
                vertices[index].pose0 = new Vector2(
                        params.deltaTime * posX + params.lastPose.x,
                        params.deltaTime * posY+ params.lastPose.y
                );

                vertices[index].pose1 = distortPoint(
                        posX, posY,
                        params.headPose,
                        params.accelerometer
                );

                vertices[index].pose2 = distortPoint(
                        posX, posY,
                        params.headPose,
                        params.gyroscope
                );

                vertices[index].pose3 = distortPoint(
                        posX, posY,
                        params.headPose,
                        params.magnetometer
                );

                index++;
            }
        }

        // build tris
        PoseBuffer[] vecs = new PoseBuffer[
                mConfig.wrap_mesh_res_x * mConfig.wrap_mesh_res_y * 6
        ];

        index = 0;
        for (int y = 0; y < mConfig.wrap_mesh_res_y; y++)
        {
            for (int x = 0; x < mConfig.wrap_mesh_res_x; x++)
            {
                // Corners sit in row-major grid order: a at (x, y), b at (x+1, y), c at (x+1, y+1)
                // and d at (x, y+1). Each cell is emitted as triangles a-b-c and c-d-a, and shared
                // corners are repeated because no index buffer is used.
                PoseBuffer a = vertices[y * (mConfig.wrap_mesh_res_x + 1) + x];
                PoseBuffer b = vertices[y * (mConfig.wrap_mesh_res_x + 1) + x + 1];
                PoseBuffer c = vertices[(y + 1) * (mConfig.wrap_mesh_res_x + 1) + x + 1];
                PoseBuffer d = vertices[(y + 1) * (mConfig.wrap_mesh_res_x + 1) + x];

                vecs[index++] = a;
                vecs[index++] = b;
                vecs[index++] = c;
                vecs[index++] = c;
                vecs[index++] = d;
                vecs[index++] = a;
            }
        }

        // Each vertex takes eight floats of four bytes, so 96 vertices need 96 * 32 = 3072 bytes;
        // native byte order lets GL read the floats exactly as written.
        ByteBuffer bb = ByteBuffer.allocateDirect(vecs.length * 4 * 2 * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        float[] data = new float[vecs.length * 4 * 2];

        for (int i = 0; i < vecs.length; i++)
        {
            PoseBuffer vec = vecs[i];

            float[] d = {
                    vec.pose0.x, vec.pose0.y,
                    vec.pose1.x, vec.pose1.y,
                    vec.pose2.x, vec.pose2.y,
                    vec.pose3.x, vec.pose3.y,
            };

            // i << 3 equals i * 8, the start of vertex i's eight-float record; the order pose0 to
            // pose3 fixes the byte offsets 0, 8, 16 and 24 that bindEye() uses.
            data[(i << 3)] = d[0];
            data[(i << 3) + 1] = d[1];
            data[(i << 3) + 2] = d[2];
            data[(i << 3) + 3] = d[3];
            data[(i << 3) + 4] = d[4];
            data[(i << 3) + 5] = d[5];
            data[(i << 3) + 6] = d[6];
            data[(i << 3) + 7] = d[7];
        }
        fb.put(data);
        // Rewinds the buffer so that glBufferData reads from the first float.
        fb.position(0);

        int[] buffer = new int[1];
        GLES20.glGenBuffers(1, buffer, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.length * 4, fb, GLES20.GL_STATIC_DRAW);
        // Leaves no array buffer bound; bindEye() binds the correct mesh before it sets the
        // attribute pointers.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        return buffer[0];
    }

    /**
     * Scales the point by the radial factor 1 + k1*r^2 + k2*r^4 + k3*r^6 and maps the result from
     * [-1, 1] to [0, 1] texture space. Dividing y by view_aspect_ratio first means the radius is
     * measured in aspect-corrected units. Example with aspect ratio 1, xc = (0, 0), k1 = 0.2, k2 =
     * 0.1 and the point (0.5, 0): r^2 = 0.25, distortion = 0.05 + 0.00625 = 0.05625, outX =
     * 0.528125, and the texture coordinate is 0.7640625.
     */
    private Vector2 distortPoint(float x, float y, Vector2 xc, DistortionCoeffs coef)
    {
        float k1 = coef.k1;
        float k2 = coef.k2;
        float k3 = 0;
        float p1 = 0;
        float p2 = 0;

        y = y / mConfig.view_aspect_ratio;

        float distX = 0;
        float distY = 0;
        float tanX = 0;
        float tanY = 0;

        // the radius is measured from the lens center, the offsets are applied to the uncentered point
        float dx = x - xc.x;
        float dy = y - xc.y;

        float mag = dx * dx + dy * dy;
        float mag2 = mag * mag;
        float mag3 = mag2 * mag;
        float distortion = k1 * mag + k2 * mag2 + k3 * mag3;

        distX = x * distortion;
        distY = y * distortion;
        tanX  = (p1 * ( mag + 2 * x*x)) + (2 * p1 * x * y);
        tanY  = (p2 * ( mag + 2 * y*y)) + (2 * p2 * x * y);

        float outX = x + distX + tanX;
        float outY = y + distY + tanY;

        // Maps [-1, 1] to [0, 1]; multiplying y by the aspect ratio here undoes the division at
        // the start of the method.
        outX = 0.5f + 0.5f * outX;
        outY = 0.5f + 0.5f * outY * mConfig.view_aspect_ratio;

        return new Vector2(outX, outY);
    }

    /**
     * Targets the default framebuffer and turns off depth testing and depth writes, so the
     * full-screen mesh is never rejected. It selects texture unit 0, which bindEye() points the
     * framebuffer sampler at. Must come before the bindEye() and drawMesh() pairs of a frame.
     */
    @Override
    public final void beginDraw()
    {
        // reset
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);

        // apply program
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }


    /**
     * Sets the per-eye uniforms and viewport, then binds that eye's mesh and describes its 32-byte
     * vertex layout to the four attributes. Type 0 draws at x = 0 and type 1 at x = view_res_x, so
     * the two viewports together span 2 * view_res_x pixels. Any other type sets no viewport and
     * throws on the vertexBuffers lookup.
     */
    @Override
    public final void bindEye(NVREye eye)
    {
        // bind sampler
        GLES20.glUniform1i(framebufferLoc, 0);
        
        // Both flags are read from the host on every call, so toggling them affects the next eye
        // drawn.
        GLES20.glUniform1i(isEnableLoc, host.isEnableDistort() ? 1 : 0);
        
        GLES20.glUniform1i(pointEnableLoc, host.isEnablePoint() ? 1 : 0);

        // viewport: left eye is type 0, right eye is type 1
        if (eye.getType() == 0)
        {
            GLES20.glViewport(
                0,
                0,
                (int) mConfig.view_res_x,
                (int) mConfig.view_res_y
            );
            
            GLES20.glUniform1f(precentLoc, 1f - pointZ);
        } else if (eye.getType() == 1)
        {
            GLES20.glViewport(
                    (int) mConfig.view_res_x,
                    0,
                    (int) mConfig.view_res_x,
                    (int) mConfig.view_res_y
            );
            GLES20.glUniform1f(precentLoc, pointZ);
        }

        // attr position
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[eye.getType()]);
        GLES20.glEnableVertexAttribArray(positionLoc);
        // A stride of 4 * 8 = 32 bytes is one full vertex; the offsets 0, 8, 16 and 24 select
        // pose0 to pose3 as packed by buildMesh().
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 4 * 8, 0);

        // attr red
        GLES20.glEnableVertexAttribArray(uvRedLoc);
        GLES20.glVertexAttribPointer(uvRedLoc, 2, GLES20.GL_FLOAT, false, 4 * 8, 4 * 2);

        // attr green
        GLES20.glEnableVertexAttribArray(uvGreenLoc);
        GLES20.glVertexAttribPointer(uvGreenLoc, 2, GLES20.GL_FLOAT, false, 4 * 8, 4 * 4);

        // attr blue
        GLES20.glEnableVertexAttribArray(uvBlueLoc);
        GLES20.glVertexAttribPointer(uvBlueLoc, 2, GLES20.GL_FLOAT, false, 4 * 8, 4 * 6);
    }


    /**
     * Draws the mesh bound by bindEye() with the given texture on unit 0; the vertex count res_x *
     * res_y * 6 equals the length of the triangle list built in buildMesh(). When timewarp is off,
     * textureMatrix is not written and keeps whatever value the program last held.
     */
    @Override
    public final void drawMesh(RenderTexture frameData)
    {
        // bind gl texture of framebuffer in eye
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameData.textureId);
        
        if (host.isUseTimewarp()) {
			// frustum
        	float[] hmdFrustum = new float[16];
        	float eyedx = 0;
        	float near = 1f;
        	float far = 100f;
            final float ratio = (float) 1 / 1;
            Matrix.frustumM(hmdFrustum, 0,
                    -ratio +eyedx * near, ratio + eyedx * near,
                    -1, 1,
                    near, far);
            
            // After these overwrites only entries 0, 5, 10 and 11 stay nonzero (1, 1, -1, -1), so
            // in column-major order the matrix maps (x, y, z, w) to (x, y, -z, -z).
            hmdFrustum[1] = 0;
            hmdFrustum[2] = 0;
            hmdFrustum[3] = 0;
            hmdFrustum[4] = 0;
            hmdFrustum[6] = 0;
            hmdFrustum[7] = 0;
            hmdFrustum[10] = -1;
            hmdFrustum[11] = -1;
            
            hmdFrustum[12] = 0;
            hmdFrustum[13] = 0;
            hmdFrustum[14] = 0;
            hmdFrustum[15] = 0;
            
            // pitch
            float pitch = 0;
            // pitch and yawDegrees are both 0, so both rotations are identity and the products
            // below leave the frustum matrix unchanged.
            float[] pitchMatrix = new float[16];
            Matrix.setIdentityM(pitchMatrix, 0);
			Matrix.rotateM(pitchMatrix, 0, pitch, 1, 0, 0);
            
            // headview
            float[] headView = new float[16];
            float yawDegrees = 0;
            Matrix.setIdentityM(headView, 0);
			Matrix.rotateM(headView, 0, yawDegrees, 0, 0, 1);
            
            // m = headview * M
            Matrix.multiplyMM(headView, 0, headView, 0, pitchMatrix, 0);
            
            // m = frustum * m
            Matrix.multiplyMM(hmdFrustum, 0,
            		hmdFrustum , 0,
            		headView, 0);
			
            GLES20.glUniformMatrix4fv(textureMatrixLoc, 1, false, hmdFrustum, 0);
    	}
        
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mConfig.wrap_mesh_res_x *mConfig.wrap_mesh_res_y * 6);

        // reset
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        NVRUtils.checkGLError("draw distort");
    }
    
    /**
     * Replaces the config and rebuilds both meshes through init(), which deletes and creates GL
     * buffers, so it must run with this renderer's GL context current.
     */
    @Override
    public final void setConfig(NVRConfig config)
    {
    	this.mConfig = config;
    	NVRLog.e("distort set config: " + mConfig.view_res_x+", "+mConfig.view_res_y);
    	// 重新生成顶点
    	init();
    }

	/**
	 * Only stores the value; bindEye() uploads it per eye on the next frame.
	 */
	@Override
	public final void setPointZ(float z)
	{
		this.pointZ = z;
	}
}
