/*
 * Static helpers that read app, device and network facts through a Context: the app's icon, label,
 * version code and signing-certificate hash from the package manager, a dp-to-pixel conversion
 * from display density, the active network as a small code, and the default TLS socket factory
 * that HTTPS requests are given. They keep no state. The lookups that catch a failure return 0 or
 * an empty string instead of throwing.
 */
package base.common.app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.math.BigInteger;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * App, device and network facts read through the context.
 */
public class AppInfoUtils {

    /**
     * 证书配置：the platform's default factory, which trusts the system's certificates.
     */
    public static SSLSocketFactory getSSLSocketFactory() {
        return HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    public static Drawable getAppIcon(Context context) {
        return context.getApplicationInfo().loadIcon(context.getPackageManager());
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds half up for positive values: 3 dp at density 1.5
        // gives 4.5 + 0.5 = 5.0, so 5 px, where a plain cast of 4.5 would give 4.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 网络类型：-1 无网络，0 数据流量，1 wifi
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network and a network that is still connecting both count as none.
        if (info == null || !info.isConnected()) {
            return -1;
        }
        // Every connected type other than wifi, such as mobile or ethernet, is reported as 0.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0;
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A package name the package manager doesn't know yields 0 instead of an exception.
            return 0;
        }
    }

    /**
     * 签名证书的MD5（小写十六进制），没有签名时为空串
     */
    public static String getAppSign(Context context, String packageName) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            // Only the first signature is hashed, even when the package has more than one.
            byte[] hash = MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray());
            // BigInteger(1, …) reads the digest as a positive number, and %032x pads it back to 32
            // hex digits, so a digest starting with byte 0x0a keeps its leading "0a" instead of
            // shrinking to 31 characters.
            return String.format("%032x", new BigInteger(1, hash));
        } catch (Exception e) {
            return "";
        }
    }
}
