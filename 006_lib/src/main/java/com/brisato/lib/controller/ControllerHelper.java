/*
 * Holds a Bundle of key/value data with typed setters and getters, and adds static helpers for
 * sorting BTDevice lists, sending one UDP datagram (multicast or unicast), decoding received
 * packets to text, hex-dumping bytes, picking a localized UI string, and reading key-map,
 * touch-map and timestamp data from XML streams. The setters and copyBundle lock the instance, so
 * getSendBundle takes a copy that no concurrent setter can change halfway through. The plain
 * getters and getBundleData read the live Bundle without that lock. Each XML parser walks events
 * with XmlPullParser, catches its own exceptions, and returns either what it built before a
 * failure or a fallback value.
 */
package com.brisato.lib.controller;

import android.app.Service;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.InputEvent;

import com.brisato.lib.BTDevice;
import com.brisato.lib.BTUtil;
import com.brisato.lib.ControllerDeviceInfo;
import com.brisato.lib.utils.ControllerKeyMapManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ControllerHelper {
    
    /**
     * Starts as an empty Bundle, so the no-argument constructor and the null-argument case both
     * leave a usable, empty store.
     */
    protected Bundle data = new Bundle();
    /**
     * Only the Bundle constructor changes this, clearing it when given null; nothing else in this
     * class reads it.
     */
    public boolean isValid = true;
    
    public ControllerHelper() {
        
    }

    public ControllerHelper(Bundle data) {
        // A null argument marks the helper invalid but keeps the empty default Bundle, so reads
        // still work and return defaults.
        if(data == null) {
            isValid = false;
            return;
        }
        // Copies the caller's Bundle so later puts on either side do not show up in the other;
        // Bundle's copy constructor copies the mappings, not the values they hold.
        this.data = new Bundle(data);
    }
    
    /**
     * Synchronized with the setters, so putAll sees either all or none of a concurrent set call; a
     * null input gives an empty Bundle rather than null.
     */
    private synchronized Bundle copyBundle(Bundle data) {
        Bundle newData = new Bundle();
        if(data != null) {
            newData.putAll(data);
        }
        return newData;
    }
    
    /**
     * Returns a fresh copy, so the caller may add to it or send it without touching this helper's
     * stored data.
     */
    public Bundle getSendBundle() {
        return copyBundle(data);
    }
    
    /**
     * Unlike getSendBundle, this hands out the live Bundle: changes made through it alter this
     * helper's state and bypass the instance lock.
     */
    public Bundle getBundleData() {
        return data;
    }
    
    public synchronized void setString(String key,String value) {
        data.putString(key, value);
    }
    
    public synchronized void setInt(String key,int value) {
        data.putInt(key, value);
    }

    public synchronized void setDouble(String key,double value) {
        data.putDouble(key, value);
    }
    
    public synchronized void setFloat(String key,float value) {
        data.putFloat(key, value);
    }

    public synchronized void setFloatArray(String key,float[] value) {
        data.putFloatArray(key, value);
    }
    
    public synchronized void setLong(String key,long value) {
        data.putLong(key, value);
    }
    
    public synchronized void setBoolean(String key,boolean value) {
        data.putBoolean(key, value);
    }
    
    /**
     * Like the other getters, an absent key yields Bundle's default value: null here, 0 for int,
     * 0.0 for double, 0L for long, false for boolean.
     */
    public String getString(String key) {
        return data.getString(key);
    }
    
    public int getInt(String key) {
        return data.getInt(key);
    }
    
    public double getDouble(String key) {
        return data.getDouble(key);
    }
    
    public long getLong(String key) {
        return data.getLong(key);
    }
    
    public boolean getBoolean(String key) {
        return data.getBoolean(key);
    }
    
    
    /**
     * Stores the event under "input", the same key getInputEvent reads, replacing any earlier
     * event.
     */
    public synchronized void setInputEvent(InputEvent value) {
        data.putParcelable("input", value);
    }
    
    public InputEvent getInputEvent() {
        return data.getParcelable("input");
    }

    /**
     * Sorts by getState ascending. When states are equal and c1 is connected, it sorts by player
     * order ascending. Otherwise it sorts by connect time descending, so the newest connection
     * comes first. Example: two unconnected devices with equal state and connect times 100 and 300
     * sort with the 300 one first. The branch is chosen by c1's isConnected alone.
     */
    public static void sortBTDevice(List<BTDevice> list) {
        Collections.sort(list, new Comparator<BTDevice>(){  
            public int compare(BTDevice c1, BTDevice c2) {
                if(c1.getState() != c2.getState()) {
                    return c1.getState() - c2.getState();
                }
                if(c1.isConnected()) {
                    return c1.getPlayerOrder() - c2.getPlayerOrder();
                } else {
                    // Uses a three-way comparison of the long times instead of subtraction,
                    // because the difference of two longs cannot be returned as an int without
                    // possibly losing its sign.
                    return c2.getConnectTime() > c1.getConnectTime() ? 1 : (c2.getConnectTime() < c1.getConnectTime() ? -1 : 0);
                }
                
            }});
    }
    
    /**
     * Devices with a connect time above zero sort first, in ascending connect-time order, and
     * those at zero or below follow. Example: times 0, 500 and 200 sort to 200, 500, 0.
     */
    public static void sortBTDevicePlayerOrder(List<BTDevice> list) {
        Collections.sort(list, new Comparator<BTDevice>(){  
            public int compare(BTDevice c1, BTDevice c2) {
                // Because this test runs before the name rule, a left-hand device with no connect
                // time always goes after one that has a connect time, whatever its name.
                if(c1.getConnectTime() <= 0 && c2.getConnectTime() > 0) {
                    return 1;
                }
                // A left-hand device whose lowercased name starts with "memsart" and whose address
                // starts with "gen" is placed after the other device, even when it has a connect
                // time and the other does not.
                if(c1.getDeviceName().toLowerCase().startsWith("memsart") && c1.getDeviceAddr().startsWith("gen")) {
                    return 1;
                }
                if(c1.getConnectTime() > 0 && c2.getConnectTime() <= 0) {
                    return -1;
                }
                return c1.getConnectTime() > c2.getConnectTime() ? 1 : (c1.getConnectTime() < c2.getConnectTime() ? -1 : 0);
            }});
    }
    
    /**
     * Copies only the datagram's bytes, getLength of them starting at getOffset, because the
     * backing buffer can be larger than what was received, then decodes the copy as UTF-8. Returns
     * null for a null packet or null data, and also if decoding throws.
     */
    public static String getMsgString(DatagramPacket packet) {
        if(packet == null || packet.getData() == null) {
            return null;
        }
        byte[] b = new byte[packet.getLength()];
        System.arraycopy(packet.getData(), packet.getOffset(), b, 0, packet.getLength());
        String xmlMsg = null;
        try {
            xmlMsg = new String(b,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return xmlMsg;
    }
    
    /**
     * 发送广播数据
     */
    public static boolean sendMulticastData(String ipName,int port,byte[] data) {
        // Resolves the name, refuses any address that is not multicast, and sends one datagram
        // from a socket bound to local port 32536. Resolve, bind and send failures all return
        // false, and a null payload returns false before any socket is opened.
        if(data == null) {
            return false;
        }
        MulticastSocket mDataSocket = null;
        try {
            // For a hostname this performs a blocking lookup; an unknown host throws, and the
            // catch turns that into false.
            InetAddress group = InetAddress.getByName(ipName);
            if(!group.isMulticastAddress()) {
                GlobalLog.e("not a multicast address");
                return false;
            }
            mDataSocket = new MulticastSocket(32536);
            DatagramPacket sendPacket = new DatagramPacket(data, data.length, group, port);
            
            // 进行组播
            mDataSocket.send(sendPacket);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every exit from the try, including the return statements, so the socket
            // never outlives the call; it is still null when the multicast check fails.
            if(mDataSocket != null) {
                mDataSocket.close();
            }
        }
    }
    
    /**
     * Unicast counterpart of sendMulticastData. Any resolvable address is accepted, the socket
     * takes an ephemeral local port, and finally closes it after one send. Returns false for null
     * data or any exception, and true once send returns.
     */
    public static boolean sendSingleData(String ipName,int port,byte[] data) {
        if(data == null) {
            return false;
        }
        DatagramSocket mDataSocket = null;
        try {
            InetAddress group = InetAddress.getByName(ipName);
            mDataSocket = new DatagramSocket();
            DatagramPacket sendPacket = new DatagramPacket(data, data.length, group, port);
            
            mDataSocket.send(sendPacket);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if(mDataSocket != null) {
                mDataSocket.close();
            }
        }
    }
    
    /**
     * True only when the service's context is a Service and its brisatoDriver flag is set.
     */
    public static boolean isBrisatoDriver(ControllerServiceImpl conService) {
        if(conService == null) {
            return false;
        }
        return conService.mContext instanceof Service && conService.brisatoDriver;
    }
    
    /**
     * Writes each byte from offset to offset+len-1 as two lowercase hex digits followed by a
     * space; for example, bytes 0x0A and 0xFF give "0a ff ". The range must lie inside data, or an
     * ArrayIndexOutOfBoundsException is thrown, and len 0 gives an empty string.
     */
    public static String getHexString(byte[] data,int offset,int len) {
        StringBuilder b = new StringBuilder();
        for(int i = offset;i < len + offset;i++) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, so it prints as "ff"
            // rather than as a sign-extended int; values below 0x10 get a leading zero.
            if((data[i] & 0xFF) < 0x10) {
                b.append("0");
            }
            b.append(Integer.toHexString(data[i] & 0xFF)).append(" ");
        }
        return b.toString();
    }
    
    /**
     * Returns fixed text for a numeric id, using one table when getCurrentLangType reports 1 and
     * the other table for any other value. An id with no case in the chosen table falls through to
     * an empty string, never null. Ids 0 and 1 return the same text in both tables.
     */
    public static String getString(Context context,int id) {
        int currentLanType = BTUtil.getCurrentLangType(context, true);
        if(currentLanType == 1) {
            switch (id) {
            case 1: 
                return "下载失败，请检查网络连接";
            case 2:
                return "开始下载";
            case 0:
                return "取消下载";
            case 3:
                return "下载游戏中";
            case 4:
                return "下载更新中";
            case 6:
                return "加载中...";
            case 8:
                return "更新";
            case 9:
                return "重试";
            case 7:
                return "按任意键继续";
            case 10:
                return "更新";
            case 11:
                return "提示";
            }
        } else {
            switch (id) {
            case 1: 
                return "下载失败，请检查网络连接";
            case 2:
                return "Downloading";
            case 0:
                return "取消下载";
            case 3:
                return "Downloading Games";
            case 4:
                return "Downloading Updates";
            case 6:
                return "Loading...";
            case 8:
                return "Update";
            case 9:
                return "Retry";
            case 7:
                return "Press any key to continue";
            case 10:
                return "Update";
            case 11:
                return "Tip";
            }
        }
        return "";
    }
    
    /**
     * Static synchronized, so concurrent calls from any thread parse one at a time under the class
     * lock. It builds keymap arrays indexed by keymapid and a ControllerDeviceInfo list from
     * controllermap tags. It then gives each device without a key map the array with the matching
     * id and replaces the manager's device list. A null stream or manager returns early and leaves
     * the manager untouched.
     */
    public static synchronized void parseXMLtoControllerKeyMap(InputStream is, ControllerKeyMapManager keyMapManager) {
        if(is == null || keyMapManager == null) {
            return;
        }
        // Used only for the elapsed-time log at the end.
        long startTime = SystemClock.uptimeMillis();
        SparseArray<int[]> keyMapMap = new SparseArray<int[]>();
        List<ControllerDeviceInfo> devices = new ArrayList<ControllerDeviceInfo>();
        try {
            /** 得到pull解析器 */
            XmlPullParserFactory xmlFactroy = XmlPullParserFactory.newInstance();
            XmlPullParser parser = xmlFactroy.newPullParser();
            parser.setInput(is, "UTF-8");

            // 产生第一个事件
            int eventType = parser.getEventType();//当前事件类型
            // These two hold the keymap being filled between its start and end tags; -1 and null
            // mean no keymap is open.
            int keyMapId = -1;
            int[] keyMap = null;
            while (eventType != XmlPullParser.END_DOCUMENT) // 文档没结束，就一直循环
            {
                String tagName = parser.getName(); // 元素名称
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:// 文档开始事件，可以进行数据初始化处理
                    break;
                case XmlPullParser.START_TAG:// 标签开始事件
                    // Time and version are set on the manager as soon as the root tag is seen, so
                    // they stay set even if a later tag aborts the parse.
                    if ("controllerkeymap".equals(tagName)) {
                        String ts = parser.getAttributeValue(null, "timeStamp");
                        String version = parser.getAttributeValue(null, "version");
                        GlobalLog.d("LOAD CONTROLLER KEY MAP: TIME: " + ts +
                                "VER: " + version);
                        if(ts != null) {
                            keyMapManager.setTime(Long.parseLong(ts));
                        }
                        if(version != null) {
                            keyMapManager.setVersion(Integer.parseInt(version));
                        }
                    } else if ("keymap".equals(tagName)) {
                        // Each keymap gets 512 slots indexed by controller key code. A missing or
                        // non-numeric keymapid throws NumberFormatException, which ends the whole
                        // parse. A negative id drops the array, so that keymap's key entries are
                        // skipped.
                        keyMap = new int[512];
                        String keymapidstring = parser.getAttributeValue(null, "keymapid");
                        keyMapId = Integer.parseInt(keymapidstring);
                        if(keyMapId < 0) {
                            keyMap = null;
                        }
                    } else if ("key".equals(tagName)) {
                        if(keyMap != null) {
                            // A missing or non-numeric controllerkey, action or text value throws
                            // NumberFormatException and ends the whole parse, not just this entry.
                            String sourcekeystring = parser.getAttributeValue(null, "controllerkey");
                            int sourcekey = Integer.parseInt(sourcekeystring);
                            String actiontring = parser.getAttributeValue(null, "action");
                            int action = Integer.parseInt(actiontring);
                            // nextText returns the element's text and leaves the parser on the
                            // key's end tag, so the next() at the bottom of the loop moves past
                            // it.
                            String targetkeystring = parser.nextText();
                            int targetkey = Integer.parseInt(targetkeystring);
                            // Entries with a source key outside 0..511 or a negative target are
                            // ignored, and so are actions other than 0, 1 and 2. Action 2 stores
                            // the target unchanged, action 0 sets bits 0xFF00 on it, and action 1
                            // keeps only its low byte. Example: target 0x21 with action 0 stores
                            // 0xFF21, and target 0x1234 with action 1 stores 0x34.
                            if(sourcekey >= 0 && sourcekey < keyMap.length && targetkey >= 0) {
                                if(action == 2) {
                                    keyMap[sourcekey] = targetkey;
                                } else if(action == 0) {
                                    int value = 0xFF00;
                                    keyMap[sourcekey] = targetkey | value;
                                } else if(action == 1) {
                                    keyMap[sourcekey] = targetkey & 0x00FF;
                                }
                            }
                        }
                    } else if ("controllermap".equals(tagName)) {
                        ControllerDeviceInfo device = new ControllerDeviceInfo();
                        String name = parser.getAttributeValue(null, "name");
                        String source = parser.getAttributeValue(null, "source");
                        String driver = parser.getAttributeValue(null, "driver");
                        String type = parser.getAttributeValue(null, "type");
                        String macAddr = parser.getAttributeValue(null, "addr");
                        String keymapId = parser.getAttributeValue(null, "keymapid");
                        // keymapid is parsed outside the inner try, so a bad value here ends the
                        // whole parse through the outer catch. Bad source, driver or type values
                        // only skip this one device.
                        int keymapid = Integer.parseInt(keymapId);
                        try {
                            device.setDeviceName(name);
                            device.setSource(Integer.parseInt(source));
                            device.setDriverType(Integer.parseInt(driver));
                            device.setType(Integer.parseInt(type));
                            device.setKeyMapId(keymapid);
                            device.setDeviceAddr(macAddr);
                        } catch (Exception e) {
                            // skip this device and move on to the next event
                            break;
                        }
                        devices.add(device);
                        
                    }
                    break;
                case XmlPullParser.END_TAG:// 结束元素事件
                    if ("keymap".equals(tagName)) {
                        // Stores the finished array under its id; for a negative id the stored
                        // value is null, so devices naming that id get no key map.
                        keyMapMap.put(keyMapId, keyMap);
                        keyMapId = -1;
                        keyMap = null;
                    }
                    break;
                }

                eventType = parser.next();// 进入下一个元素并触发相应事件
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This runs even after a caught exception, so devices parsed before the failure are still
        // linked and stored. An id with no stored array gives null from the SparseArray.
        if(devices.size() > 0) {
            for(ControllerDeviceInfo deviceInfo : devices) {
                if(deviceInfo != null) {
                    // Only devices whose getKeyMap is null are filled in; a device that already
                    // holds a map keeps it.
                    int[] km = deviceInfo.getKeyMap();
                    if(km == null) {
                        deviceInfo.setKeyMap(keyMapMap.get(deviceInfo.getKeyMapId()));
                    }
                }
            }
        }
        // The list is always replaced, so a stream with no controllermap tags leaves the manager
        // with an empty list.
        keyMapManager.setDeviceList(devices);
        GlobalLog.d("LOAD CONTROLLER KEY MAP COMP COST TIME: " + (SystemClock.uptimeMillis()-startTime) + " ms device size: " + devices.size());
    }
    
    /**
     * Builds a TouchMapInfo from a touchmap tag and the key tags that follow it. Returns null for
     * a null stream, a parser setup error, or a result with no package name or no touch entries. A
     * NumberFormatException or IOException partway through stops reading but keeps what was built,
     * so a partial map is returned if it passes the final check.
     */
    public static TouchMapInfo parseXMLtoTouchMap(InputStream is) {
        if(is == null) {
            return null;
        }
        try {
            /** 得到pull解析器 */
            XmlPullParserFactory xmlFactroy = XmlPullParserFactory.newInstance();
            XmlPullParser parser = xmlFactroy.newPullParser();
            parser.setInput(is, "UTF-8");

            // 产生第一个事件
            int eventType = parser.getEventType();//当前事件类型
            // 关联到一个表项
            TouchMapInfo touchMapInfo = new TouchMapInfo();
            // This applies only to the initial object. Each touchmap start tag replaces it with a
            // fresh TouchMapInfo and drops any key entries collected before that tag, so with
            // several touchmap tags only the last one and its keys survive.
            touchMapInfo.resetSelect2Exit(0);
            TouchInfo touchInfo = null;
            try {
                while (eventType != XmlPullParser.END_DOCUMENT) // 文档没结束，就一直循环
                {
                    String tagName = parser.getName(); // 元素名称
                    switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:// 文档开始事件，可以进行数据初始化处理
                        break;
                    case XmlPullParser.START_TAG:// 标签开始事件
                        if ("touchmap".equals(tagName)) {
                            touchMapInfo = new TouchMapInfo();
                            touchMapInfo.setGamePackageName(parser.getAttributeValue(null, "game_packagename"));
                            touchMapInfo.setGameName(parser.getAttributeValue(null, "game_name"));
                            String timeStamp = parser.getAttributeValue(null, "time_stamp");
                            if(timeStamp != null) {
                                touchMapInfo.setTimeStamp(Long.parseLong(timeStamp));
                            }
                            String tmType = parser.getAttributeValue(null, "type");
                            if(!TextUtils.isEmpty(tmType)) {
                                touchMapInfo.setType(Integer.parseInt(tmType));
                            }
                            String show = parser.getAttributeValue(null, "cursor_show");
                            if(!TextUtils.isEmpty(show)) {
                                // Only the value 1 turns this on and any other number turns it
                                // off; an empty or absent attribute leaves the default.
                                // cursor_revkey below works the same way.
                                touchMapInfo.cursorFirstShow = Integer.parseInt(show) == 1;
                            }
                            String rev = parser.getAttributeValue(null, "cursor_revkey");
                            if(!TextUtils.isEmpty(rev)) {
                                touchMapInfo.revKeyInCursor = Integer.parseInt(rev) == 1;
                            }
                            String cursorStep = parser.getAttributeValue(null, "cursor_step");
                            if(!TextUtils.isEmpty(cursorStep)) {
                                // Values below 10 are raised to 10: "4" becomes 10, while "25"
                                // stays 25. cursor_sen below has the same floor.
                                touchMapInfo.cursorStep = Integer.parseInt(cursorStep);
                                if(touchMapInfo.cursorStep < 10) {
                                    touchMapInfo.cursorStep = 10;
                                }
                            }
                            String cursorSen = parser.getAttributeValue(null, "cursor_sen");
                            if(!TextUtils.isEmpty(cursorSen)) {
                                touchMapInfo.cursorSen = Integer.parseInt(cursorSen);
                                if(touchMapInfo.cursorSen < 10) {
                                    touchMapInfo.cursorSen = 10;
                                }
                            }
                            String flag = parser.getAttributeValue(null, "flag");
                            // A missing or empty flag is stored as 0 rather than left unset.
                            if(flag != null && flag.length() > 0) {
                                touchMapInfo.setFlag(Integer.parseInt(flag));
                            } else {
                                touchMapInfo.setFlag(0);
                            }
                        } else if ("key".equals(tagName)) {
                            touchInfo = new TouchInfo();
                            // controllerkey, type, focus and flag are parsed without an emptiness
                            // check, so an absent or non-numeric value throws
                            // NumberFormatException and ends the loop with the entries gathered so
                            // far. Only the attributes after flag are checked for empty text
                            // first.
                            String controllerkey = parser.getAttributeValue(null, "controllerkey");
                            touchInfo.setControllerKey(Integer.parseInt(controllerkey));
                            
                            String stype = parser.getAttributeValue(null, "type");
                            touchInfo.setType(Integer.parseInt(stype));
                            
                            String stouchX = parser.getAttributeValue(null, "touchX");
                            touchInfo.setTouchX(Float.parseFloat(stouchX));

                            String stouchY = parser.getAttributeValue(null, "touchY");
                            touchInfo.setTouchY(Float.parseFloat(stouchY));

                            String sradius = parser.getAttributeValue(null, "radius");
                            touchInfo.setRadius(Float.parseFloat(sradius));

                            String sfocus = parser.getAttributeValue(null, "focus");
                            touchInfo.setFocus(Integer.parseInt(sfocus));
                            
                            String field = parser.getAttributeValue(null, "field");
                            touchInfo.setField(field);
                            
                            String sflag = parser.getAttributeValue(null, "flag");
                            touchInfo.setFlag(Integer.parseInt(sflag));
                            //brisato keycode
                            String brisatoKeycode = parser.getAttributeValue(null, "brisato_keycode");
                            if(!TextUtils.isEmpty(brisatoKeycode)) {
                                touchInfo.setBrisatoKeycode(Integer.parseInt(brisatoKeycode));
                            }
                            //google keycode
                            String googleKeycode = parser.getAttributeValue(null, "google_keycode");
                            if(!TextUtils.isEmpty(googleKeycode)) {
                                touchInfo.setGoogleKeycode(Integer.parseInt(googleKeycode));
                            }
                            //attach_keycode
                            String attachKeycode = parser.getAttributeValue(null, "attach_keycode");
                            if(!TextUtils.isEmpty(attachKeycode)) {
                                touchInfo.setAttachKeycode(Integer.parseInt(attachKeycode));
                            }
                            //speed_point 
                            String speedPoint = parser.getAttributeValue(null, "speed_point");
                            if(speedPoint != null && !TextUtils.isEmpty(speedPoint)) {
                                touchInfo.setSpeedPoint(Float.parseFloat(speedPoint));
                            }
                            //stick_move_step 
                            String stickMoveStep = parser.getAttributeValue(null, "stick_move_step");
                            if(stickMoveStep != null && !TextUtils.isEmpty(stickMoveStep)) {
                                touchInfo.setStickMoveStep(Integer.parseInt(stickMoveStep));
                            }
                            //stick_move_sen 
                            String stickMoveSen = parser.getAttributeValue(null, "stick_move_sen");
                            if(stickMoveSen != null && !TextUtils.isEmpty(stickMoveSen)) {
                                touchInfo.setStickMoveSen(Integer.parseInt(stickMoveSen));
                            }
                            //stick_move_step_slow 
                            String stickMoveStepSlow = parser.getAttributeValue(null, "stick_move_step_slow");
                            if(stickMoveStepSlow != null && !TextUtils.isEmpty(stickMoveStepSlow)) {
                                touchInfo.setStickMoveStepSlow(Integer.parseInt(stickMoveStepSlow));
                            }
                            //stick_move_sen_slow 
                            String stickMoveSenSlow = parser.getAttributeValue(null, "stick_move_sen_slow");
                            if(stickMoveSenSlow != null && !TextUtils.isEmpty(stickMoveSenSlow)) {
                                touchInfo.setStickMoveSenSlow(Integer.parseInt(stickMoveSenSlow));
                            }
                            GlobalLog.v("GET TOUCH DATA: " + touchInfo);
                            // Entries are appended in document order to whichever TouchMapInfo the
                            // latest touchmap tag created.
                            touchMapInfo.addTouchInfo(touchInfo);
                        }
                        break;
                    case XmlPullParser.END_TAG:// 结束元素事件
                        break;
                    }

                    eventType = parser.next();// 进入下一个元素并触发相应事件
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A map with no package name or no key entries is reported as null, the same as a
            // failed parse.
            if(touchMapInfo.getGamePackageName() == null || touchMapInfo.getTouchInfos() == null || touchMapInfo.getTouchInfos().size() == 0) { //解析出来的数据无效
                return null;
            }
            return touchMapInfo;
            
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Stops at the first controllerkeymap tag that has a timeStamp and returns it without reading
     * the rest of the stream. Returns 0 for a null stream, when no such tag exists, or on any
     * parse, number or IO error.
     */
    public static long getControllerKeyMapTime(InputStream is) {
        if(is == null) {
            return 0;
        }
        try {
            /** 得到pull解析器 */
            XmlPullParserFactory xmlFactroy = XmlPullParserFactory.newInstance();
            XmlPullParser parser = xmlFactroy.newPullParser();
            parser.setInput(is, "UTF-8");

            // 产生第一个事件
            int eventType = parser.getEventType();//当前事件类型
            while (eventType != XmlPullParser.END_DOCUMENT) // 文档没结束，就一直循环
            {
                String tagName = parser.getName(); // 元素名称
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:// 文档开始事件，可以进行数据初始化处理
                    break;
                case XmlPullParser.START_TAG:// 标签开始事件
                    if ("controllerkeymap".equals(tagName)) {
                        String ts = parser.getAttributeValue(null, "timeStamp");
                        String versionSt = parser.getAttributeValue(null, "version");
                        GlobalLog.d("GET CONTROLLER KEY MAP: TIME: " + ts + " VER: " + versionSt);
                        // A root tag without timeStamp does not end the search; later tags are
                        // still scanned.
                        if(ts != null) {
                            return Long.parseLong(ts);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:// 结束元素事件
                    break;
                }

                eventType = parser.next();// 进入下一个元素并触发相应事件
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

}
