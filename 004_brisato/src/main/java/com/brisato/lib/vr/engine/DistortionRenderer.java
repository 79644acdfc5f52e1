/*
 * Builds and draws a lens-distortion mesh for each of two eyes. The constructor must run with a GL
 * context current: it compiles the shader program, caches attribute and uniform locations, and
 * builds one vertex buffer per eye from the config's coefficients. setConfig rebuilds those
 * buffers. For each frame, call prepareDraw once, then setupEyeViewport followed by drawEye for
 * each eye. drawEye draws from the buffer that setupEyeViewport bound and unbinds it afterwards.
 */
package com.brisato.lib.vr.engine;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.brisato.lib.vr.NVREye;
import com.brisato.lib.vr.NVRUtils;
import com.brisato.lib.vr.NVRLog;
import com.brisato.vrconfig.NVRConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

/**
 * Draws the per-eye textures onto the screen through a lens distortion mesh.
 */
/* package */ class DistortionRenderer {
  /**
   * Queried on every eye setup and draw for the distortion, point and timewarp flags; the
   * constructor also takes the initial config from it.
   */
  RenderSettings settings;
  // --- Shader Programs and Attribs -------------------------
  /* package */ int program;
  /* package */ int positionAttrib;
  /* package */ int uvRedAttrib;
  /* package */ int uvGreenAttrib;
  /* package */ int uvBlueAttrib;
  /* package */ int framebufferUniform;
  /* package */ int posOffsetUniform;
  /* package */ int isEnableUniform;
  /* package */ int pointEnableUniform;
  /* package */ int textureMatrixUniform;

  // --- Calculated values ---------------------------------------
  /* package */ StereoDistortion distortion;

  // --- VBOs ----------------------------------------------------
  /* package */ int[] vertexBuffers = new int[2];

  /* package */ String vertexShaderSource = "";

  /* package */ String fragmentShaderSource = "";

  /**
   * Replaced only through setConfig, which also rebuilds the meshes, so the vertex count drawEye
   * uses always matches the built buffers.
   */
  NVRConfig mConfig;

  /**
   * Leaves the program in use; a missing attribute or uniform is only logged and its location
   * stays negative.
   */
  void loadShaders() {
    int vs = NVRUtils.loadGLShader(GLES20.GL_VERTEX_SHADER,
        vertexShaderSource);
    int fs = NVRUtils.loadGLShader(GLES20.GL_FRAGMENT_SHADER,
        fragmentShaderSource);

    program = GLES20.glCreateProgram();
    GLES20.glAttachShader(program, vs);
    GLES20.glAttachShader(program, fs);
    GLES20.glLinkProgram(program);
    GLES20.glUseProgram(program);

    positionAttrib = GLES20.glGetAttribLocation(program, "position");
    if (positionAttrib < 0)
      NVRLog.v("invalid distort position\n");

    uvRedAttrib = GLES20.glGetAttribLocation(program, "uv_red");
    if (uvRedAttrib < 0)
      NVRLog.v("invalid distort uv_red\n");

    uvGreenAttrib = GLES20.glGetAttribLocation(program, "uv_green");
    if (uvGreenAttrib < 0)
      NVRLog.v("invalid distort uv_green\n");

    uvBlueAttrib = GLES20.glGetAttribLocation(program, "uv_blue");
    if (uvBlueAttrib < 0)
      NVRLog.v("invalid distort uv_blue\n");
    framebufferUniform = GLES20.glGetUniformLocation(program, "framebuffer");
    if (framebufferUniform < 0)
      NVRLog.v("Invalid or unused uniform distort framebuffer\n");

    posOffsetUniform = GLES20.glGetUniformLocation(program, "posOffset");
    if (posOffsetUniform < 0)
      NVRLog.v("Invalid or unused uniform distort pos offest\n");
    isEnableUniform = GLES20.glGetUniformLocation(program, "isEnable");
    if (isEnableUniform < 0)
      NVRLog.v("Invalid or unused uniform distort enable\n");
    pointEnableUniform = GLES20.glGetUniformLocation(program, "pointEnable");
    if (pointEnableUniform < 0)
      NVRLog.v("Invalid or unused uniform distort enable\n");

    textureMatrixUniform = GLES20.glGetUniformLocation(program, "textureMatrix");
    if (textureMatrixUniform < 0)
      NVRLog.v("Invalid or unused uniform distort texMatrix\n");
    precentUniform = GLES20.glGetUniformLocation(program, "precent");
    if (precentUniform < 0)
      NVRLog.v("Invalid or unused uniform distort point pos\n");
    NVRUtils.checkGLError("distort shader");
  }

  /**
   * Each eye gets a different value: the left eye 1 - pointZ and the right eye pointZ, so pointZ
   * 0.3 gives 0.7 and 0.3.
   */
  int precentUniform;
  float[] pointOffset = new float[3];
  float pointZ = 0f;

  /**
   * Needs a current GL context, and settings.getConfig() must already return a config, because
   * rebuildDistortion reads it immediately.
   */
  public DistortionRenderer(RenderSettings settings) {
    this.settings = settings;
    mConfig = this.settings.getConfig();
    loadShaders();
    NVRLog.v("distort load completed");
    rebuildDistortion();
    Arrays.fill(pointOffset, 0.0f);
  }

  /**
   * Draws to the default framebuffer with depth testing and depth writes off, so leftover depth
   * cannot clip the mesh; texture unit 0 matches the sampler value set per eye.
   */
  public void prepareDraw(){
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    GLES20.glDepthMask(false);
    GLES20.glUseProgram(program);
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
  }

  /**
   * The left eye is drawn at x 0 and the right eye at x view_res_x, so a view of 1170x1080 puts
   * the right eye's viewport at 1170..2340.
   */
  public void setupEyeViewport(NVREye eye){
    // set uniforms
    GLES20.glUniform1i(framebufferUniform, 0);
    GLES20.glUniform1i(isEnableUniform, settings.isEnableDistort() ? 1 : 0);
    GLES20.glUniform1i(pointEnableUniform, settings.isEnablePoint() ? 1 : 0);

    // set viewport: left eye (0) on the left half, right eye (1) on the right half
    if(eye.getType() == 0) {
      GLES20.glViewport(0, 0, (int)mConfig.view_res_x, (int)mConfig.view_res_y);
      GLES20.glUniform1f(precentUniform, 1.0f - pointZ);
    } else if(eye.getType() == 1) {
      GLES20.glViewport((int)mConfig.view_res_x, 0, (int)mConfig.view_res_x, (int)mConfig.view_res_y);
      GLES20.glUniform1f(precentUniform, pointZ);
    }

    // bind vbo
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[eye.getType()]);

    // Set triangle vertexAttrib
    GLES20.glEnableVertexAttribArray(positionAttrib);
    // Interleaved layout of 8 floats (32 bytes) per vertex: position at byte 0, then red, green
    // and blue UVs at 8, 16 and 24, matching what buildMesh writes.
    GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false,
            32, 0);
    GLES20.glEnableVertexAttribArray(uvRedAttrib);
    GLES20.glVertexAttribPointer(uvRedAttrib, 2, GLES20.GL_FLOAT, false,
            32, 8);
    GLES20.glEnableVertexAttribArray(uvGreenAttrib);
    GLES20.glVertexAttribPointer(uvGreenAttrib, 2, GLES20.GL_FLOAT, false,
            32, 16);
    GLES20.glEnableVertexAttribArray(uvBlueAttrib);
    GLES20.glVertexAttribPointer(uvBlueAttrib, 2, GLES20.GL_FLOAT, false,
            32, 24);
  }

  public void drawEye(RenderTexture texture){
    // Set texture
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.textureId);
    // Both rotations use a 0 degree angle and are identity, so the uploaded matrix is fixed: x and
    // y pass through, z is negated and w becomes -z.
    if(settings.isUseTimewarp()) {
      float[] projectionMatrix = new float[16];
      Matrix.frustumM(projectionMatrix, 0, -1.0f, 1.0f, -1.0f, 1.0f, 1f, 100f);

      projectionMatrix[1] = 0f;
      projectionMatrix[2] = 0f;
      projectionMatrix[3] = 0f;
      projectionMatrix[4] = 0f;
      projectionMatrix[6] = 0f;
      projectionMatrix[7] = 0f;
      projectionMatrix[10] = -1f;
      projectionMatrix[11] = -1f;
      projectionMatrix[12] = 0f;
      projectionMatrix[13] = 0f;
      projectionMatrix[14] = 0f;
      projectionMatrix[15] = 0f;

      float[] lastViewOrientation = new float[16];
      Matrix.setIdentityM(lastViewOrientation, 0);
      Matrix.rotateM(lastViewOrientation, 0, 0, 1.0f, 0f, 0f);
      float[] currentViewOrientation = new float[16];
      Matrix.setIdentityM(currentViewOrientation, 0);
      Matrix.rotateM(currentViewOrientation, 0, 0, 0.0f, 1.0f, 0f);
      Matrix.multiplyMM(currentViewOrientation, 0, currentViewOrientation, 0, lastViewOrientation, 0);

      Matrix.multiplyMM(projectionMatrix, 0, projectionMatrix, 0, currentViewOrientation, 0);
      // set the proj and view matrix
      GLES20.glUniformMatrix4fv(textureMatrixUniform, 1, false, projectionMatrix, 0);

    }
    // The count matches buildMesh: a 40x40 grid draws 40*40*6 = 9600 vertices.
    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mConfig.wrap_mesh_res_x
            * mConfig.wrap_mesh_res_y * 6);

    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    NVRUtils.checkGLError("draw distort");
  }

    /**
     * Rebuilds the vertex buffers on the calling thread, so a GL context must be current there.
     */
    public void setConfig(NVRConfig config){
        mConfig = config;
        NVRLog.e("distort set config: " + config.view_res_x  + ", " + config.view_res_y);
        rebuildDistortion();
    }

  /**
   * All three color channels of both eyes get the same k1 and k2 with k3, p1 and p2 at zero, so
   * every channel receives the same UVs.
   */
  void rebuildDistortion() {
    distortion = new StereoDistortion();
      distortion.left.redCoeffs.k1 = mConfig.getDistortion_coef_k1();
      distortion.left.redCoeffs.k2 = mConfig.getDistortion_coef_k2();
      distortion.left.redCoeffs.k3 = 0f;
      distortion.left.redCoeffs.p1 = 0.0f;
      distortion.left.redCoeffs.p2 = 0.0f;

      distortion.left.greenCoeffs.k1 = mConfig.getDistortion_coef_k1();
      distortion.left.greenCoeffs.k2 = mConfig.getDistortion_coef_k2();
      distortion.left.greenCoeffs.k3 = 0f;
      distortion.left.greenCoeffs.p1 = 0.0f;
      distortion.left.greenCoeffs.p2 = 0.0f;

      distortion.left.blueCoeffs.k1 = mConfig.getDistortion_coef_k1();
      distortion.left.blueCoeffs.k2 = mConfig.getDistortion_coef_k2();
      distortion.left.blueCoeffs.k3 = 0f;
      distortion.left.blueCoeffs.p1 = 0.0f;
      distortion.left.blueCoeffs.p2 = 0.0f;

      distortion.right.redCoeffs.k1 = mConfig.getDistortion_coef_k1();
      distortion.right.redCoeffs.k2 = mConfig.getDistortion_coef_k2();
      distortion.right.redCoeffs.k3 = 0f;
      distortion.right.redCoeffs.p1 = 0.0f;
      distortion.right.redCoeffs.p2 = 0.0f;

      distortion.right.greenCoeffs.k1 = mConfig.getDistortion_coef_k1();
      distortion.right.greenCoeffs.k2 = mConfig.getDistortion_coef_k2();
      distortion.right.greenCoeffs.k3 = 0f;
      distortion.right.greenCoeffs.p1 = 0.0f;
      distortion.right.greenCoeffs.p2 = 0.0f;

      distortion.right.blueCoeffs.k1 = mConfig.getDistortion_coef_k1();
      distortion.right.blueCoeffs.k2 = mConfig.getDistortion_coef_k2();
      distortion.right.blueCoeffs.k3 = 0f;
      distortion.right.blueCoeffs.p1 = 0.0f;
      distortion.right.blueCoeffs.p2 = 0.0f;

      final float textureRadiusMeter = NVRUtils.Centimeter(0.7f);

      // The scale enlarges the mesh as 2*r approaches screen_size_y: when 2*r is one fifth of it,
      // scale is 1/(1-0.2) = 1.25.
      distortion.left.scale = 1f / (1.0f - 2 * textureRadiusMeter / mConfig.screen_size_y);
      distortion.right.scale = 1f / (1.0f - 2 * textureRadiusMeter / mConfig.screen_size_y);

      // Centers are mirrored between the eyes in half-screen units: an ipd of 0.03 on a
      // screen_size_x of 0.12 gives 0.03/0.06 = 0.5, so the left center is at x 0.5 and the right
      // at -0.5.
      distortion.left.center = new Vector2(1.0f - mConfig.eye_ipd / (mConfig.screen_size_x / 2f), 0f);
      distortion.right.center = new Vector2(-1.0f + mConfig.eye_ipd / (mConfig.screen_size_x / 2f), 0f);

      // The lens offset is the inter-lens distance minus the ipd in the same half-screen units,
      // with mirrored sign for each eye; it is zero when the two are equal.
      distortion.left.lensOffset = new Vector2((mConfig.getInter_lens_distance() - mConfig.eye_ipd) / (mConfig.screen_size_x / 2f), 0f);
      distortion.right.lensOffset = new Vector2((mConfig.eye_ipd - mConfig.getInter_lens_distance()) / (mConfig.screen_size_x / 2f), 0f);

      NVRLog.v("LEFT CONFIG POS: " + distortion.left.scale + "," + distortion.left.center.x + ", " + distortion.left.center.y);
      // The old buffers are released before new ones are made; on the first call the ids are 0,
      // which glDeleteBuffers ignores.
      GLES20.glDeleteBuffers(2, vertexBuffers, 0);
      vertexBuffers[0] = buildMesh(distortion.left);

      NVRLog.v("Right CONFIG POS: " + distortion.right.scale + ", " + distortion.right.center.x +
              ", " + distortion.right.center.y);
      vertexBuffers[1] = buildMesh(distortion.right);
  }

  /**
   * Builds a VBO containing the distortion mesh to be used to render
   * the stereo textures in the eye view.
   *
   * @param eye Distortion settings for one eye.
   * @return VBO id.
   */
  /* package */ int buildMesh(EyeDistortion eye) {
    // The grid has (res_x+1)*(res_y+1) corner vertices, so a 2x2 grid has 9 corners and expands to
    // 24 drawn vertices.
    MeshVertex[] vertices = new MeshVertex[(mConfig.wrap_mesh_res_x + 1)
        * (mConfig.wrap_mesh_res_y + 1)];

    for (int i = 0; i < vertices.length; ++i)
      vertices[i] = new MeshVertex();

    // Calculate the position and texture UV of verts.
    int ct = 0;

    for (int j = 0; j <= mConfig.wrap_mesh_res_y; ++j) {
      for (int i = 0; i <= mConfig.wrap_mesh_res_x; ++i, ++ct) {
        // Pos coords
        final float gx = -1.0f + i * 2.0f / mConfig.wrap_mesh_res_x;
        // gx and gy run from -1 to 1 inclusive; the position is scaled and moved to the eye
        // center, while the UVs come from the unscaled grid point.
        final float gy = -1.0f + j * 2.0f / mConfig.wrap_mesh_res_y;
        Vector2 grid = new Vector2(gx, gy);
        Vector2 scaled = new Vector2(grid.x * eye.scale, grid.y * eye.scale);
        vertices[ct].position = new Vector2(scaled.x + eye.center.x, scaled.y + eye.center.y);

        // Distort coords of verts and rescale
        vertices[ct].uvRed = distortCoord(gx, gy, eye.lensOffset, eye.redCoeffs);
        vertices[ct].uvGreen = distortCoord(gx, gy, eye.lensOffset, eye.greenCoeffs);
        vertices[ct].uvBlue = distortCoord(gx, gy, eye.lensOffset, eye.blueCoeffs);
      }
    }

    // Corners are stored row by row with a stride of res_x+1, so they are expanded into separate
    // triangles that glDrawArrays can draw without an index buffer.
    final MeshVertex[] finalVertices = new MeshVertex[mConfig.wrap_mesh_res_x
        * mConfig.wrap_mesh_res_y * 6];

    ct = 0;

    // Two triangles per grid cell
    for (int j = 0; j < mConfig.wrap_mesh_res_y; ++j) {
      for (int i = 0; i < mConfig.wrap_mesh_res_x; ++i) {
        MeshVertex bottomLeft = vertices[j * (mConfig.wrap_mesh_res_x + 1) + i];
        MeshVertex bottomRight = vertices[j * (mConfig.wrap_mesh_res_x + 1) + i + 1];
        MeshVertex topRight = vertices[(j + 1) * (mConfig.wrap_mesh_res_x + 1) + i + 1];
        MeshVertex topLeft = vertices[(j + 1) * (mConfig.wrap_mesh_res_x + 1) + i];

        // Each cell becomes two counter-clockwise triangles: bottom-left, bottom-right, top-right,
        // then top-right, top-left, bottom-left.
        finalVertices[ct++] = bottomLeft;
        finalVertices[ct++] = bottomRight;
        finalVertices[ct++] = topRight;

        finalVertices[ct++] = topRight;
        finalVertices[ct++] = topLeft;
        finalVertices[ct++] = bottomLeft;
      }
    }

    // Write the vertices into a VBO and return the id.
    ByteBuffer bb = ByteBuffer.allocateDirect(finalVertices.length * 4 * 2 * 4);
    // The buffer is direct and in native byte order, which a GL upload from a Java buffer
    // requires; its size is vertices * 8 floats * 4 bytes.
    bb.order(ByteOrder.nativeOrder());
    FloatBuffer vertexData = bb.asFloatBuffer();
    float[] tmp = new float[finalVertices.length * 4 * 2];
    for (int i = 0; i < finalVertices.length; ++i) {
      MeshVertex v = finalVertices[i];
      float[] vset = new float[] {
          v.position.x, v.position.y,
          v.uvRed.x, v.uvRed.y,
          v.uvGreen.x, v.uvGreen.y,
          v.uvBlue.x, v.uvBlue.y
      };
      for (int j = 0; j < vset.length; ++j) {
        tmp[i * 8 + j] = vset[j];
      }

    }
    vertexData.put(tmp);
    // The position is rewound to 0 so glBufferData reads from the first float.
    vertexData.position(0);

    int[] vbo = new int[1];
    GLES20.glGenBuffers(1, vbo, 0);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[0]);
    // GL_STATIC_DRAW fits here because the data changes only when rebuildDistortion replaces the
    // buffer.
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, finalVertices.length * 4 * 2 * 4,
        vertexData, GLES20.GL_STATIC_DRAW);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

    return vbo[0];
  }

  /**
   * Calculates texture UV for a vertex. This takes the pre-distorted
   * screen-space xy coordinate (ranging from -1 to 1), applies
   * distortion, and returns the resulting texture UV value.
   *
   * @param gx
   *          Pre-warped vertex x to distort
   * @param gy
   *          Pre-warped vertex y to distort
   * @param lensOffset
   *          Lens offset, used as the center for the radius.
   * @param coef
   *          Coefficients of radial distortion polynomial.
   * @return Texture UV coord (in range 0-1)
   */
  /* package */ Vector2 distortCoord(float gx, float gy,
      Vector2 lensOffset, DistortionCoeffs coef) {
    // Only k1 and k2 are read from the coefficients; the local k3, p1 and p2 are zero, so the
    // tangential terms tx and ty and the r^6 term are always 0.
    float k1 = coef.k1;
    float k2 = coef.k2;

    // y is divided by the aspect ratio before the radius is measured and multiplied back at the
    // end, so the falloff is measured on an undistorted scale.
    final float ar = gy / mConfig.view_aspect_ratio;
    final float exc = gx - lensOffset.x;
    final float eyc = ar - lensOffset.y;
    final float rr = exc * exc + eyc * eyc;
    final float rr2 = rr * rr;
    final float rr3 = rr2 * rr;
    final float k3 = 0f;
    final float p1 = 0f;
    final float p2 = 0f;
    // The radial factor k1*r^2 + k2*r^4 is measured around the lens offset but applied to the raw
    // grid point; with gx 1, gy 0, zero offset, k1 0.2 and k2 0 it gives dx 0.2 and u = 0.5 +
    // 0.5*1.2 = 1.1.
    final float dx = gx * (k1 * rr + k2 * rr2 + rr3 * k3);
    final float dy = ar * (k1 * rr + k2 * rr2 + rr3 * k3);
    final float tx = p1 * (rr + 2 * gx * gx) + gx * p2 * ar;
    final float ty = p2 * (rr + 2 * ar * ar) + gx * p1 * ar;
    final float u = 0.5f + 0.5f * (gx + dx + tx);
    final float v = 0.5f + 0.5f * (ar + dy + ty) * mConfig.view_aspect_ratio;
    return new Vector2(u, v);
  }

  /**
   * Only stored here; it takes effect at the next setupEyeViewport.
   */
  public void setPointZ(float pointZ) {
    this.pointZ = pointZ;
  }
}
