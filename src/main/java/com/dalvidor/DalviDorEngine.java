/*
 * Exposes the native sdtapi calls through one lazily created shared instance. The static block
 * loads the library when the class initializes and only logs a failure, so the natives would then
 * throw UnsatisfiedLinkError when called.
 */
package com.dalvidor;

import android.util.Log;

public class DalviDorEngine {
  private static String TAG = "com.dalvidor.DalviDorEngine";
  /**
   * volatile lets the double-checked locking in getInstance publish a fully built instance to
   * other threads.
   */
  private static volatile DalviDorEngine instance = null;

  public static DalviDorEngine getInstance() {
		if(instance==null) {			
			synchronized (DalviDorEngine.class) {
				if(instance==null) {
					instance = new DalviDorEngine();
				}
			}
		}
		return instance;
	}
  
  private DalviDorEngine() {
  }

  static {
	  try {
			  System.loadLibrary("sdtapi");
			  Log.d(TAG, "loadLibrary libsdtapi succeed!");
	  }
	  catch (Throwable e) {
		  Log.e(TAG, e.toString());
	  }
  }
  
  public native int SDT_OpenPort(int port);
  
  public native int SDT_ClosePort(int iPortID);

  public native int SDT_StartFindIDCard(int iPortID, byte[] pucIIN, int iIfOpen);

  public native int SDT_SelectIDCard(int iPortID, byte[] pucSN, int iIfOpen);

  public native int SDT_ReadBaseFPMsg(int iPortID, byte[] CHMsg, int[] iCHMsgLen, 
      byte[] PHMsg, int[] iPHMsgLen, byte[] pucManaInfo, int[] puiMChMsgLen, int iIfOpen);
}
