package com.brisato.lib.vr.model;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public final class BrisatoTextureRect
{
	//顶点相关
	//按照逆时针的方向提供顶点
	
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    
    private float width;
    private float height;
    
    private int vertexCount = 0; // number of vertices
    private short[] indices = {0, 1, 2, 2, 3, 0};
    private ShortBuffer indexBuffer;//顶点索引缓冲
    
    private boolean externalTexture = false;
    
    private int program;
    private int positionHandle;
    private int texCoordHandle;
	private int alphaHandle;
    private int mvpHandle;

    public BrisatoTextureRect(float width, float height)
    {
    	this(width, height, false);
    }
    
    public BrisatoTextureRect(float width, float height, boolean external)
    {
    	this.externalTexture = external;

        this.width = width;
        this.height = height;

    	vertexCount = 4;

        float vertices[] = new float[3 * vertexCount];

        vertices[0] = -width / 2;
        vertices[1] = height / 2;
        vertices[2] = 0;

        vertices[3] = -width / 2;
        vertices[4] = -height / 2;
        vertices[5] = 0;
        
        vertices[6] = width / 2;
        vertices[7] = -height / 2;
        vertices[8] = 0;
        
        vertices[9] = width / 2;
        vertices[10] = height / 2;
        vertices[11] = 0;

        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4); 
        vbb.order(ByteOrder.nativeOrder());// 设置字节顺序
        vertexBuffer = vbb.asFloatBuffer(); // 转换为Float型缓冲
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
        
        //指定顶点绘制顺序的索引数组
        ByteBuffer db = ByteBuffer.allocateDirect(indices.length * 2);
        db.order(ByteOrder.nativeOrder());
        indexBuffer = db.asShortBuffer();
        indexBuffer.put(indices).position(0);//索引添加到Buffer

        //纹理相关
        //纹理坐标与顶点一一对应
        //（0，0）左下   （1，1）右上
        // （0，1）左上  （1，0）右下
        float texCoors[] = new float[2 * vertexCount];
        texCoors[0] = 0; texCoors[1] = 0;//顶点0
        texCoors[2] = 0; texCoors[3] = 1;//顶点1
        texCoors[4] = 1; texCoors[5] = 1;//顶点2
        texCoors[6] = 1; texCoors[7] = 0;//顶点3
        
        ByteBuffer cbb = ByteBuffer.allocateDirect(texCoors.length * 4); 
        cbb.order(ByteOrder.nativeOrder());
        texCoordBuffer = cbb.asFloatBuffer();
        texCoordBuffer.put(texCoors);
        texCoordBuffer.position(0);
        
        String vertextShaderCode = "uniform mat4 uMVPMatrix;" +
							    	   "attribute vec3 aPosition;" +
							    	   "attribute vec2 aTexCoor;" +		
							   		   "varying vec2 vTextureCoord;" +
							   		   "void main()     " +
							   		   "{                  " +
							   		   "gl_Position = uMVPMatrix * vec4(aPosition,1);    " +
							   		   "vTextureCoord = aTexCoor;" +
							   		   "}           ";
        
        String fragmentShaderCode = externalTexture ? 
        		"#extension GL_OES_EGL_image_external : require\n" +
        		" precision mediump float; " +
        		"varying vec2 vTextureCoord; " +
        		"uniform samplerExternalOES sTexture; " +
        		"uniform float uAlpha; " +
        		"void main()             " +
        		"{" + 
        		"            " +	
	            "vec4 bcolor = texture2D(sTexture, vTextureCoord); " + 
        		"float temp = bcolor.a; " +
	            "bcolor.a = temp * uAlpha; " +
	            "gl_FragColor = bcolor; " +
	            "}": 
        		"precision mediump float; " +
        		"varying vec2 vTextureCoord; " +
        		"uniform sampler2D sTexture; " +
        		"uniform float uAlpha; " +
        		"void main()             " +
        		"{" + 
        		"            " +	
	            "vec4 bcolor = texture2D(sTexture, vTextureCoord); " + 
        		"float temp = bcolor.a; " +
	            "bcolor.a = temp * uAlpha; " +
                "gl_FragColor = bcolor; " +
	            "}";

        program = BrisatoShaderUtil.createProgram(vertextShaderCode, fragmentShaderCode);

        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoor");
        mvpHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        alphaHandle = GLES20.glGetUniformLocation(program, "uAlpha");
    }

    public final void drawSelf(int textureHandle, boolean useSensor, boolean full)
    {
    	GLES20.glUseProgram(program);
		GLES20.glUniform1f(alphaHandle, 1);
    	GLES20.glUniformMatrix4fv(mvpHandle, 1, false, full ? BrisatoMatrixState.getFinalMatrixOrigin() : BrisatoMatrixState.getMvpMatrix(useSensor), 0);

    	GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, vertexBuffer);
    	GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, texCoordBuffer);

    	GLES20.glEnableVertexAttribArray(positionHandle);
    	GLES20.glEnableVertexAttribArray(texCoordHandle);
    	
    	GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    	if (externalTexture)
    	{
    		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureHandle);
    		GLES20.glEnable(3042);
    		GLES20.glBlendFunc(770, 771);
    	}
    	else
    		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle);
    	
    	//正式绘制,使用三角形
    	GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, indexBuffer);

    	if (externalTexture)
    	{
    		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    		GLES20.glDisable(3042);
    	}
    }

    public void unBind()
    {
        // The program is set to -1, so a second unBind does nothing.
        if (program > 0)
        {
            GLES20.glDeleteProgram(program);
            program = -1;
        }
    }
}
