/*
 * Static byte-array helpers: one formats bytes as a comma-separated list of hex literals, the
 * other overwrites an array with zeros in place.
 */
package com.jalvovel.quickcheckcicada.handset.utils;

public class ByteUtils {
    public static String toHexString(byte[] b )
    {
        StringBuffer buffer = new StringBuffer();
        for(int i = 0; i < b.length; ++i )
        {
            // Masking with 0xFF drops sign extension, so byte -1 gives "ff" rather than
            // "ffffffff"; single digits get a leading zero, e.g. 10 gives "0x0a,".
            String s = Integer.toHexString( b[i] & 0xFF );
            if( s.length() == 1 )
            {
                buffer.append( "0x0" + s + ",");
            }
            else
            {
                buffer.append( "0x"+ s  + ",");
            }
        }
        return buffer.toString();
    }


    public static void clearBytes(byte[] mByte){
        if(null==mByte||mByte.length==0){
            return;
        }
        for (int i = 0; i < mByte.length; i++) {
            mByte[i]=0;
        }
    }
}
