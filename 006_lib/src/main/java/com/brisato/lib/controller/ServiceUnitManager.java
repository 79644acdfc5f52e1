/*
 * Finds installed controller services by querying each intent action in servicePackages, filters
 * and validates the results, and binds each one through a UnitConnection, tracking every attempt
 * as a ServiceUnit in units. When no bound unit is still pending, the units are ranked with
 * UnitComparator and the first becomes primaryUnit, with ownUnit, inputUnit and externalInputUnit
 * picked from the same list. ServiceDelegate presents all bound services as one IBluexService,
 * routing each call to the unit holding the matching role. One ListenerForwarder per unit passes
 * remote events back to the shared callback, dropping some unless they come from a given role.
 * connectUnits must run before the delegate can reach any service, and unbindAll tears everything
 * down.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.brisato.lib.BTDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 手柄服务管理器
 * 1:便于处理本身手柄服务的连接/绑定
 * 2:方便对于多个手柄服务在同一个进程中同时使用
 * 3:不暴露手柄服务的任何内部接口,对于需要区分的接口进行分发处理
 * 4:在所有的已经安装的手柄服务应用中,根据服务版本/是否为Nibiru服务/手柄的连接数量进行优选
 */
public final class ServiceUnitManager
{
	/**
	 * Context used for package queries, binding and unbinding; connectUnits and unbindUnit log and
	 * stop when it is null.
	 */
	private Context mContext;
	/**
	 * Owning service that supplies the work-thread and UI-thread runners used for the connection
	 * timeout and for result delivery; both uses are skipped when it is null.
	 */
	private ControllerServiceImpl service;
	/**
	 * Decides whether a candidate may be bound. It runs a local check first, then the saved pass
	 * list in its preferences, then a remote check on a background thread.
	 */
	private UnitValidator validator;
	/**
	 * The single delegate handed out by getBinder. It reads the role fields below on every call,
	 * so it follows any reassignment without being rebuilt.
	 */
	private ServiceDelegate binder;
	
	/**
	 * Unit ranked first once all units settle, or set by assignUnitRole with role 1 (roleType 1).
	 * Most delegate calls and the primary-only listener events go through it.
	 */
	ServiceUnit primaryUnit;
	/**
	 * Unit whose package equals this app's package, set in bindUnit. If none matches, it falls
	 * back to the primary unit after ranking. Error reports and device management calls go to it.
	 */
	ServiceUnit ownUnit;
	/**
	 * Unit that receives sendInputEvent (roleType 2). It starts as the primary unit and moves to a
	 * better-ranked candidate only when the primary's controllerState lacks Brisato support.
	 */
	ServiceUnit inputUnit;
	/**
	 * Unit that receives handleExternalInput2 (roleType 3). It starts as the primary and moves to
	 * the first ranked unit with supportsSdk when the primary lacks it.
	 */
	ServiceUnit externalInputUnit;
	/**
	 * Every unit with a bind in flight or established. state 2 means binding, 1 connected and 0
	 * failed, and checkConnectionState prunes the state 0 entries. Most iterations copy the list
	 * first because connection callbacks remove entries while it is in use.
	 */
	List units;
	/**
	 * Pending connection timeout, non-null only while one is scheduled. checkConnectionState
	 * clears it on full success, which stops the already scheduled run from reporting failure.
	 */
	Runnable timeoutTask;
	/**
	 * Intent actions searched for controller services, in this order. Each entry is passed to new
	 * Intent(...) as an action and is never compared with a package name.
	 */
	private static List servicePackages = new ArrayList();
	static {
		servicePackages.add("com.brisato.service");
		servicePackages.add("com.oppo.service");
		servicePackages.add("com.brisato.telecom.service");
	}
	/**
	 * Receives connection results, the no-units notice and every event forwarded by
	 * ListenerForwarder; each forwarder checks it for null before use.
	 */
	ControllerServiceImpl.ServiceCallback callback;
	
	/**
	 * Only records collaborators; nothing is queried or bound until connectUnits runs.
	 */
	ServiceUnitManager(Context context,
			ControllerServiceImpl.ServiceCallback callback,
			ControllerServiceImpl that)
	{
		this.mContext = context;
		this.units = new ArrayList();
		this.validator = new UnitValidator(context);
		this.binder = new ServiceDelegate();
		this.callback = callback;
		this.service = that;
	}

	/**
	 * 尝试解除所有的服务连接
	 */
	final void unbindAll()
	{
		if (units != null) {
			// Works on a copy because unbindUnit removes each unit from units, which would break
			// an iterator over the live list.
			List temp = new ArrayList();
			temp.addAll(units);
			Iterator iterator = temp.iterator();
			while (iterator.hasNext())
			{
				ServiceUnit unit = (ServiceUnit) iterator.next();
				unbindUnit(unit);
			}
		}
		// Also drops units that unbindUnit returned early on, such as those without a connection,
		// so units is empty afterwards.
		units.clear();
	}

	final ServiceDelegate getBinder()
	{
		return this.binder;
	}
	
	/**
	 * Ends one unit's binding in four steps: it unregisters the forwarder, unbinds, removes the
	 * unit from units, then nulls binder and listener so ServiceDelegate's null checks skip the
	 * unit from then on. A unit without a connection, such as one whose bind call failed, is left
	 * untouched.
	 */
	private synchronized void unbindUnit(ServiceUnit unit)
	{
		if (unit == null) {
			Log.e("Brisato SDK",
					"unregister failed: cannot find service unit");
			return;
		}
		if (unit.connection == null) {
			Log.e("Brisato SDK",
					"unregister failed: cannot find service connection");
			return;
		}
		if (mContext == null) {
			Log.e("Brisato SDK",
					"unregister failed: connext is null");
			return;
		}
		// The listener is unregistered while the binder is still usable, before unbindService. A
		// RemoteException there is only printed, so the unbind and removal still happen.
		try
		{
			if (unit != null) {
				if(unit.binder != null) {
					unit.binder.unregisterListener(unit.listener);
				}
			}
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		mContext.unbindService(unit.connection);
		units.remove(unit);
		unit.binder = null;
		unit.listener = null;
	}
	
	/**
	 * 检查是否安装了任一手柄服务
	 * @param context  上下文环境
	 * @return  存在可响应的手柄服务时返回true，反之就是false
	 */
	public static boolean isServiceInstalled(Context context)
	{
		// Returns true at the first action that any installed service answers, so later actions
		// are not queried. With no match for any of the three actions it returns false.
		Iterator it = servicePackages.iterator();
		boolean installed = false;
		String servicePackage;
		List services;
		while (it.hasNext())
		{
			servicePackage = (String) it.next();
			services = context.getPackageManager().queryIntentServices(new Intent(servicePackage), 0);
			if ((services != null) && (services.size() > 0))
				return true;
		}
		return installed;
	}

	/**
	 * 查询响应指定action的服务所在的包名
	 * @param context  上下文环境
	 * @param action 查询的action
	 * @return 符合条件的服务包名列表
	 */
	private static List queryServicePackages(Context context, String action)
	{
		// The list holds one entry per matching service, so a package declaring two such services
		// appears twice. It is empty when nothing answers.
		List pack = new ArrayList();
		List services = context.getPackageManager().queryIntentServices(new Intent(action), 0);
		if ((services != null) && (services.size() > 0)) {
			Iterator it = services.iterator();
			ResolveInfo service = null;
			while (it.hasNext()) {
				service = (ResolveInfo) it.next();
				if ((service != null)
						&& (service.serviceInfo.packageName != null))
					pack.add(service.serviceInfo.packageName);
			}
		}
		return pack;
	}
	
	/**
	 * Tags the unit, records it as ownUnit when it lives in this app's package, then binds with
	 * BIND_AUTO_CREATE. The unit joins units with state 2 before binding so checkConnectionState
	 * counts it as pending. If bindService returns false, the unit is taken out again and its
	 * connection dropped, which also makes unbindUnit skip it later.
	 */
	private void bindUnit(ServiceUnit unit)
	{
		if (unit == null) {
			return;
		}
		// isBrisato earns a point in UnitComparator's ranking.
		if(unit.packageName.startsWith("com.brisato")) {
			unit.isBrisato = true;
		}
		// If this app's package offers several matching services, the last one bound becomes
		// ownUnit.
		if (TextUtils.equals(mContext.getPackageName(), unit.packageName)) {
			ownUnit = unit;
		}
		//疑似手柄服务单元，尝试建立连接并且添加到服务单元列表中
		if (mContext != null) {
			unit.connection = new UnitConnection(unit);
			unit.state = 2;
			units.add(unit);
			Context context = mContext;
			ServiceUnit target = unit;
			// The action is always "com.brisato.service". The explicit component decides which
			// service is bound, whatever action the unit was found under.
			Intent intent = new Intent("com.brisato.service");
			intent.setComponent(new ComponentName(
					target.packageName,
					target.resolveInfo.serviceInfo.name));
			// The package name also travels as an extra, the same extra startService sends.
			intent.putExtra("packageName", target.packageName);
			boolean result = context.bindService(intent, unit.connection,
					Context.BIND_AUTO_CREATE);
			if (!result) {
				Log.w(GlobalLog.LOG_TAG, "BIND SERVICE FAILED: "
						+ unit.packageName);
				unit.connection = null;
				units.remove(unit);
			}
		}
	}

	/**
	 * 尝试对于所有的手柄服务进行连接工作<br>
	 * 连接前进行本地校验，未通过时查询本地保存的通过列表，仍未通过则进行远程校验<br>
	 * @param appPkg 只连接该包名的服务，为null时连接所有服务
	 * @return false表示没有可用的手柄服务或者所有服务连接失败
	 */
	final boolean connectUnits(String appPkg)
	{
		if (mContext == null) {
			Log.e("Brisato SDK", "Why mContext is null?");
			return false;
		}
		// Any previous session is torn down first, so units holds only this call's candidates.
		if (units.size() > 0) {
			unbindAll();
		}
		List targetIntents = new ArrayList();
		Iterator it = servicePackages.iterator();
		String servicePackage;
		List infos;
		ResolveInfo info;
		ServiceUnit unit;
		//开始对于所有的手柄连接包名列表中的数据进行搜寻
		while (it.hasNext()) {
			servicePackage = (String) it.next();
			infos = mContext.getPackageManager().queryIntentServices(
					new Intent(servicePackage), 0);
			if ((infos != null) && (infos.size() > 0)) {
				Iterator it_ = infos.iterator();
				while (it_.hasNext()) {
					info = (ResolveInfo) it_.next();
					// The unit records the action it was found under and its ResolveInfo. With
					// appPkg set, only services from that one package are kept; with null, every
					// match is kept.
					unit = new ServiceUnit(servicePackage, info);
					if (appPkg != null) {
						if (TextUtils.equals(appPkg, unit.packageName))
							targetIntents.add(unit);
					} else
						targetIntents.add(unit);
				}
			}
		}
		Log.i(GlobalLog.LOG_TAG, "match intents: " + targetIntents.size());
		// With no candidate the callback hears onNoUnits and no connection state is reported.
		if ((targetIntents.size() == 0) && (callback != null)) {
			callback.onNoUnits();
			return false;
		}

		it = targetIntents.iterator();
		//对于日前已经处理的每一个手柄服务
		while (it.hasNext())
		{
			final ServiceUnit candidate = (ServiceUnit) it.next();
			//判断当前手柄服务是否需要进行远端的验证
			if ((!this.validator.isValidLocally(candidate))) {
				GlobalLog.e("NO PASS VALIDATION LOCAL: " + candidate);
				//查询本地保存的通过列表中是否已有该服务
				UnitValidator checker = this.validator;
				boolean passed;
				if ((candidate != null) && (checker.preferences != null)) {
					String passKey = candidate.packageName + "#"
							+ checker.getPackageKey(candidate.packageName);
					String passList = checker.preferences.getString("passlist", "");
					passed = (passList != null) && passList.contains(passKey);
				} else {
					passed = false;
				}
				if (!passed) {
					// A unit that fails both local checks is validated remotely on a new thread
					// and bound there only when validateRemotely returns 0. The loop does not
					// wait, so that unit is absent from units during the state check below.
					new Thread() {
						public final void run() {
							if ((ServiceUnitManager.this.validator != null)
									&& (candidate != null)) {
								int validateErrorCode = ServiceUnitManager.this.validator.validateRemotely(candidate);
								if (validateErrorCode == 0)
									ServiceUnitManager.this.bindUnit(candidate);
							}
						}
					}.start();
					continue;
				}
			}
			this.bindUnit(candidate);
		}
		//根据当前所有手柄单元的连接情况通知连接结果
		int connectionState = checkConnectionState();
		if (connectionState == -1) {
			notifyConnectionState(false);
			return false;
		}
		if (connectionState == 1) {
			notifyConnectionState(true);
			return true;
		}
		// Only one timeout is scheduled at a time; a later connectUnits call while one is pending
		// schedules no second one.
		if (timeoutTask == null) {
			timeoutTask = new Runnable() {
				public final void run() {
					// When the task runs, it reports failure only if every unit has failed and no
					// full success has cleared timeoutTask in the meantime. A result of 0 (still
					// pending) reports nothing. The field is cleared either way so a later
					// connectUnits can schedule again.
					int state = checkConnectionState();
					if ((state == -1)
							&& (ServiceUnitManager.this.timeoutTask != null))
						ServiceUnitManager.this.notifyConnectionState(false);
					ServiceUnitManager.this.timeoutTask = null;
				}
			};
			if (service != null) {
				service.runOnWorkThread(timeoutTask, 5000L);
			}
		}
		// Here true means binding is under way, not that any service has connected yet.
		return true;
	}
	
	/**
	 * Posts the result to the UI thread as 1 for success or 0 for failure. Without service,
	 * nothing is posted.
	 */
	final void notifyConnectionState(final boolean success)
	{
		if (service != null) {
			service.runOnUiThread(new Runnable() {
				public final void run() {
					if (callback != null) {
						List temp = new ArrayList();
						temp.addAll(units);
						callback.onConnectionState(success ? 1: 0);
					}
				}
			});
		}
	}
	
	/**
	 * @return -1表示全部连接失败，1表示全部连接成功，0表示仍在连接中
	 */
	private int checkConnectionState() {
		// Prunes failed units from units as a side effect, then compares the remaining count with
		// the connected count. Example: states 1, 2, 0 drop the 0 and leave two units with one
		// connected, so it returns 0. States 1, 1 return 1. States 0, 0 empty the list and return
		// -1. Iterating a copy lets it remove from units inside the loop.
		List temp = new ArrayList();
		temp.addAll(units);
		Iterator it = temp.iterator();
		ServiceUnit unit;
		int connlected = 0;
		while (it.hasNext()) {
			unit = (ServiceUnit) it.next();
			if (unit.state == 0) {
				units.remove(unit);
			} else {
				if (unit.state == 1)
					connlected++;
			}
		}
		if (units.size() == 0) {
			Log.e(GlobalLog.LOG_TAG, "ALL SERVICE CONNECT FAILED");
			return -1;
		}
		if (units.size() == connlected) {
			Log.i(GlobalLog.LOG_TAG, "SERVICE CONN SUCC: " + connlected);
			// Clearing timeoutTask on full success disarms a pending timeout run, which checks
			// this field before reporting failure.
			timeoutTask = null;
			return 1;
		}

		return 0;
	}
	
	final boolean hasUnits()
	{
		// Counts binding units as well as connected ones, so this can be true before any service
		// has connected.
		if (units.size() > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns a snapshot copy, so callers can iterate it while connection callbacks change units.
	 */
	public final synchronized List getUnits()
    {
       ArrayList arrayList = new ArrayList();
       arrayList.addAll(units);
       return arrayList;
    }

	/**
	 * Finds the unit that matches both package and roleName, then gives it role 1 (primary), 2
	 * (input) or 3 (external input). The previous holder of that role is reset to 0 only when it
	 * is a different unit, so assigning the same unit again keeps its role. Any other roleType is
	 * ignored.
	 */
	public final synchronized void assignUnitRole(String unitPackage, String unitRole, int roleType)
	{
		String token = unitRole;
		String packageName = unitPackage;
		int unitLevel = roleType;
		List temp = this.units;
		ServiceUnit unit = null;
		if ((temp != null) && (temp.size() != 0)) {
			temp = new ArrayList();
			temp.addAll(this.units);
			Iterator iterator = temp.iterator();
			while (iterator.hasNext()) {
				ServiceUnit serviceUnit = (ServiceUnit) iterator.next();
				// A null unitRole never matches, so such a call only logs and returns.
				if ((serviceUnit != null)
						&& (serviceUnit.packageName != null)
						&& serviceUnit.packageName.equals(packageName)
						&& (token != null)
						&& TextUtils.equals(token, serviceUnit.roleName)) {
					unit = serviceUnit;
					break;
				}
			}
		}
		if (unit == null) {
			Log.w("ServiceManager", "CANNOT FIND SERVICE UNIT: "
					+ unitPackage + ":" + unitRole);
			return;
		}

		switch (unitLevel) {
		case 1:
			if(unit != primaryUnit) {
				this.primaryUnit.roleType = 0;
			}
			primaryUnit = unit;
			primaryUnit.roleType = 1;
			break;
		case 2:
			if(unit != inputUnit && inputUnit != null) {
				this.inputUnit.roleType = 0;
			}
			inputUnit = unit;
			inputUnit.roleType = 2;
			break;
			
		case 3:
			if(unit != externalInputUnit && externalInputUnit != null) {
				this.externalInputUnit.roleType = 0;
			}
			externalInputUnit = unit;
			externalInputUnit.roleType = 3;
			break;
		default:
			break;
		}
		return;
	}
	
	/**
	 * Returns an explicit intent for the activity in package "com.brisato", otherwise one in
	 * "com.brisato.play", whatever the query order; with several activities in one package the last
	 * one found wins. Returns null when neither package responds, but a bare implicit intent when
	 * paramContext is null.
	 */
	public static Intent resolveActivityIntent(Context paramContext, String paramString)
	{
		if(paramContext == null)
			return new Intent(paramString);
		Intent localIntent1 = null;
		Intent localIntent2 = null;
		List localList = paramContext.getPackageManager().queryIntentActivities(new Intent(paramString), 0);
		if ((localList != null) && (localList.size() > 0))
		{
			Iterator localIterator = localList.iterator();
			while (localIterator.hasNext())
			{
				ResolveInfo localResolveInfo = (ResolveInfo)localIterator.next();
				if ((localResolveInfo != null) && (localResolveInfo.activityInfo.packageName.equals("com.brisato")))
				{
					localIntent1 = new Intent(paramString);
					localIntent1.setComponent(new ComponentName(localResolveInfo.activityInfo.packageName, localResolveInfo.activityInfo.name));
				}
				else if ((localResolveInfo != null) && (localResolveInfo.activityInfo.packageName.equals("com.brisato.play")))
				{
					localIntent2 = new Intent(paramString);
					localIntent2.setComponent(new ComponentName(localResolveInfo.activityInfo.packageName, localResolveInfo.activityInfo.name));
				}
			}
			if (localIntent1 != null)
			{
				localIntent1.setFlags(268435456);
				return localIntent1;
			}
			if (localIntent2 != null)
			{
				localIntent2.setFlags(268435456);
				return localIntent2;
			}
		}
		return null;
	}

	/**
	 * 检测Service是否存在对应的声明
	 */
	public static void checkServiceDeclared(Context paramContext)
	{
		if (paramContext == null)
			throw new IllegalArgumentException("Context is NULL!");
		// Passes only when this app's own package declares a service answering
		// "com.brisato.controller.service".
		List list = queryServicePackages(paramContext, "com.brisato.controller.service");
		if ((list == null) || (!list.contains(paramContext.getPackageName())))
			throw new IllegalArgumentException(
					"\n" 
					+ "THE KEY SERVICE: com.brisato.controller.service IS NOT DECLARED IN APP! "
					+ "Do you forget to register it in AndroidManifest.xml?\n" 
					);
	}
	
	/**
	 * 检测Activity是否存在对应的声明，并进行返回
	 * @param paramContext 上下文环境
	 */
	public static void checkActivityDeclared(Context paramContext)
	{
		// Only an Activity context is checked; null or any other context returns without looking
		// for InfoActivity. A missing declaration prints the lookup failure, then throws
		// IllegalArgumentException.
		if(paramContext == null)
			return;
		if (paramContext instanceof Activity)
			try
			{
				paramContext.getPackageManager().getActivityInfo(new ComponentName(paramContext.getPackageName(), "com.brisato.lib.controller.InfoActivity"), 1);
				return;
			}
			catch (PackageManager.NameNotFoundException localNameNotFoundException)
			{
				localNameNotFoundException.printStackTrace();
				throw new IllegalArgumentException("\nTHE KEY ACTIVITY: com.brisato.lib.controller.InfoActivity IS NOT DECLARED IN APP! Do you forget to register it in AndroidManifest.xml?\n");
			}
	}

	/**
	 * 启动所有已安装的手柄服务
	 */
	public final void startService()
	{
		// Starts every service that answers any of the actions, not one per action. Unlike
		// bindUnit, the intent carries the matched action itself. No validation is applied here,
		// and nothing is added to units.
		Log.v("ServiceManager", "PREPARE TO START SERVICE");
		Iterator localIterator = servicePackages.iterator();
		while (localIterator.hasNext())
		{
			String str = (String)localIterator.next();
			List localList = this.mContext.getPackageManager().queryIntentServices(new Intent(str), 0);
			if ((localList != null) && (localList.size() > 0))
			{
				Iterator localIterator2 = localList.iterator();
				while (localIterator2.hasNext())
				{
					ResolveInfo localResolveInfo = (ResolveInfo)localIterator2.next();
					Log.v("ServiceManager", "PREPARE TO START SERVICE: " + str);
					Intent localIntent = new Intent(str);
					localIntent.setComponent(new ComponentName(localResolveInfo.serviceInfo.packageName, localResolveInfo.serviceInfo.name));
					localIntent.putExtra("packageName", localResolveInfo.serviceInfo.packageName);
					this.mContext.startService(localIntent);
				}
			}
		}
	}

	/**
	 * One forwarder is created per connected unit and registered with that unit's service, so the
	 * forwarder's unit identifies the sender of each event. Key, stick, sensor, touch, mouse,
	 * pose, body, hand and voice events pass through from every unit. Controller, Bluetooth,
	 * key-state, input-view, external-device, cursor and reverse-control events pass only from
	 * primaryUnit, and errors only from ownUnit. Query methods answer from the callback, or with a
	 * fixed default when it is null.
	 */
	final class ListenerForwarder extends IBluexListener.Stub
	{
		private ServiceUnit unit;
		private ServiceUnitManager outer;
		
		public ListenerForwarder(ServiceUnit unit)
		{
			outer = ServiceUnitManager.this;
			this.unit = unit;
		}

		public final void onKeyEvent(ControllerKeyEvent[] events)
			throws RemoteException
		{
			if(outer.callback != null)
				outer.callback.onKeyEvent(events);
		}

		public final void onStickEvent(StickEvent[] events)
			throws RemoteException
		{
			if(outer.callback != null)
				outer.callback.onStickEvent(events);
		}

		public final void onControllerStateChange(int paramInt1, int paramInt2, BTDevice paramBTDevice)
			throws RemoteException
		{
			// The primary check happens at delivery time, so after assignUnitRole moves role 1,
			// the old primary's events are dropped and the new one's pass.
			if (outer.callback != null)
				if (unit == outer.primaryUnit) {
					outer.callback.onControllerStateChange(paramInt1, paramInt2, paramBTDevice);
				}
		}

		public final void onBluetoothStateChange(int paramInt)
			throws RemoteException
		{
			if (outer.callback != null)
				if (unit == outer.primaryUnit) {
					outer.callback.onBluetoothStateChange(paramInt);
				}
		}

		public final void onErrorReportReady(int paramInt, String paramString)
			throws RemoteException
		{
			// Error reports are accepted only from ownUnit, which is the primary when no service
			// lives in this app's package.
			if (outer.callback != null)
				if (unit == outer.ownUnit)
					outer.callback.onErrorReportReady(paramInt, paramString);
		}

		public final void onError(String paramString)
			throws RemoteException
		{
			if (outer.callback != null)
				if (unit == outer.ownUnit)
					outer.callback.onError(paramString);
		}

		public final int isEnable()
			throws RemoteException
		{
			if(outer.callback != null)
				return outer.callback.isEnable();
			return 0;
		}

		public final int isIME()
			throws RemoteException
		{
			if(outer.callback != null)
				return outer.callback.isIME();
			return 0;
		}

		public final String getPackageName()
			throws RemoteException
		{
			if(outer.callback != null)
				return outer.callback.getPackageName();
			return null;
		}

		public final void onAccEvent(AccEvent[] events)
			throws RemoteException
		{
			if(outer.callback != null)
				outer.callback.onAccEvent(events);
		}

		public final void onGyroEvent(GyroEvent[] events)
			throws RemoteException
		{
			if(outer.callback != null)
				outer.callback.onGyroEvent(events);
		}

		public final void onKeyStateUpdate(int index, int[] ints)
			throws RemoteException
		{
			if (outer.callback != null)
				if (unit == outer.primaryUnit)
					outer.callback.onKeyStateUpdate(index, ints);
		}

		public final void onInputViewResult(String arg1, int arg2)
			throws RemoteException
		{
			if (outer.callback != null)
				if (unit == outer.primaryUnit)
					outer.callback.onInputViewResult(arg1, arg2);
		}

		public final void onVirtualServiceState(int paramInt)
			throws RemoteException
		{
			if (outer.callback != null)
				outer.callback.onVirtualServiceState(paramInt);
		}

		public final void onExternalDeviceUpdate(BTDevice[] paramArrayOfBTDevice)
			throws RemoteException
		{
			if (outer.callback != null)
				if (unit == outer.primaryUnit) {
					outer.callback.onExternalDeviceUpdate(paramArrayOfBTDevice);
				}
		}

		public final void setCursorModeForce(boolean enable)
			throws RemoteException
		{
			if (outer.callback != null)
				if (unit == outer.primaryUnit) {
					outer.callback.setCursorModeForce(enable);
				}
		}

		public final String getToken()
			throws RemoteException
		{
			if (outer.callback != null) {
				return outer.callback.getToken();
			}
			return null;
		}

		public final boolean isCursorReady()
			throws RemoteException
		{
			if (outer.callback != null) {
				return outer.callback.isCursorReady();
			}
			return false;
		}

		public final boolean isEnableLR2()
			throws RemoteException
		{
			if (outer.callback != null) {
				return outer.callback.isEnableLR2();
			}
			return false;
		}

		public final void onCursorSpeedChanged(int paramInt1, int paramInt2)
			throws RemoteException
		{
			if (outer.callback != null)
				if (unit == outer.primaryUnit)
					outer.callback.onCursorSpeedChanged(paramInt1, paramInt2);
		}

		public final int[] getCurrentCursorState()
			throws RemoteException
		{
			// Units other than the primary get null instead of the cursor state.
			if ((outer.callback != null) && (unit == outer.primaryUnit)) {
				return outer.callback.getCurrentCursorState();
			}
			return null;
		}

		public final boolean isCursorShow()
			throws RemoteException
		{
			if (outer.callback != null) {
				return outer.callback.isCursorShow();
			}
			return false;
		}

		public final int getEnterKeyCode()
			throws RemoteException
		{
			if (outer.callback != null) {
				return outer.callback.getEnterKeyCode();
			}
			return 99;
		}

		public final void onMotionSenseDataChanged(Bundle bundle)
				throws RemoteException
		{
			if (outer.callback != null) {
				outer.callback.onMotionSenseDataChanged(bundle);
			}
		}

		public final Bundle getState()
				throws RemoteException
		{
			if (outer.callback != null) {
				return outer.callback.getState();
			}
			return null;
		}

		public final void onRevCtrlCmd(Bundle bundle)
				throws RemoteException
		{
			if (outer.callback != null)
				if (unit == outer.primaryUnit) {
					outer.callback.onRevCtrlCmd(bundle);
				}
		}

		public final void onTouchEvent(Bundle bundle)
				throws RemoteException
		{
			if (outer.callback != null) {
				outer.callback.onTouchEvent(bundle);
			}
		}

		public final void onMouseEvent(Bundle bundle)
				throws RemoteException
		{
			if (outer.callback != null) {
				outer.callback.onMouseEvent(bundle);
			}
		}

		public final Bundle[] getBundleData(Bundle bundle)
				throws RemoteException
		{
			if (outer.callback != null) {
				return outer.callback.getBundleData(bundle);
			}
			return null;
		}

		public final void onSpecicalEvent(Bundle bundle)
				throws RemoteException
		{
			if (outer.callback != null) {
				outer.callback.onSpecicalEvent(bundle);
			}
		}

		public final void onPoseEvent(Bundle bundle)
				throws RemoteException
		{
			if (outer.callback != null) {
				outer.callback.onPoseEvent(bundle);
			}
		}

		public final void onVoiceResult(Bundle bundle)
				throws RemoteException
		{
			if (outer.callback != null) {
				outer.callback.onVoiceResult(bundle);
			}
		}

		public final void onBodyEvent(Bundle bundle)
				throws RemoteException
		{
			if (outer.callback != null) {
				outer.callback.onBodyEvent(bundle);
			}
		}

		public final void onSkeletonHand(Bundle bundle)
				throws RemoteException
		{
			if (outer.callback != null) {
				outer.callback.onSkeletonHand(bundle);
			}
		}

	}
	
	/**
	 * Presents the connected units as one IBluexService. Each method reads the current role field
	 * on outer at call time and forwards to that unit's binder. It returns a default such as
	 * false, 0, -1 or null when the role is unset or its binder was cleared by unbindUnit. Device
	 * management and error reports go to ownUnit, sendInputEvent to inputUnit,
	 * handleExternalInput2 to externalInputUnit, getDeviceList and resetCurrentApp to every unit,
	 * and most other calls to primaryUnit.
	 */
	final class ServiceDelegate implements IBluexService
	{
		private ServiceUnitManager outer;
		
		ServiceDelegate()
		{
			outer = ServiceUnitManager.this;
		}
		
		@Override
		public IBinder asBinder() 
		{
			return null;
		}

		@Override
		public void registerListener(IBluexListener listener)
				throws RemoteException 
		{}

		@Override
		public void unregisterListener(IBluexListener listener)
				throws RemoteException 
		{}

		@Override
		public boolean connectController(BTDevice device)
				throws RemoteException 
		{
			if ((outer.ownUnit != null) && (outer.ownUnit.binder != null)) {
				return outer.ownUnit.binder.connectController(device);
			}
			return false;
		}

		@Override
		public boolean disconnectController(BTDevice device)
				throws RemoteException 
		{
			if ((outer.ownUnit != null) && (outer.ownUnit.binder != null)) {
				return outer.ownUnit.binder.disconnectController(device);
			}
			return false;
		}

		@Override
		public BTDevice[] getDeviceList()
				throws RemoteException 
		{
			// Concatenates every unit's list in units order, which follows the ranking once
			// sorted. Units without a binder or with an empty result are skipped, and the same
			// device reported by two services appears twice. The result is an empty array, not
			// null, when nothing is found. A RemoteException from any unit ends the call.
			List localArrayList = new ArrayList();
			List localList =new ArrayList();
			localList.addAll(outer.units);
			Iterator localIterator = localList.iterator();
			while (localIterator.hasNext())
			{
				ServiceUnit localServiceUnit = (ServiceUnit)localIterator.next();
				if ((localServiceUnit != null) && (localServiceUnit.binder != null))
				{
					BTDevice[] arrayOfBTDevice = localServiceUnit.binder.getDeviceList();
					if ((arrayOfBTDevice != null) && (arrayOfBTDevice.length > 0))
					{
						int i = arrayOfBTDevice.length;
						for (int j = 0; j < i; j++)
						{
							BTDevice localBTDevice = arrayOfBTDevice[j];
							localArrayList.add(localBTDevice);
						}
					}
				}
			}
			return (BTDevice[])localArrayList.toArray(new BTDevice[localArrayList.size()]);
		}

		@Override
		public BTDevice getDeviceByPlayerOrder(int player)
				throws RemoteException 
		{
			// Player-order lookups use only the primary unit's devices, even though getDeviceList
			// merges every unit.
			if ((outer.primaryUnit != null) && (outer.primaryUnit.binder != null))
				return outer.primaryUnit.binder.getDeviceByPlayerOrder(player);
			return null;
		}

		@Override
		public void requestErrorReport(int err)
				throws RemoteException 
		{
			if ((outer.ownUnit != null) && (outer.ownUnit.binder != null))
				outer.ownUnit.binder.requestErrorReport(err);
		}

		@Override
		public void setPlayerOrder(int player, int order)
				throws RemoteException 
		{
			if ((outer.primaryUnit != null) && (outer.primaryUnit.binder != null))
			{
				outer.primaryUnit.binder.setPlayerOrder(player, order);
			}
		}

		@Override
		public void resetCurrentApp()
				throws RemoteException 
		{
			// Sent to every bound unit in turn; a RemoteException from one stops the rest.
			List localArrayList = new ArrayList();
			localArrayList.addAll(outer.units);
			Iterator localIterator = localArrayList.iterator();
			while (localIterator.hasNext())
			{
				ServiceUnit localServiceUnit = (ServiceUnit)localIterator.next();
				if ((localServiceUnit != null) && (localServiceUnit.binder != null))
					localServiceUnit.binder.resetCurrentApp();
			}
		}

		@Override
		public void configure(int mode)
				throws RemoteException
		{
			if ((outer.ownUnit != null) && (outer.ownUnit.binder != null))
				outer.ownUnit.binder.configure(mode);
		}

		@Override
		public int[] getDeviceKeyMap(int player) throws RemoteException 
		{
			if ((outer.primaryUnit != null) && (outer.primaryUnit.binder != null))
				return outer.primaryUnit.binder.getDeviceKeyMap(player);
			return null;
		}

		@Override
		public void updateDeviceInfo(BTDevice device)
				throws RemoteException 
		{
			if ((outer.ownUnit != null) && (outer.ownUnit.binder != null))
				outer.ownUnit.binder.updateDeviceInfo(device);
		}

		@Override
		public void deleteDevice(String address)
				throws RemoteException 
		{
			if ((outer.ownUnit != null) && (outer.ownUnit.binder != null))
				outer.ownUnit.binder.deleteDevice(address);
		}

		@Override
		public ControllerServiceState getServiceState()
				throws RemoteException 
		{
			if ((outer.primaryUnit != null) && (outer.primaryUnit.binder != null))
				return outer.primaryUnit.binder.getServiceState();
			return null;
		}

		@Override
		public void setBrisatoPlayer(boolean isBrisato) throws RemoteException 
		{
			if ((outer.primaryUnit != null) && (outer.primaryUnit.binder != null))
				outer.primaryUnit.binder.setBrisatoPlayer(isBrisato);
		}

		@Override
		public void controllMotor(int device, int time, int speed)
				throws RemoteException
		{
		}

		@Override
		public void setSystemCursorMode(boolean paramBoolean)
				throws RemoteException
		{
			if ((outer.primaryUnit != null) && (outer.primaryUnit.binder != null))
				outer.primaryUnit.binder.setSystemCursorMode(paramBoolean);
		}

		@Override
		public int[] getKeyStateMap(int player)
				throws RemoteException
		{
			if ((outer.primaryUnit != null) && (outer.primaryUnit.binder != null))
				return outer.primaryUnit.binder.getKeyStateMap(player);
			return null;
		}

		@Override
		public int getKeyState(int player, int key)
				throws RemoteException
		{
			if ((outer.primaryUnit != null) && (outer.primaryUnit.binder != null))
				return outer.primaryUnit.binder.getKeyState(player, key);
			// Without a primary binder the key state is -1, unlike the 0 that getKeyState2 returns
			// in the same case.
			return -1;
		}

		@Override
		public float getStickState(int player, int stick)
				throws RemoteException
		{
			if ((outer.primaryUnit != null) && (outer.primaryUnit.binder != null))
				return outer.primaryUnit.binder.getStickState(player, stick);
			return 0.0F;
		}

		@Override
		public StickEvent getStickState2(int device)
				throws RemoteException
		{
			if ((outer.primaryUnit != null) && (outer.primaryUnit.binder != null))
				return outer.primaryUnit.binder.getStickState2(device);
			return null;
		}

		@Override
		public int getServiceVersion()
				throws RemoteException
		{
			if ((outer.primaryUnit != null) && (outer.primaryUnit.binder != null))
				return outer.primaryUnit.binder.getServiceVersion();
			return 0;
		}

		@Override
		public boolean sendInputEvent(BrisatoInputEvent event)
				throws RemoteException
		{
			// Goes to inputUnit, which after ranking may differ from the primary when the
			// primary's controllerState lacks Brisato support.
			if ((outer.inputUnit != null) && (outer.inputUnit.binder != null)) {
				return outer.inputUnit.binder.sendInputEvent(event);
			}
			return false;
		}

		@Override
		public boolean enableGlobalControll(boolean enable, String packageName)
				throws RemoteException
		{
			if ((outer.primaryUnit != null) && (outer.primaryUnit.binder != null))
				return outer.primaryUnit.binder.enableGlobalControll(enable, packageName);
			return false;
		}

		@Override
		public void switchMod(int device, int index)
				throws RemoteException
		{
		}

		@Override
		public boolean startInputView(String title, String text, int flags, int inputType)
				throws RemoteException
		{
			if ((outer.primaryUnit != null) && (outer.primaryUnit.binder != null)) {
				return outer.primaryUnit.binder.startInputView(title, text,
								flags, inputType);
			}
			return false;
		}

		@Override
		public void hideInputView()
				throws RemoteException
		{
			if ((outer.primaryUnit != null) && (outer.primaryUnit.binder != null)) {
				outer.primaryUnit.binder.hideInputView();
			}
		}

		@Override
		public int getKeyState2(int pos)
				throws RemoteException
		{
			if ((outer.primaryUnit != null) && (outer.primaryUnit.binder != null)) {
				return outer.primaryUnit.binder.getKeyState2(pos);
			}
			return 0;
		}

		@Override
		public GyroEvent getGyroEvent(int pos)
				throws RemoteException
		{
			if ((outer.primaryUnit != null) && (outer.primaryUnit.binder != null)) {
				return outer.primaryUnit.binder.getGyroEvent(pos);
			}
			return null;
		}

		@Override
		public AccEvent getAccEvent(int pos)
				throws RemoteException
		{
			if ((outer.primaryUnit != null) && (outer.primaryUnit.binder != null)) {
				return outer.primaryUnit.binder.getAccEvent(pos);
			}
			return null;
		}

		@Override
		public void setMouseSpeed(int paramInt)
				throws RemoteException
		{
			if ((outer.primaryUnit != null) && (outer.primaryUnit.binder != null))
				outer.primaryUnit.binder.setMouseSpeed(paramInt);
		}

		@Override
		public int getMouseSpeed()
				throws RemoteException
		{
			if ((outer.primaryUnit != null)
					&& (outer.primaryUnit.binder != null)) {
				return outer.primaryUnit.binder.getMouseSpeed();
			}
			return 0;
		}

		@Override
		public boolean isSupportInput()
				throws RemoteException
		{
			if ((outer.primaryUnit != null)
					&& (outer.primaryUnit.binder != null)) {
				return outer.primaryUnit.binder.isSupportInput();
			}
			return false;
		}

		@Override
		public int getClassVersion() throws RemoteException {
			if ((outer.primaryUnit != null)
					&& (outer.primaryUnit.binder != null)) {
				return outer.primaryUnit.binder.getClassVersion();
			}
			return 0;
		}

		@Override
		public boolean sendVirtualData(byte[] paramArrayOfByte)
				throws RemoteException
		{
			return false;
		}

		@Override
		public void startVirtualService(int paramInt)
				throws RemoteException
		{
		}

		@Override
		public void stopVietualService(int paramInt)
				throws RemoteException
		{
		}

		@Override
		public void connectVirutalService(String arg1, int arg2)
				throws RemoteException
		{
		}

		@Override
		public void disconnectVirtualService(int paramInt)
				throws RemoteException
		{
		}

		@Override
		public boolean isInputViewShow()
				throws RemoteException
		{
			if ((outer.primaryUnit != null)
					&& (outer.primaryUnit.binder != null)) {
				return outer.primaryUnit.binder.isInputViewShow();
			}
			return false;
		}

		@Override
		public String getServiceToken()
				throws RemoteException
		{
			return null;
		}

		@Override
		public int openDeviceManagerUI(Bundle bundle)
				throws RemoteException
		{
			if ((outer.primaryUnit != null)
					&& (outer.primaryUnit.binder != null)) {
				return outer.primaryUnit.binder.openDeviceManagerUI(bundle);
			}
			return 0;
		}

		@Override
		public boolean handleExternalInput(BrisatoInputEvent event, String pkgName, int device, int data)
				throws RemoteException
		{
			if ((outer.primaryUnit != null)
					&& (outer.primaryUnit.binder != null)) {
				return outer.primaryUnit.binder.handleExternalInput(event,
						pkgName, device, data);
			}
			return false;
		}

		@Override
		public void setCursorState(String arg1, boolean arg2, int arg3)
				throws RemoteException
		{
			if ((outer.primaryUnit != null)
					&& (outer.primaryUnit.binder != null))
				outer.primaryUnit.binder.setCursorState(arg1, arg2, arg3);
		}

		@Override
		public boolean controllMotor2(int device, int type, int delay,
				long duration) throws RemoteException {
			if ((outer.primaryUnit != null)
					&& (outer.primaryUnit.binder != null)) {
				return outer.primaryUnit.binder.controllMotor2(device, type,
						delay, duration);
			}
			return false;
		}

		@Override
		public void setBrisatoIMEShow(boolean arg1)
				throws RemoteException
		{
			if ((outer.primaryUnit != null)
					&& (outer.primaryUnit.binder != null))
				outer.primaryUnit.binder.setBrisatoIMEShow(arg1);
		}

		@Override
		public void notifyBrisatoInput(String arg1, int arg2)
				throws RemoteException
		{
			if ((outer.primaryUnit != null)
					&& (outer.primaryUnit.binder != null)) {
				outer.primaryUnit.binder.notifyBrisatoInput(arg1, arg2);
			}
		}

		@Override
		public byte[] getDeviceDescriptor(int paramInt)
				throws RemoteException
		{
			if ((outer.primaryUnit != null)
					&& (outer.primaryUnit.binder != null)) {
				return outer.primaryUnit.binder.getDeviceDescriptor(paramInt);
			}
			return null;
		}

		@Override
		public boolean isSDKClient(String paramString)
				throws RemoteException
		{
			if ((outer.primaryUnit != null)
					&& (outer.primaryUnit.binder != null)) {
				return outer.primaryUnit.binder.isSDKClient(paramString);
			}
			return false;
		}

		@Override
		public synchronized void sendCtrlCmd(Bundle args) throws RemoteException {
			if ((outer.primaryUnit != null)
					&& (outer.primaryUnit.binder != null))
				outer.primaryUnit.binder.sendCtrlCmd(args);
		}

		@Override
		public synchronized void updateSdkState(Bundle bundle) throws RemoteException {
			if ((outer.primaryUnit != null)
					&& (outer.primaryUnit.binder != null))
				outer.primaryUnit.binder.updateSdkState(bundle);
		}

		@Override
		public Bundle[] getServiceState2(int flag, Bundle bundle)
				throws RemoteException {
			if ((outer.primaryUnit != null)
					&& (outer.primaryUnit.binder != null))
				return outer.primaryUnit.binder.getServiceState2(flag, bundle);
			return null;
		}

		@Override
		public int isSupportExternalEvent() throws RemoteException {
			if ((outer.primaryUnit != null)
					&& (outer.primaryUnit.binder != null)) {
				return outer.primaryUnit.binder.isSupportExternalEvent();
			}
			return 0;
		}

		@Override
		public boolean handleExternalInput2(Bundle arg1, Bundle arg2) throws RemoteException {
			// Goes to externalInputUnit, chosen for supportsSdk, while handleExternalInput above
			// always goes to the primary.
			if ((outer.externalInputUnit != null)
					&& (outer.externalInputUnit.binder != null)) {
				return outer.externalInputUnit.binder.handleExternalInput2(
						arg1, arg2);
			}
			return false;
		}

		@Override
		public int hasDeviceConnected() throws RemoteException {
			if ((outer.primaryUnit != null)
					&& (outer.primaryUnit.binder != null)) {
				return outer.primaryUnit.binder.hasDeviceConnected();
			}
			return 0;
		}

		@Override
		public int isSupportSdk(int paramInt) throws RemoteException {
			if ((outer.primaryUnit != null)
					&& (outer.primaryUnit.binder != null)) {
				return outer.primaryUnit.binder.isSupportSdk(paramInt);
			}
			return 0;
		}
		
		@Override
		public void startVoice(boolean paramBoolean)
				throws RemoteException {
			// Voice control goes to the primary unit only, and isVoicing reports false when there
			// is none.
			if ((outer.primaryUnit != null)
					&& (outer.primaryUnit.binder != null)) {
				outer.primaryUnit.binder.startVoice(paramBoolean);
			}
		}

		@Override
		public void stopVoice()
				throws RemoteException
		{
			if ((outer.primaryUnit != null)
					&& (outer.primaryUnit.binder != null)) {
				outer.primaryUnit.binder.stopVoice();
			}
		}
		
		@Override
		public boolean isVoicing()
				throws RemoteException
		{
			if ((outer.primaryUnit != null)
					&& (outer.primaryUnit.binder != null)) {
				return outer.primaryUnit.binder.isVoicing();
			}
			return false;
		}
		
		@Override
		public void setVoiceParam(int param, int value) throws RemoteException {
			if ((outer.primaryUnit != null)
					&& (outer.primaryUnit.binder != null)) {
				outer.primaryUnit.binder.setVoiceParam(param, value);
			}
			
		}
	}
	
	/**
	 * One connection is made per bind attempt and holds the unit it was created for, so callbacks
	 * update that unit directly. Each connect or disconnect re-evaluates all units through
	 * checkConnectionState, and ranking and role selection happen only once no unit is still
	 * pending.
	 */
	final class UnitConnection implements ServiceConnection 
	{
		private ServiceUnit unit;
		private ServiceUnitManager outer;
		
		public UnitConnection(ServiceUnit unit)
		{
			this.outer = ServiceUnitManager.this;
			this.unit = unit;
		}

		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			GlobalLog.e("ServiceConntection name: " + name.getPackageName());
			boolean canUse = false;
			// asInterface turns the raw binder into the service interface; a null result marks the
			// unit failed with state 0.
			unit.binder = IBluexService.Stub.asInterface(service);
			if (unit.binder != null) {
				canUse = true;
			} else {
				canUse = false;
			}
			if (canUse) {
				unit.state = 1;
				// The forwarder is registered first so events start flowing, then the service is
				// probed. supportsSdk is true only when isSupportSdk(270) returns 100, and
				// controllerState is kept for the input-unit choice below. Any RemoteException
				// during these calls marks the unit failed.
				unit.listener = new ListenerForwarder(unit);
				try {
					unit.binder.registerListener(unit.listener);
					unit.supportsSdk = (unit.binder.isSupportSdk(270) == 100);
					unit.binder.getServiceToken();
					unit.controllerState = unit.binder.getServiceState();
				} catch (RemoteException e) {
					e.printStackTrace();
					canUse = false;
					unit.state = 0;
				}
			} else {
				unit.state = 0;
			}
			// Only the callback that settles the last pending unit sees 1 here; earlier ones get 0
			// and do nothing more. Failed units are pruned by this call before ranking.
			if (checkConnectionState() == 1) {
				//按照优先级排序后选择第一个作为主服务单元
				ServiceUnit unit = null;
				if ((outer.units != null) && (outer.units.size() != 0)) {
					// Sorts units in place, so later iteration, including getDeviceList, follows
					// the ranking; the first entry becomes primary.
					Collections.sort(outer.units,
							new UnitComparator());
					unit = (ServiceUnit) outer.units.get(0);
				}
				outer.primaryUnit = unit;
				outer.primaryUnit.roleType = 1;
				if (outer.primaryUnit == null) {
					outer.notifyConnectionState(false);
				} else {
					unit = outer.primaryUnit;
					// When no unit lives in this app's package, the primary also takes ownUnit's
					// calls.
					if (outer.ownUnit == null) {
						outer.ownUnit = unit;
					}
					outer.inputUnit = unit;
					outer.externalInputUnit = unit;
					GlobalLog.d("============ UNIT SORT RESULT ============= ");
					// The scan visits units in ranked order. Each role switches only while its
					// current holder lacks the feature, so the first ranked unit that has it wins.
					// Example: ranked A, B, C with only B and C supporting the SDK makes B the
					// external input unit. A unit that is also primary keeps roleType 1.
					Iterator it = outer.units.iterator();
					while (it.hasNext()) {
						ServiceUnit serviceUnit = (ServiceUnit) it.next();
						GlobalLog.d("UNIT SORT ORDER: " + serviceUnit);
						if ((!outer.externalInputUnit.supportsSdk)
								&& (serviceUnit.supportsSdk)) {
							GlobalLog.d("SET EXINPUT UNIT: " + serviceUnit);
							outer.externalInputUnit = serviceUnit;
							if (outer.externalInputUnit.roleType != 1) {
								outer.externalInputUnit.roleType = 3;
							}
						}
						// Same rule for the input unit, keyed on
						// controllerState.isBrisatoSupport(). A current input unit with no
						// controllerState is never replaced, and a unit with none is never picked.
						if ((outer.inputUnit.controllerState != null)
								&& (!outer.inputUnit.controllerState
										.isBrisatoSupport())
								&& (serviceUnit.controllerState != null)
								&& (serviceUnit.controllerState
										.isBrisatoSupport())) {
							GlobalLog.d("SET SUPPORT UNIT: " + serviceUnit);
							outer.inputUnit = serviceUnit;
							if (outer.inputUnit.roleType != 1) {
								outer.inputUnit.roleType = 2;
							}
						}
					}
					GlobalLog.d("============ UNIT SORT RESULT ============= ");
					// Success is posted only after all roles are set, so the callback sees the
					// final assignment.
					outer.notifyConnectionState(true);
				}
			}
		}

		/**
		 * Marks the unit failed and removes it. Failure is reported only when no units remain, so
		 * losing one of several services produces no notice.
		 */
		public final void onServiceDisconnected(ComponentName name)
		{
			unit.state = 0;
			if (outer.units != null) {
				outer.units.remove(unit);
			}
			if (outer.checkConnectionState() == -1)
				outer.notifyConnectionState(false);
		}
	}
}
