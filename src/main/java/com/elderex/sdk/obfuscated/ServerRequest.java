/*
 * Holds the parameters of one GET request and turns them into a query URL. It also has static
 * helpers that pack beacon fields into 18 bytes for a checksum, check the post-notification app op
 * and capitalize words. ApiClient.enqueue calls buildUrl and reads headers and listener. Callers
 * such as RulesFetchRequest set the fields directly before queuing.
 */
package com.elderex.sdk.obfuscated;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * Request to sent from the SDK
 */
public final class ServerRequest {

    private String url;

    public HashMap headers;

    Location location;

    double radius;

    String udid;

    ServerResponseListener listener;

    public String namespace;

    boolean isRulesRequest;

    public ServerRequest(String url, ServerResponseListener listener)
    {
        this.url = url;
        this.listener = listener;
        isRulesRequest = false;
    }

    /**
     * Build a URL from request parameters
     * @return String - URL
     */
    public final String buildUrl()
    {
        ApiClient.QueryBuilder qb = new ApiClient.QueryBuilder(url);
        qb.addParam("api_version", "3");

        if (this.namespace != null)
            qb.addParam("namespace", namespace);

        if (location != null)
        {
            qb.addParam("lat", Double.toString(location.getLatitude()));
            qb.addParam("lng", Double.toString(location.getLongitude()));
            if (radius != 0.0)
                qb.addParam("radius", Double.toString(radius));
        }

        if ((udid != null) && (!udid.isEmpty()))
            qb.addParam("udid", udid);

        return qb.toString();
    }

    /**
     * Byte layout: 0-5 come from bdaddr, 6-11 from proximityUuid, 12-14 hold gdays, major and
     * minor as two BCD digits each, 15-16 hold alarmType big-endian, and 17 is zero. The int
     * result is whatever ByteUtils.checksum returns for these bytes.
     */
    public static int encodeBeacon(int gdays, int major, int minor, int alarmType, String proximityUuid, String bdaddr)
    {
        byte[] result = new byte[18];

        int v = 0;
        int i;

        //bdaddr
        for (i = 0, v = 0; (i < bdaddr.getBytes(Charset.forName("US-ASCII")).length - 1) && (v < 6); i+=2, v++)
        {
            byte byteHigh = (byte) Character.digit(bdaddr.getBytes(Charset.forName("US-ASCII"))[i], 16);
            byte byteLow = (byte) Character.digit(bdaddr.getBytes(Charset.forName("US-ASCII"))[i+1], 16);
            byte byteFull = (byte) (byteHigh << 4 | byteLow);
            result[v] = byteFull;
        }

        while (v < 6) result[v++] = 0;

        int uuidBytes;

        //proximity uuid
        for (i = 0, uuidBytes = 0; (i < proximityUuid.getBytes(Charset.forName("US-ASCII")).length) && (uuidBytes < 6); i++, v++, uuidBytes++)
        {
            result[v] = proximityUuid.getBytes(Charset.forName("US-ASCII"))[i];
        }

        while (uuidBytes < 6)
        {
            result[v] = 0;
            v++;
            uuidBytes = uuidBytes + 1;
        }

        // Keeps only the last two decimal digits, so gdays 123 packs as 0x23 and major 1234 as
        // 0x34.
        result[v] = (byte) ((gdays / 10 % 10) << 4 | (gdays % 10));
        v++;

        result[v] = (byte) ((major / 10 % 10) << 4 | (major % 10));
        v++;

        result[v] = (byte) ((minor / 10 % 10) << 4 | (minor % 10));
        v++;

        // Bits of alarmType above the low 16 are dropped.
        result[v] = (byte) (alarmType >> 8);
        v++;

        result[v] = (byte) alarmType;
        v++;

        while (v < result.length) {
            result[v] = 0;
            v++;
        }

        return ByteUtils.checksum(result);
    }

    public static boolean canPostNotifications(Context context)
    {
        try
        {
            AppOpsManager aom = (AppOpsManager)(context.getSystemService(Context.APP_OPS_SERVICE));
            ApplicationInfo ai = context.getApplicationInfo();
            String pkgName = context.getApplicationContext().getPackageName();
            int uid = ai.uid;
            // checkOpNoThrow and OP_POST_NOTIFICATION are looked up by reflection. Any listed
            // failure is printed and the method returns false, and so does any mode other than
            // MODE_ALLOWED.
            Class appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOp = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
            // The field is static, so the argument to get is ignored.
            int value = (Integer)opPostNotificationValue.get(Integer.class);
            return ((Integer)checkOp.invoke(aom, value, uid, pkgName) == AppOpsManager.MODE_ALLOWED);
        }
        catch (ClassNotFoundException e) {e.printStackTrace();}
        catch (NoSuchMethodException e) { e.printStackTrace();}
        catch (NoSuchFieldException e)  {e.printStackTrace();}
        catch (InvocationTargetException e)  { e.printStackTrace();}
        catch (IllegalAccessException e) {e.printStackTrace();}
        catch (NoClassDefFoundError e) {e.printStackTrace();}

        return false;
    }

    /**
     * Uppercases the first letter at the start and after whitespace, and leaves all other
     * characters as they are. A non-letter that is not a space keeps the flag set, so 1st a
     * becomes 1St A. Null or empty input is returned unchanged.
     */
    public static String capitalizeWords(String str)
    {
        String capitalized = "", result = str;

        if (!TextUtils.isEmpty(str))
        {
            char[] charArray = str.toCharArray();
            boolean foundSpace = true;
            for (char c : charArray)
            {
                if (Character.isLetter(c) && foundSpace)
                {
                    capitalized += Character.toUpperCase(c);
                    foundSpace = false;
                }
                else
                {
                    if (Character.isWhitespace(c)) foundSpace = true;
                    capitalized += c;
                }
                result = capitalized;
            }
        }
        return result;
    }
}
