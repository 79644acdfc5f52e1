/*
 * Parses one comma-separated controller description into a model directory, three transform arrays
 * for the controller model, three for the battery indicator, two ray endpoints, and OBJ/MTL/PNG
 * file paths under that directory. The two-argument constructor runs the same parsing and then
 * stores the V2 parameter string. If the input is null or empty, only sourceString is set; the
 * arrays stay all zeros and the paths stay null.
 */
package com.brisato.api;

import android.text.TextUtils;

public class ControllerConfig {
    public String sourceString;

    public String modelPath;

    public float[] modelPosition = new float[3];
    public float[] modelRotation = new float[3];
    public float[] modelScale = new float[3];

    public float[] batteryPosition = new float[3];
    public float[] batteryRotation = new float[3];
    public float[] batteryScale = new float[3];

    public float[] rayStartPosition = new float[3];
    public float[] rayEndPosition = new float[3];

    public String objPath;
    public String mtlPath;
    public String pngPath;

    public String leftCtrlObjPath;
    public String leftCtrlMtlPath;
    public String leftCtrlPngPath;
    public String rightCtrlObjPath;
    public String rightCtrlMtlPath;
    public String rightCtrlPngPath;

    public static int CONFIG_TYPE_STUDIO =0;
    public static int CONFIG_TYPE_UNITY =1;
    public static int CONFIG_TYPE_UNREAL =2;

    /** CONFIG_TYPE_STUDIO/UNITY/UNREAL: the engine this config was read for. */
    public int configType;
    /** The library supports model config V2 (native key 129). */
    public boolean isSptModelConfigV2;
    /** A V2 model parameter is configured for configType (native keys 130-132). */
    public boolean isV2ModelParameterConfigured;
    /** The V2 model parameter string (native keys 133-135) as given; null when not configured. */
    public String v2ModelParameter;

    /**
     * v2Param is stored even when s is empty and no other field was parsed.
     */
    public ControllerConfig(String s, String v2Param){
        this(s);
        v2ModelParameter = v2Param;
    }

    public ControllerConfig(String s){
        sourceString = s;
        // TextUtils.isEmpty is true for both null and "", so neither reaches split.
        if(TextUtils.isEmpty(s))return;
        // Field layout: 0 is the directory, 1-9 are model position/rotation/scale, 10-18 are the
        // battery equivalents, 19-24 are ray start and end, and the optional 25 is an engine
        // number. With fewer than 25 fields an ArrayIndexOutOfBoundsException is thrown partway
        // through, after earlier fields are already set. A non-numeric value throws
        // NumberFormatException. String.split drops trailing empty fields, so a trailing comma
        // does not create a 26th field.
        String[] infos = s.split(",");
        modelPath = infos[0];
        modelPosition[0] = Float.valueOf(infos[1]);
        modelPosition[1] = Float.valueOf(infos[2]);
        modelPosition[2] = Float.valueOf(infos[3]);
        modelRotation[0] = Float.valueOf(infos[4]);
        modelRotation[1] = Float.valueOf(infos[5]);
        modelRotation[2] = Float.valueOf(infos[6]);
        modelScale[0] = Float.valueOf(infos[7]);
        modelScale[1] = Float.valueOf(infos[8]);
        modelScale[2] = Float.valueOf(infos[9]);

        batteryPosition[0] = Float.valueOf(infos[10]);
        batteryPosition[1] = Float.valueOf(infos[11]);
        batteryPosition[2] = Float.valueOf(infos[12]);
        batteryRotation[0] = Float.valueOf(infos[13]);
        batteryRotation[1] = Float.valueOf(infos[14]);
        batteryRotation[2] = Float.valueOf(infos[15]);
        batteryScale[0] = Float.valueOf(infos[16]);
        batteryScale[1] = Float.valueOf(infos[17]);
        batteryScale[2] = Float.valueOf(infos[18]);

        rayStartPosition[0] = Float.valueOf(infos[19]);
        rayStartPosition[1] = Float.valueOf(infos[20]);
        rayStartPosition[2] = Float.valueOf(infos[21]);
        rayEndPosition[0] = Float.valueOf(infos[22]);
        rayEndPosition[1] = Float.valueOf(infos[23]);
        rayEndPosition[2] = Float.valueOf(infos[24]);
        // By default both hands point at the same shared model files.
        leftCtrlObjPath = modelPath + "/controller_model.obj";
        leftCtrlMtlPath = modelPath + "/controller_model.mtl";
        leftCtrlPngPath = modelPath + "/controller_model.png";
        rightCtrlObjPath = modelPath + "/controller_model.obj";
        rightCtrlMtlPath = modelPath + "/controller_model.mtl";
        rightCtrlPngPath = modelPath + "/controller_model.png";
        // Example: with 26 fields ending in "2", leftCtrlObjPath becomes modelPath +
        // "/left/controller_model.obj". Any other number keeps the shared paths. A non-integer
        // value throws NumberFormatException.
        if(infos.length>25){
            int engine = Integer.valueOf(infos[25]);
            // engine type 2: separate left and right controller models
            if(engine==2) {
                leftCtrlObjPath = modelPath + "/left/controller_model.obj";
                leftCtrlMtlPath = modelPath + "/left/controller_model.mtl";
                leftCtrlPngPath = modelPath + "/left/controller_model.png";
                rightCtrlObjPath = modelPath + "/right/controller_model.obj";
                rightCtrlMtlPath = modelPath + "/right/controller_model.mtl";
                rightCtrlPngPath = modelPath + "/right/controller_model.png";
            }
        }
        // The single-model paths always use the shared directory, whatever the engine field says.
        objPath = modelPath + "/controller_model.obj";
        mtlPath = modelPath + "/controller_model.mtl";
        pngPath = modelPath + "/controller_model.png";
    }
}
