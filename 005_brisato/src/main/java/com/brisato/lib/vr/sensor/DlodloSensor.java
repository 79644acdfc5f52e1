/*
 * Connects to a remote head-tracking service and turns its orientation samples into rotation
 * matrices for an NVRSensorListener. start() binds the service and creates a main-thread Handler.
 * On connect the code registers a callback and requests permission with an MD5 string built from
 * the context. When pushPermission reports true, a Runnable polls a quaternion each pass. It
 * remaps the axes, measures yaw from a captured zero heading and sends a 4x4 matrix to the
 * listener. The callback, the connection and the main-thread loop share mOtgService,
 * machineInitYaw, mflag and hasDestoryed. stop() ends the loop, and reset() moves the zero
 * heading.
 */
package com.brisato.lib.vr.sensor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dlodlo.dataprovider.IService;
import com.dlodlo.dataprovider.IServiceCallback;
import com.dlodlo.dataprovider.Quaternion;
import com.dlodlo.utils.Md5Util;
import com.brisato.lib.vr.BrisatoVR;

public final class DlodloSensor extends NVRSensor {
	
	/**
	 * Zero heading in radians. The value -1 means no sample has been taken yet, so the next poll
	 * stores its yaw here. start() does not clear it, so a restart keeps the old zero heading.
	 */
	private float machineInitYaw = -1;// 记录vr一体机的初始化角度
	/**
	 * Set by reset(); the next poll takes the current yaw as the new zero heading and clears the
	 * flag.
	 */
	private boolean mflag = false;
	private final String servicePackage = "com.dlodlo.dataprovider";
	private final String serviceAction = "com.dlodlo.dataprovider.IService";
	private Handler mHandler;
	private Context mContext;
	private NVRSensorListener sensorListener;


	private IService mOtgService = null;
	/**
	 * start() sets this to false and stop() sets it to true; the poll loop reads it before it
	 * reposts itself.
	 */
	private boolean hasDestoryed;

	public DlodloSensor(BrisatoVR.SensorType sensorType) {
		super(sensorType);
		Log.d("ccc", "Dlodlo Sensor Init");
	}

	/**
	 * Only pushPermission does anything; every other push from the service is ignored.
	 */
	private IServiceCallback mOtgServiceCallback = new IServiceCallback.Stub() {

		@Override
		public void pushString(String data) throws RemoteException {
		}

		@Override
		public void pushKeyEvent(int keyCode, int keyAction)
				throws RemoteException {
		}

		@Override
		public void pushProblem(int problem) throws RemoteException {
		}

		@Override
		public void pushPermission(boolean status) throws RemoteException {
			if (status) {
				// A granted permission is what starts polling, and it runs on the handler that
				// start() created.
				mHandler.post(mRunable);

			} else {
				Log.d("ccc", "pushPermission:hasPermission=false");
			}
		}

		@Override
		public void pushLogicSwitchEvent(int event) throws RemoteException {
		}

		@Override
		public void pushTouchEvent(int eventType, int x, int y, int pointerId)
				throws RemoteException {
		}

	};

	private ServiceConnection mOtgServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			if (null != mOtgService) {
				mOtgService = null;
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mOtgService = IService.Stub.asInterface(service);
			Log.d("ccc", "mOtgService == null --> "+(mOtgService == null));
			if (null != mOtgService) {
				try {
					// The callback is removed and added again, so each new connection registers it
					// once.
					mOtgService.unregisterCallback(mOtgServiceCallback);
					mOtgService.registerCallback(mOtgServiceCallback);

					String md5 = Md5Util.getMd5String(mContext);
					// Polling waits for pushPermission to report true after this request.
					mOtgService.permissionObtain(md5);
				} catch (RemoteException e) {
					e.printStackTrace();
					Log.e("ccc", e.getLocalizedMessage());
				}
			}
		}
	};

	/**
	 * Each pass reads one sample and then reposts itself without delay, until stop() sets
	 * hasDestoryed or the service connection is lost.
	 */
	private Runnable mRunable = new Runnable() {
		@Override
		public void run() {
		
			Quaternion quaternion;
			// The field is read once into a local, so a disconnect that nulls it during this pass
			// cannot cause a null dereference.
			IService service = mOtgService;
			if (service == null) {
				// Polling starts again through pushPermission once the service reconnects.
				return;
			}
			try {
				quaternion = service.getQuaternion();
	            if (quaternion != null) {
	            	float[] rotationData = quaternion.getValue();
	            	float[] quaternionFloat = new float[4];
	            	// The array [a,b,c,d] from the service becomes x=-c, y=d, z=-b, w=a. For
	            	// example [1,0,0,0] maps to (0,0,0,1), which is still the identity.
	            	quaternionFloat[0] = -rotationData[2]; // x值
	            	quaternionFloat[1] = rotationData[3]; // y值
	            	quaternionFloat[2] = -rotationData[1]; // z值
	            	quaternionFloat[3] = rotationData[0]; // w值

	            	float[] euler = new float[3];
	            	DlodloSensor.getEulerAngles(euler, quaternionFloat);
	            	if (machineInitYaw == -1) {
						machineInitYaw = euler[1];
						Log.d("ccc", "machineInitYaw = "+Math.toDegrees(machineInitYaw)+","+euler[1]);
					}
	            	if (mflag) {
						// 重置：以当前朝向作为初始角度
						machineInitYaw = euler[1];
						mflag = false;
						Log.d("ccc", "reset="+machineInitYaw+",euler="+euler[1]);
					}
					// Unwraps yaw across ±π so that a small turn stays small. For example, with a
					// zero heading of 3.0 and a current yaw of -3.0, the difference -6.0 ≤ -π, so
					// the yaw becomes about 3.283 and the relative yaw is about 0.283. With a zero
					// heading of -3.0 and a current yaw of 3.0, the relative yaw comes out near
					// -0.283.
					if (machineInitYaw >= 0) {
						if (euler[1] - machineInitYaw <= -Math.PI) {
							euler[1] = (float) (euler[1]+2*Math.PI);
						}
					} else {
						if (euler[1] - machineInitYaw >= Math.PI) {
							euler[1] = (float) (euler[1]-2*Math.PI);
						}
					}
					// Only yaw is made relative; pitch and roll pass through unchanged.
					euler[1] = euler[1] - machineInitYaw;
	            	
	            	float[] q = new float[4];
	            	DlodloSensor.getQuaternionFromEuler(q, euler);

	            	float[] rotMatrix = new float[16];
	            	// q is in x,y,z,w order with w at index 3, which is the 4-element form this
	            	// method accepts; it writes a 4x4 matrix into the 16 floats.
	            	SensorManager.getRotationMatrixFromVector(rotMatrix, q);
	            	
	            	if (sensorListener != null) {
	            		sensorListener.onHeadRotation(rotMatrix);
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				Log.e("ccc", "getQuaternion failed : "+e.getLocalizedMessage());
			} 
	        // The loop reposts after a success and after a RemoteException alike, so a failing
	        // call is retried on every pass until stop().
	        if (!hasDestoryed) {
	        	mHandler.post(mRunable);
			}
		}
	};

	/**
	 * Reads x,y,z,w and writes radians: index 0 (pitch) and index 1 (yaw) come from atan2 and lie
	 * in [-π, π], and index 2 (roll) comes from asin.
	 */
	public static void getEulerAngles(float[] eulerAngles, float[] quaternion) {
	      float x = quaternion[0];
	       float y = quaternion[1];
	       float z = quaternion[2];
	       float w = quaternion[3];

	      eulerAngles[0] = (float) Math.atan2(2.0f * x * w - 2.0f * y * z, 1.0f - 2.0f * x * x - 2.0f * z * z);

	       // yaw
	      eulerAngles[1] = (float) Math.atan2(2.0f * y * w - 2.0f * x * z, 1.0f - 2.0f * y * y - 2.0f * z * z);

	       eulerAngles[2] = (float) Math.asin(2.0f * x * y + 2.0f * z * w);
	}
	
	/**
	 * Reads pitch, yaw and roll from the same indices that getEulerAngles writes, and stores the
	 * result as x,y,z,w. All-zero angles give (0,0,0,1).
	 */
	public static void getQuaternionFromEuler(float[] q, float[] euler) {
		float yaw = euler[1];
		float roll = euler[2];
		float pitch = euler[0];

		double cosYaw = Math.cos(yaw / 2);
		double sinYaw = Math.sin(yaw / 2);
		double cosPitch = Math.cos(pitch / 2);
		double sinPitch = Math.sin(pitch / 2);
		double cosRoll = Math.cos(roll / 2);
		double sinRoll = Math.sin(roll / 2);

		float w = (float) (cosYaw * cosRoll * cosPitch - sinYaw * sinRoll
				* sinPitch);
		float x = (float) (sinYaw * sinRoll * cosPitch + cosYaw * cosRoll
				* sinPitch);
		float y = (float) (sinYaw * cosRoll * cosPitch + cosYaw * sinRoll
				* sinPitch);
		float z = (float) (cosYaw * sinRoll * cosPitch - sinYaw * cosRoll
				* sinPitch);

		q[0] = x;
		q[1] = y;
		q[2] = z;
		q[3] = w;
	}

	/**
	 * Must run before any callback arrives, because it creates mHandler and mContext. The binding
	 * completes later, in onServiceConnected.
	 */
	@Override
	public void start(Context context, int sensorMode, NVRSensorListener SensorEventListener) {
		mflag = false;
		hasDestoryed = false;
		sensorListener = SensorEventListener;
		mContext = context;
		mHandler = new Handler(mContext.getMainLooper());
		Intent intent = new Intent(serviceAction);
		intent.setPackage(servicePackage);
		context.bindService(intent, mOtgServiceConnection, Context.BIND_AUTO_CREATE);
		Log.d("ccc", "Dlodlo Sensor start");
		
	}

	@Override
	public void stop() {
		// A second stop() returns at once, so unbinding happens only once per start().
		if (hasDestoryed) {
			return;
		}
		Log.d("ccc", "Dlodlo Sensor stop "+(mOtgServiceConnection == null));
		if (null != mOtgService) {
            //解绑事件注册
            try {
                mOtgService.unregisterCallback(mOtgServiceCallback);
                mOtgService = null;
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e("ccc", e.getLocalizedMessage());
            }
        }
		if ( mOtgServiceConnection!= null) {
			mContext.unbindService(mOtgServiceConnection);
		}
        mflag = false;
        hasDestoryed = true;
        if (mHandler != null) {
        	// Removes the pass that is already posted; a pass that is running sees hasDestoryed
        	// and does not repost.
        	mHandler.removeCallbacks(mRunable);
		}
	}

	@Override
	public void reset() {
		// The reset takes effect on the next poll on the main thread, not at once.
		mflag = true;
	}
}
