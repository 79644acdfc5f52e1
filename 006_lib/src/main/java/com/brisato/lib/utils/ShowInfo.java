/*
 * Holds what is needed to show one image: its URL and local file, a target, a location, a source,
 * a type, plus lists and counters. It can be built from a '#'-separated string.
 */
package com.brisato.lib.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ShowInfo
{
	String imageUrl;
	File imageFile;
	
	List beaconsList = new ArrayList();
	
	List pendingList = new ArrayList();
	
	int loadCount = 0;
	int downloadCount = 0;
	
	String target; // what to show.
	int location; // where to show.
	String source = "Unknown";
	int type = 0;
	
	public static enum ShowAction
	{
		START_APP(0),
		;
		
		ShowAction(int typeValue)
		{}
	}
	
	public static enum ShowState
	{
		WAIT_INFO,
		DOWNLOAD_IMG,
		SHOW_IMG,
	}


	
	boolean isShown = false;

	private ShowRequest request;
	
    public ShowInfo()
    {
		ShowState state = ShowState.WAIT_INFO;
	}
	
	/**
	 * Expects at least six '#'-separated fields. For example, "u#f#t#3#s#1" gives location 3 and
	 * type 1. A null or shorter string leaves the defaults. A number that fails to parse keeps the
	 * fields assigned before it.
	 */
	public ShowInfo
        (final String item)
	{
		ShowState state = ShowState.WAIT_INFO;
		if (item == null)
			return;
		String[] param = item.split("#");
		if (param.length < 6)
		{
			return;
		}
		try
		{
			this.imageUrl = param[0];
			imageFile = new File(param[1]);
			target = param[2];
			location = Integer.parseInt(param[3]);
			source = param[4];
			type = Integer.parseInt(param[5]);
			state = ShowState.SHOW_IMG;
		}
		catch (Exception e)
		{
		}
	}

	public ShowInfo(ShowRequest request)
    {
		ShowState state = ShowState.WAIT_INFO;
        this.request = request;
	}

	public String toString()
	{
		return "ShowInfo [imageUrl=" + imageUrl + ", imageFile=" + imageFile
				+ ", beaconsList=" + beaconsList + ", target=" + target
				+ ", location=" + location + ", source=" + source + ", type="
				+ type + ", isShown=" + isShown + ", request=" + request + "]";
	}
}
