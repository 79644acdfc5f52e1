package com.brisato.lib.controller;

import android.os.RemoteException;

import com.brisato.lib.BTDevice;

import java.util.Comparator;

/**
 * 手柄服务器单元的比较器<br>
 * 也是用来确定最终使用哪一个服务，确定服务优先级的过程
 */
final class UnitComparator implements Comparator
{
	/**
	 * Each side scores one point for the higher versionCode, one for isBrisato and one per device.
	 * The method returns j - i, so the higher score sorts first. Example: 4 against 1 gives -3,
	 * and lhs comes first. A unit with a bound service sorts ahead of one without.
	 */
	private static int compareUnits(ServiceUnit lhs, ServiceUnit rhs)
	{
		IBluexService localBluexService1 = lhs.binder;
		IBluexService localBluexService2 = rhs.binder;
		if ((localBluexService1 != null) && (localBluexService2 != null))
		{
			int i = 0;
			int j = 0;
			if (lhs.versionCode > rhs.versionCode)
				i++;
			else if (lhs.versionCode < rhs.versionCode)
				j++;
			if (lhs.isBrisato)
				i++;
			if (rhs.isBrisato)
				j++;
			try
			{
				// Both lists are fetched before either count is added, so a RemoteException drops
				// the device counts of both sides.
				BTDevice[] arrayOfBTDevice1 = localBluexService1.getDeviceList();
				BTDevice[] arrayOfBTDevice2 = localBluexService2.getDeviceList();
				if (arrayOfBTDevice1 != null)
					i += arrayOfBTDevice1.length;
				if (arrayOfBTDevice2 != null)
					j += arrayOfBTDevice2.length;
			}
			catch (RemoteException localRemoteException)
			{
				localRemoteException.printStackTrace();
			}
			return j - i;
		}
		if ((localBluexService1 == null) && (localBluexService2 != null))
			return 1;
		if ((localBluexService1 != null) && (localBluexService2 == null))
			return -1;
		return 0;
	}
	
	public final int compare(Object lhs, Object rhs)
	{
		return compareUnits((ServiceUnit)lhs, (ServiceUnit)rhs);
	}
}
