/*
 * Holds the lens optics and screen geometry for a two-eye VR view. It keeps a base set of lens
 * parameters and a "v2" set, and derives the per-eye resolutions and aspect ratios from the screen
 * size. Values come from defaults plus the platform screen size, from a Parcel produced by
 * writeToParcel, or from the flat float array that getNativeData builds. getCardboardParam exports
 * only the base set, while getNativeData exports the v2 set. The screen-size setters keep the
 * derived resolutions and ratios in step.
 */
package com.brisato.vrconfig;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.vrtoolkit.cardboard.CardboardDeviceParams;
import com.brisato.lib.vr.BrisatoVR;

public class NVRConfig implements Parcelable {

	public static int DISTORTION ;
	private float verticalDistanceToLensCenter = 0.035f;
	private float screenToLensDistance = 0.042f;
	/**
	 * Parcel reading falls back to screenToLensDistance when this entry is null or empty.
	 */
	private float screenToLensDistanceV2 = 0.042f;
	private float leftEyeFovLeft = 45;
	private float leftEyeFovRight = 45;
	private float leftEyeFovBottom = 45;
	private float leftEyeFovTop = 45;
	private float distortionCoefK1 = 0.182f;
	private float distortionCoefK2 = 0.146f;

	/**
	 * When the parcel lacks these entries, the parcel constructor copies the base K1 and K2. They
	 * go out in native slots 17 and 18.
	 */
	private float distortionCoefV2K1 = 0.182f;
	private float distortionCoefV2K2 = 0.146f;
	//screen inter lens distance
	public float eye_ipd = 0.061f;
	//screen inter lens distance
	public float eye_ipd_v2 = 0.061f;
	//inter lens distance
	public float lens_ipd=eye_ipd_v2;
	//mesh resolution of distortion
	public int wrap_mesh_res_x = 16;
	/**
	 * These are exported as floats in native slots 15 and 16 and cast back to int by the array
	 * constructor.
	 */
	public int wrap_mesh_res_y = 16; 
	
	private float screenWidth = 1920;
	private float screenHeight = 1080;

	private float borderSizeMeters = 0.003f;

	
	//width * height
	public float screen_size_x = 0.125f;
	public float screen_size_y = 0.072f;

	//view/frame resolution
	public float view_res_x = screenWidth/2;
	public float view_res_y = screenHeight;
	public float eye_fb_res_x = screenWidth/2;
	public float eye_fb_res_y = screenHeight;
	public int multi_samples = 4;
	/**
	 * Computed once from the field defaults, 0.061 / 0.125 = 0.488. No constructor or setter
	 * recomputes it afterwards.
	 */
	public float default_point_ratio = eye_ipd/screen_size_x;
	/**
	 * Field initializers run in declaration order, so this starts as 960 / 1080 ≈ 0.889 from the
	 * default screen. The constructors and setters recompute it.
	 */
	public float view_aspect_ratio = view_res_x/view_res_y;
	public float eye_fb_aspect_ratio = eye_fb_res_x/eye_fb_res_y;
	
	/**
	 * Stays 0 until setDpi runs.
	 */
	public float xMetersPerPixel;
	public float yMetersPerPixel;
	
	public String channel;
	
	public long timestamp;

	/**
	 * The parcel constructor raises this to 1 only when it reads two positive screen sizes.
	 */
	public int version = 0;
	public float point_z = 1.5f;
	/**
	 * These three are filled only by the array constructor with an array of at least 23 values;
	 * otherwise they remain 0.
	 */
	public float viewport_x_v3;
	public float viewport_y_v3;
	public float fillscale_v3;

	/**
	 * Reads the strings in exactly the order writeToParcel writes them. The first twelve are
	 * parsed unconditionally, so a null or malformed string there makes Float.parseFloat throw.
	 * Each later entry has a fallback when it is null.
	 */
	public NVRConfig(Parcel in) {
		this.eye_ipd = Float.parseFloat(in.readString());
		this.verticalDistanceToLensCenter = Float.parseFloat(in.readString());
		this.screenToLensDistance = Float.parseFloat(in.readString());
		this.leftEyeFovLeft = Float.parseFloat(in.readString());
		this.leftEyeFovRight = Float.parseFloat(in.readString());
		this.leftEyeFovBottom = Float.parseFloat(in.readString());
		this.leftEyeFovTop = Float.parseFloat(in.readString());
		this.distortionCoefK1 = Float.parseFloat(in.readString());
		this.distortionCoefK2 = Float.parseFloat(in.readString());
		this.screenWidth = Float.parseFloat(in.readString());
		this.screenHeight = Float.parseFloat(in.readString());
		this.borderSizeMeters = Float.parseFloat(in.readString());

		String x_size = in.readString();
		String y_size = in.readString();
		// Both sizes must be present. A non-positive value resets both to the defaults and leaves
		// version 0; for example "0" and "0.07" give 0.125 and 0.072.
		if(x_size != null && y_size != null){
			this.screen_size_x = Float.parseFloat(x_size);
			this.screen_size_y = Float.parseFloat(y_size);
			if(this.screen_size_x <= 0 || this.screen_size_y <= 0){
				this.screen_size_x = 0.125f;
				this.screen_size_y = 0.072f;
			}
			else this.version = 1;
		}
		
		String dist_k1 = in.readString();
		String dist_k2 = in.readString();
		if(dist_k1 != null) this.distortionCoefV2K1 = Float.parseFloat(dist_k1);
		else this.distortionCoefV2K1 = this.distortionCoefK1;
		if(dist_k2 != null) this.distortionCoefV2K2 = Float.parseFloat(dist_k2);
		else this.distortionCoefV2K2 = this.distortionCoefK2;

		String eye_ipd_v2_string = in.readString();
		String screen_to_len_distance_v2_string = in.readString();
		// Falls back to eye_ipd, which was read first. The order of these reads therefore decides
		// the fallback value.
		if(eye_ipd_v2_string!=null&&eye_ipd_v2_string.length()>0)
				this.eye_ipd_v2 = Float.parseFloat(eye_ipd_v2_string);
		else this.eye_ipd_v2 = this.eye_ipd;
		if(screen_to_len_distance_v2_string!=null&&screen_to_len_distance_v2_string.length()>0)
				this.screenToLensDistanceV2 = Float.parseFloat(screen_to_len_distance_v2_string);
		else this.screenToLensDistanceV2 = this.screenToLensDistance;
		
		String str_lens_ipd = in.readString();
		// Falls back to eye_ipd_v2, so it must run after eye_ipd_v2 is resolved above.
		if(str_lens_ipd!=null && str_lens_ipd.length()>0)
				this.lens_ipd = Float.parseFloat(str_lens_ipd);
		else this.lens_ipd=this.eye_ipd_v2;
		
		// This local shadows the field, which is why the assignment below needs "this.".
		// writeToParcel writes the mesh sizes as integer strings, so Integer.parseInt accepts
		// them.
		String wrap_mesh_res_x = in.readString();
		if(wrap_mesh_res_x!=null && wrap_mesh_res_x.length()>0)
				this.wrap_mesh_res_x = Integer.parseInt(wrap_mesh_res_x);
		else this.wrap_mesh_res_x=16;

		String wrap_mesh_res_y = in.readString();
		if(wrap_mesh_res_y!=null && wrap_mesh_res_y.length()>0)
				this.wrap_mesh_res_y = Integer.parseInt(wrap_mesh_res_y);
		else this.wrap_mesh_res_y=16;

		// The field initializers used the default 1920x1080, so the derived values are rebuilt
		// from the parsed size. For example, 2560x1440 gives 1280 by 1440 and a ratio of about
		// 0.889.
		view_res_x = screenWidth/2;
		view_res_y = screenHeight;
		eye_fb_res_x = screenWidth/2;
		eye_fb_res_y = screenHeight;
		view_aspect_ratio = view_res_x/view_res_y;
		eye_fb_aspect_ratio = eye_fb_res_x/eye_fb_res_y;
		
		// The timestamp is the last entry. A parse failure is printed and leaves timestamp at 0.
		String str_timestamp = in.readString();
		if(str_timestamp!=null && str_timestamp.length()>0){
			try {
				this.timestamp = Long.parseLong(str_timestamp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads BrisatoVR's static screen size when the constructor runs, so those values must be set
	 * before construction.
	 */
	public NVRConfig(){
		
		// Non-positive platform sizes keep the 1920x1080 defaults. The aspect ratios are
		// recomputed from the resulting resolutions.
		if(BrisatoVR.SCREEN_WIDTH>0) screenWidth = BrisatoVR.SCREEN_WIDTH;
		if(BrisatoVR.SCREEN_HEIGHT>0) screenHeight = BrisatoVR.SCREEN_HEIGHT;
		
		eye_fb_res_x = screenWidth/2;
		eye_fb_res_y = screenHeight;
		view_res_x = screenWidth/2;
		view_res_y = screenHeight;
		view_aspect_ratio = view_res_x/view_res_y;
		eye_fb_aspect_ratio = eye_fb_res_x/eye_fb_res_y;
	}
	
	//for native
	public NVRConfig(float[] param){
		// An array shorter than 20 leaves every field at its initializer default, with no platform
		// size applied. The slot layout mirrors getNativeData. Slot 13 overwrites slot 10 in
		// screenToLensDistanceV2, and slot 14 is ignored. eye_ipd and the base lens set are never
		// touched.
		if(param==null || param.length<20) return;
		screen_size_x = param[0];
		screen_size_y = param[1];
		screenWidth = param[2];
		screenHeight = param[3];
		view_res_x = param[4];
		view_res_y = param[5];
		eye_fb_res_x = param[6];
		eye_fb_res_y = param[7];
		multi_samples = (int)param[8];
		eye_ipd_v2 = param[9];
		screenToLensDistanceV2 = param[10];
		view_aspect_ratio = param[11];
		eye_fb_aspect_ratio = param[12];
		screenToLensDistanceV2 = param[13];
		wrap_mesh_res_x = (int)param[15];
		wrap_mesh_res_y = (int)param[16];
		distortionCoefV2K1 = param[17];
		distortionCoefV2K2 = param[18];
		lens_ipd = param[19];

		// Arrays of length 20 to 22 leave the v3 viewport values at 0.
		if(param.length<23) return;
		viewport_x_v3 = param[20];
		viewport_y_v3 = param[21];
		fillscale_v3 = param[22];
		
	}
	
	/**
	 * Uses the fixed 23-slot layout that the array constructor reads back. Slots 10 and 13 both
	 * carry screenToLensDistanceV2. Slot 14 is the constant 1000 and does not come from any field.
	 */
	public float[] getNativeData(){
		float[] param = new float[23];
		param[0] = screen_size_x;
		param[1] = screen_size_y;
		param[2] = screenWidth;
		param[3] = screenHeight;
		param[4] = view_res_x;
		param[5] = view_res_y;
		param[6] = eye_fb_res_x;
		param[7] = eye_fb_res_y;
		param[8] = multi_samples;
		param[9] = eye_ipd_v2;
		param[10] = screenToLensDistanceV2;
		param[11] = view_aspect_ratio;
		param[12] = eye_fb_aspect_ratio;
		param[13] = screenToLensDistanceV2;
		param[14] = 1000;
		param[15] = wrap_mesh_res_x;
		param[16] = wrap_mesh_res_y;
		param[17] = distortionCoefV2K1;
		param[18] = distortionCoefV2K2;
		param[19] = lens_ipd;
		param[20] = viewport_x_v3;
		param[21] = viewport_y_v3;
		param[22] = fillscale_v3;
		return param;
	}

	public float getDistortion_coef_v2_k1() {
		return distortionCoefV2K1;
	}
	
	public void setDistortion_coef_v2_k1(float distortion_coef_v2_k1) {
		this.distortionCoefV2K1 = distortion_coef_v2_k1;
	}
	
	public float getDistortion_coef_v2_k2() {
		return distortionCoefV2K2;
	}
	
	public void setDistortion_coef_v2_k2(float distortion_coef_v2_k2) {
		this.distortionCoefV2K2 = distortion_coef_v2_k2;
	}
	
	/**
	 * Returns eye_ipd, not lens_ipd; getCardboardParam sends the same value.
	 */
	public float getInter_lens_distance() {
		return eye_ipd;
	}

	public void setInter_lens_distance(float inter_lens_distance) {
		this.eye_ipd = inter_lens_distance;
	}

	public float getVertical_distance_to_lens_center() {
		return verticalDistanceToLensCenter;
	}

	public void setVertical_distance_to_lens_center(float vertical_distance_to_lens_center) {
		this.verticalDistanceToLensCenter = vertical_distance_to_lens_center;
	}

	public float getScreen_to_lens_distance() {
		return screenToLensDistance;
	}
	
	public float getScreen_to_lens_distance_v2() {
		return screenToLensDistanceV2;
	}

	public void setScreen_to_lens_distance(float screen_to_lens_distance) {
		this.screenToLensDistance = screen_to_lens_distance;
	}

	public float getLeft_eye_fov_left() {
		return leftEyeFovLeft;
	}

	public void setLeft_eye_fov_left(float left_eye_fov_left) {
		this.leftEyeFovLeft = left_eye_fov_left;
	}

	public float getLeft_eye_fov_right() {
		return leftEyeFovRight;
	}

	public void setLeft_eye_fov_right(float left_eye_fov_right) {
		this.leftEyeFovRight = left_eye_fov_right;
	}

	public float getLeft_eye_fov_bottom() {
		return leftEyeFovBottom;
	}

	public void setLeft_eye_fov_bottom(float left_eye_fov_bottom) {
		this.leftEyeFovBottom = left_eye_fov_bottom;
	}

	public float getLeft_eye_fov_top() {
		return leftEyeFovTop;
	}

	public void setLeft_eye_fov_top(float left_eye_fov_top) {
		this.leftEyeFovTop = left_eye_fov_top;
	}

	public float getDistortion_coef_k1() {
		return this.distortionCoefK1 ;
	}

	/**
	 * Writes K1, so it pairs with getDistortion_coef_k1.
	 */
	public void setDistortion_coef_x(float distortion_coef_x) {
		this.distortionCoefK1 = distortion_coef_x;
	}

	public float getDistortion_coef_k2() {
		return this.distortionCoefK2 ;
	}

	public void setDistortion_coef_y(float distortion_coef_y) {
		this.distortionCoefK2 = distortion_coef_y;
	}

	public float getScreen_width() {
		return screenWidth;
	}

	/**
	 * screen_width/2 is integer division done before widening to float, so 1081 gives 540, not
	 * 540.5. The ratios use the current heights, so a height of 0 makes them Infinity.
	 */
	public void setScreen_width(int screen_width) {
		this.screenWidth = screen_width;
		this.view_res_x = screen_width/2;
		this.eye_fb_res_x = screen_width/2;
		this.view_aspect_ratio = this.view_res_x/this.view_res_y;
		this.eye_fb_aspect_ratio = this.eye_fb_res_x/this.eye_fb_res_y;
	}

	public float getScreen_height() {
		return screenHeight;
	}

	/**
	 * The ratios are recomputed with the current widths. A height of 0 yields an Infinity ratio,
	 * not an exception, because the division is in float.
	 */
	public void setScreen_height(int screen_height) {
		this.screenHeight = screen_height;
		this.view_res_y = screen_height;
		this.eye_fb_res_y = screen_height;
		this.view_aspect_ratio = this.view_res_x/this.view_res_y;
		this.eye_fb_aspect_ratio = this.eye_fb_res_x/this.eye_fb_res_y;
	}

	public float getScreen_size_x() {
		return screen_size_x;
	}

	public float getScreen_size_y() {
		return screen_size_y;
	}

	public float getBorder_size_meters() {
		return borderSizeMeters;
	}

	public void setBorder_size_meters(float border_size_meters) {
		this.borderSizeMeters = border_size_meters;
	}


	@Override
	public String toString() {
		return "NVRConfig [vertical_distance_to_lens_center="
				+ verticalDistanceToLensCenter
				+ ", screen_to_lens_distance=" + screenToLensDistance
				+ ", screen_to_lens_distance_v2=" + screenToLensDistanceV2
				+ ", left_eye_fov_left=" + leftEyeFovLeft
				+ ", left_eye_fov_right=" + leftEyeFovRight
				+ ", left_eye_fov_bottom=" + leftEyeFovBottom
				+ ", left_eye_fov_top=" + leftEyeFovTop + ", distortion_coef_x="
				+ distortionCoefK1 + ", distortion_coef_y="
				+ distortionCoefK2
				+ ", distortion_coef_v2_k1="
				+ distortionCoefV2K1 + ", distortion_coef_v2_k2="
				+ distortionCoefV2K2
				+ ", screen_width=" + screenWidth
				+ ", screen_height=" + screenHeight + ", border_size_meters="
				+ borderSizeMeters + ", screen_size_x="
				+ screen_size_x + ", screen_size_y="
				+ screen_size_y + ", view_res_x=" + view_res_x
				+ ", view_res_y=" + view_res_y + ", eye_fb_res_x="
				+ eye_fb_res_x + ", eye_fb_res_y=" + eye_fb_res_y
				+ ", multi_samples=" + multi_samples + ", eye_ipd=" + eye_ipd
				+ ", eye_ipd_v2=" + eye_ipd_v2 + ", lens_ipd="+ lens_ipd
				+ ", default_point_ratio="
				+ default_point_ratio + ", view_aspect_ratio="
				+ view_aspect_ratio + ", eye_fb_aspect_ratio="
				+ eye_fb_aspect_ratio + ", wrap_mesh_res_x=" + wrap_mesh_res_x
				+ ", wrap_mesh_res_y=" + wrap_mesh_res_y + ", xMetersPerPixel="
				+ xMetersPerPixel + ", yMetersPerPixel=" + yMetersPerPixel
				+ ", channel=" + channel
				+ ", timestamp=" + timestamp + ", version=" + version
				+ ", point_z=" + point_z
				+ "]";
	}


	@Override
	public int describeContents() {
		// The parcel holds only strings and no file descriptors, hence 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Each value is written as a decimal string through concatenation, in the order the parcel
		// constructor reads them back. The entries that constructor treats as optional are
		// therefore always present and non-empty here. The channel, version and v3 values are not
		// written.
		out.writeString(""+this.eye_ipd);
		out.writeString(""+this.verticalDistanceToLensCenter);
		out.writeString(""+this.screenToLensDistance);
		out.writeString(""+this.leftEyeFovLeft);
		out.writeString(""+this.leftEyeFovRight);
		out.writeString(""+this.leftEyeFovBottom);
		out.writeString(""+this.leftEyeFovTop);
		out.writeString(""+this.distortionCoefK1);
		out.writeString(""+this.distortionCoefK2);
		out.writeString(""+this.screenWidth);
		out.writeString(""+this.screenHeight);
		out.writeString(""+this.borderSizeMeters);
		out.writeString(""+this.screen_size_x);
		out.writeString(""+this.screen_size_y);
		out.writeString(""+this.distortionCoefV2K1);
		out.writeString(""+this.distortionCoefV2K2);
		out.writeString(""+this.eye_ipd_v2);
		out.writeString(""+this.screenToLensDistanceV2);
		out.writeString(""+this.lens_ipd);
		out.writeString(""+this.wrap_mesh_res_x);
		out.writeString(""+this.wrap_mesh_res_y);
		out.writeString(""+this.timestamp);
	}

	/**
	 * Android uses this to rebuild instances from a Parcel; each one goes through the parcel
	 * constructor.
	 */
	public static final Creator<NVRConfig> CREATOR = new Creator<NVRConfig>() {  
		public NVRConfig createFromParcel(Parcel in) {  
			return new NVRConfig(in);  
		}  

		public NVRConfig[] newArray(int size) {  
			return new NVRConfig[size];  
		}  
	};

	/**
	 * The channel travels neither in the parcel nor in the native array; only toString shows it.
	 */
	public void setChannel(String channel){
		this.channel = channel;
	}

	public String getChannel(){
		return this.channel;
	}
	
	/**
	 * Converts dots per inch to meters per pixel with 0.0254 m per inch. For example, xdpi 400
	 * gives 6.35e-5 m, and times a 1920 width that is about 0.122 m. It uses the current screen
	 * size, so the size must be set first; a dpi of 0 gives Infinity.
	 */
	public void setDpi(float xdpi, float ydpi) {
		xMetersPerPixel = 0.0254f / xdpi;//corresponding to the width of the screen
		yMetersPerPixel = 0.0254f / ydpi;
		
		screen_size_x = xMetersPerPixel * screenWidth;
		screen_size_y = yMetersPerPixel * screenHeight;
	}
	
	/**
	 * Builds Cardboard parameters from the base lens set only, ignoring the v2 values. The suffix
	 * is appended to the model name, and the two distortion coefficients are K1 then K2.
	 */
	public CardboardDeviceParams getCardboardParam(String suffix){
		CardboardDeviceParams result = new CardboardDeviceParams();
		result.setHasMagnet(false);
		result.setInterLensDistance(eye_ipd);
		result.setModel("Brisato OS"+suffix);
		result.setScreenToLensDistance(screenToLensDistance);
		result.setVendor("Example Vendor");
		result.setVerticalAlignment(CardboardDeviceParams.VerticalAlignmentType.BOTTOM);
		result.setVerticalDistanceToLensCenter(verticalDistanceToLensCenter);
		
		float coefficients[] = new float[2];
		coefficients[0] = distortionCoefK1;
		coefficients[1] = distortionCoefK2;
		result.getDistortion().setCoefficients(coefficients);
		result.getLeftEyeMaxFov().setLeft(leftEyeFovLeft);
		result.getLeftEyeMaxFov().setRight(leftEyeFovRight);
		result.getLeftEyeMaxFov().setTop(leftEyeFovTop);
		result.getLeftEyeMaxFov().setBottom(leftEyeFovBottom);
		
		return result;
	}

	public float getLens_ipd() {
		return lens_ipd;
	}

	public void setLens_ipd(float lens_ipd) {
		this.lens_ipd = lens_ipd;
	}

	public void setScreen_to_lens_distance_v2(float screen_to_lens_distance_v2) {
		this.screenToLensDistanceV2 = screen_to_lens_distance_v2;
	}

	public int getWrap_mesh_res_x() {
		return wrap_mesh_res_x;
	}

	public void setWrap_mesh_res_x(int wrap_mesh_res_x) {
		this.wrap_mesh_res_x = wrap_mesh_res_x;
	}

	public int getWrap_mesh_res_y() {
		return wrap_mesh_res_y;
	}

	public void setWrap_mesh_res_y(int wrap_mesh_res_y) {
		this.wrap_mesh_res_y = wrap_mesh_res_y;
	}
	
	/**
	 * Joins the values with underscores. Top comes before bottom here, the reverse of the parcel
	 * order. The timestamp, channel, version and v3 values are left out.
	 */
	public String toFullString(){
		return getInter_lens_distance() + "_" +
				getVertical_distance_to_lens_center() + "_" +
				getScreen_to_lens_distance() + "_" +
				getLeft_eye_fov_left() + "_" +
				getLeft_eye_fov_right() + "_" +
				getLeft_eye_fov_top() + "_" +
				getLeft_eye_fov_bottom() + "_" +
				getDistortion_coef_k1() + "_" +
				getDistortion_coef_k2() + "_" +
				getScreen_width() + "_" +
				getScreen_height() + "_" +
				getBorder_size_meters() + "_" +
				screen_size_x + "_"+
				screen_size_y + "_"+
				eye_ipd_v2 + "_"+
				screenToLensDistanceV2 + "_"+
				getDistortion_coef_v2_k1() + "_"+
				getDistortion_coef_v2_k2() + "_"+
				getLens_ipd() + "_"+
				wrap_mesh_res_x + "_"+
				wrap_mesh_res_y;
	}
}
