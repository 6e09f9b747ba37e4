package co.torveza.nineloop.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the version name the store page lists for an app. The page URL is the setting
 * nineloop.marketUrl.
 */
public class MarketVersionChecker {
    public static final String MARKET_URL = System.getProperty("nineloop.marketUrl", "https://play.google.com/store/apps/details");
    private static final Pattern VERSION = Pattern.compile("itemprop=\"softwareVersion\">\\s*([^<\\s]+)\\s*<");

    /**
     * Answers "" when the page can't be read or lists no version, which never compares newer than
     * the installed version.
     */
    public static String getMarketVersion(String packageName) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(MARKET_URL + "?id=" + packageName).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                page.write(buffer, 0, n);
            }
            in.close();
            Matcher matcher = VERSION.matcher(page.toString("UTF-8"));
            if (matcher.find()) {
                return matcher.group(1);
            }
        } catch (Exception e) {
            Log.w("MarketVersionChecker", "store page not read: " + e);
        }
        return "";
    }
}
