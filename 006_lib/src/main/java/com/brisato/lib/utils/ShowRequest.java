/*
 * Collects device, app and user fields into a ShowRequest and packs them as parameters of an
 * ad-info NetworkTask with ID 500. The ShowRequest itself rides on the task as attach, and
 * ShowManager reads it back when it builds a ShowInfo from the response.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.brisato.lib.controller.BrisatoCheckUtil;

public final class ShowRequest
{
	String userId;
	int age;
	int gender;
	String carrier;
	int sdkVersion = 0;
	int androidVersion = 0;
	String androidVersionName = "";
	String appVersionName = "";
	String packageName = "";
	String imgFormat = "png";
	String model;
	String platform = "android";
	String channelCode;
	String language;
	int width = 320;
	int height = 480;
	float density = 1.0f;
	int maxWidth = 1920;
	int maxHeight = 1080;
	boolean googleDnt = false;
	String googleAdId;
	boolean dimenStrict = false;
	
	/**
	 * An inner, non-static class, so it can only be created through an existing ShowRequest, yet
	 * it fills its own separate params object rather than that enclosing one.
	 */
	@SuppressWarnings("rawtypes")
	public final class ShowRequestBuilder
	{
		/**
		 * context; without it no request is built
		 */
		private Context context;
		private ShowRequest params;
		
		public ShowRequestBuilder(Context context)
		{
			this.context = context;
			this.params = new ShowRequest();
		}
		
		public final NetworkTask buildRequest()
		{
			// Without a context no task is built and null is returned.
			if (this.context == null)
			{
				return null;
			}
			
			// 500: get ad info
			NetworkTask task = new NetworkTask(500);

			this.params.age = -1;
			this.params.androidVersion = BrisatoCheckUtil.getAndroidVersion();
			this.params.androidVersionName = BrisatoCheckUtil.getAndroidVersionName();
			this.params.appVersionName = BrisatoCheckUtil.getAppVersionName(context);
			this.params.carrier = "unknown";
			this.params.platform = "android";
			this.params.userId = UserIdUtil.getUserId(this.context);
			this.params.gender = 1;
			this.params.channelCode = BrisatoConfig.getInstance().CHANNEL_CODE;
			this.params.packageName = context.getPackageName();
			this.params.sdkVersion = 270;
			
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			// Real display metrics are read only on API level 17 and above; otherwise dm stays as
			// constructed, so density and the maxw/maxh values come from an unfilled
			// DisplayMetrics.
			if (this.params.androidVersion >= 17)
			{
				wm.getDefaultDisplay().getRealMetrics(dm);
			}
			
			this.params.density = dm.density;
			this.params.maxWidth = dm.widthPixels;
			this.params.maxHeight = dm.heightPixels;
			this.params.language = BrisatoCheckUtil.getCurrentLang(context);
			this.params.googleAdId = "unknown";
			this.params.model = Build.MODEL;
			
			// Attaching params lets the response handler pair each result with the request that
			// produced it.
			task.attach = this.params;
			// The token combines "getshow:" with the context's string form, tying the task to the
			// context that built it.
			task.token = new StringBuilder().append("getshow:").append(context.toString()).toString();
			
			task.addPara("age", new StringBuilder().append(this.params.age).toString());
			task.addPara("andver", new StringBuilder().append(this.params.androidVersion).toString());
			task.addPara("andvername", this.params.androidVersionName);
			task.addPara("appver", this.params.appVersionName);
			task.addPara("carrier", this.params.carrier);
			task.addPara("carrierCode", new StringBuilder().append(0).toString());
			task.addPara("channel", this.params.channelCode);
			task.addPara("platform", this.params.platform);
			task.addPara("userId", this.params.userId);
			task.addPara("male", new StringBuilder().append(this.params.gender).toString());
			task.addPara("channel", this.params.channelCode);
			task.addPara("pkg", this.params.packageName);
			task.addPara("sdkver", new StringBuilder().append(this.params.sdkVersion).toString());
			task.addPara("dimenDpi", new StringBuilder().append(this.params.density).toString());
			task.addPara("dimenstrict", new StringBuilder().append(this.params.dimenStrict).toString());
			task.addPara("maxw", new StringBuilder().append(this.params.maxWidth).toString());
			task.addPara("maxh", new StringBuilder().append(this.params.maxHeight).toString());
			task.addPara("langId", this.params.language);
			
			task.addPara("googleAdId", this.params.googleAdId);
			task.addPara("googleDnt", new StringBuilder().append(this.params.googleDnt).toString());
			task.addPara("img", new StringBuilder().append(this.params.imgFormat).toString());
			// width and height keep their class defaults of 320 and 480, while maxw and maxh come
			// from the display metrics.
			task.addPara("width", new StringBuilder().append(this.params.width).toString());
			task.addPara("height", new StringBuilder().append(this.params.height).toString());
			task.addPara("keywords", null);
			task.addPara("model", this.params.model);
			task.addPara("platform", this.params.platform);
			task.addPara("session", null);
			task.addPara("userId", this.params.userId);
			
			return task;
		}
	}
	
}
