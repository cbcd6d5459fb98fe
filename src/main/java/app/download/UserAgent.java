/*
 * Builds a fixed User-Agent string once, when the class loads, from the device's Android release,
 * model and build ID, and logs it; DownloadThread sets it as the request header in each run.
 */
package app.download;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.net.URLEncoder;

/**
 * Generates the value for the {@code User-Agent} request header.
 */
public final class UserAgent {
    /**
     * The value for a {@code User-Agent} request header.
     */
    public static final String USER_AGENT;

    static {
        StringBuilder sb = new StringBuilder();

        final boolean hasBuild = !TextUtils.isEmpty(Build.VERSION.RELEASE);
        final boolean hasBuildId = !TextUtils.isEmpty(Build.ID);

        // The model is included only on release builds, whose codename is REL, and is URL-encoded
        // so spaces become plus signs.
        final boolean validModel = "REL".equals(Build.VERSION.CODENAME)
                && !TextUtils.isEmpty(Build.MODEL);

        sb.append("dloader");
        if (hasBuild) {
            sb.append("/");
            sb.append(Build.VERSION.RELEASE);
        }

        // Add the phone model and id to the end if available
        sb.append(" (");
        sb.append("Linux; U; Android");

        if (hasBuild) {
            sb.append(" ");
            sb.append(Build.VERSION.RELEASE);
        }
        if (validModel || hasBuildId) {
            sb.append(";");
            if (validModel) {
                try {
                    sb.append(" ");
                    sb.append(URLEncoder.encode(Build.MODEL,"UTF-8"));
                } catch (Exception e){
                    e.printStackTrace();
                }

            }
            if (hasBuildId) {
                sb.append(" Build/");
                sb.append(Build.ID);
            }
        }
        sb.append(")");

        USER_AGENT = sb.toString();
        Log.e("alice>>>>",  "DEFAULT_USER_AGENT>>>"+USER_AGENT);
    }


}
