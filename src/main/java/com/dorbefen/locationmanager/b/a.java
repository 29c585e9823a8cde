/*
 * Decides whether a key supplied through the app manifest metadata is valid for this package, and
 * loads extra classes by name on request. The check in a(Context) reads the expected digest from
 * metadata and recomputes a digest from the key and package name. It retries once with the last
 * package segment removed when that segment is in a fixed list. A build with a flag bit set in its
 * application flags passes as well. A true result is cached on the lazily created singleton.
 */
package com.dorbefen.locationmanager.b;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class a {
    public static final int c = 1;

    /**
     * Singleton instance; a() reads it without a lock and b() creates it under the class lock.
     */
    private static a h;
    private static final String e = Application.utCfdoBej("");
    private static final String f = Application.utCfdoBej("");
    private static final String g = Application.utCfdoBej("");

    /**
     * Maps event ids to the class names that b(Context, String) loads; only id c has an entry.
     */
    private static final Map<Integer, String> d = new HashMap<>();
    /**
     * Last package segments that c(Context, String) may strip before retrying the digest check.
     */
    private static final List<String> i = Arrays.asList(
        Application.utCfdoBej(""),
        Application.utCfdoBej(""),
        Application.utCfdoBej(""),
        Application.utCfdoBej(""),
        Application.utCfdoBej(""),
        Application.utCfdoBej(""),
        Application.utCfdoBej("")
    );

    static {
        d.put(c, Application.utCfdoBej(""));
    }

    private Boolean a = false;
    /**
     * Null means the flag lookup in b(Context) has not run yet. After the first run it holds the
     * result, even when the lookup failed.
     */
    private Boolean b = null;

    public static a a() {
        if (h == null) {
            h = b();
        }
        return h;
    }

    /**
     * Returns null when the package is not found, there is no metadata bundle, or the key is
     * absent.
     */
    private String a(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String value;
            if (ai.metaData == null || ((value = ai.metaData.getString(key)) == null)) {
                return null;
            } else {
                return (value == null) ? null : value;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Joins the items with glue placed only between them, so ["x","y"] gives "x" + glue + "y" and
     * an empty list gives an empty string.
     */
    private static String a(List<String> list, String glue) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for(String item: list) {
            if (first) {
                first = false;
            } else {
                sb.append(glue);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    private void a(String key, String packageName) {
        TSLog.logger.error(TSLog.error(key + Application.utCfdoBej("") + packageName));
    }

    // Compares the digest of the key and package name with the expected hex hash.
    private boolean a(String packageName, String key, String expectedHash) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(Application.utCfdoBej(""));
        } catch (Exception e) {
            a(Application.utCfdoBej("") + key, packageName);
            return false;
        }
        try {
            // Encoding or digest failures are caught below, so they give false rather than an
            // exception.
            byte[] bytes = digest.digest((key + Application.utCfdoBej("") + packageName + Application.utCfdoBej("") + Application.utCfdoBej("")).getBytes(Application.utCfdoBej("")));
            // BigInteger(1, bytes) reads the digest as a positive magnitude, so a high first bit
            // cannot make it negative. The width term is twice the byte count, for example 40 for
            // a 20-byte digest.
            String hash = String.format(Application.utCfdoBej("") + bytes.length * 2 + Application.utCfdoBej(""), new BigInteger(1, bytes));
            // The comparison ignores case, so upper- and lower-case metadata values both match.
            if (hash.equalsIgnoreCase(expectedHash)) {
                return true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.utCfdoBej("")));
        }
        return false;
    }

    /**
     * Checks again inside the synchronized method, so two threads that both saw null in a() create
     * only one instance.
     */
    private static synchronized a b() {
        if (h == null) {
            h = new a();
        }
        return h;
    }

    /**
     * Loads the class, calls its Context-taking factory method, then calls a no-argument method on
     * the object it returns. Every failure, including a null class name, is only logged.
     */
    private void b(Context context, String className) {
        try {
            Class<?> pluginClass = Class.forName(className);

            Class[] contextArg = new Class[1];
            contextArg[0] = Context.class;

            Method getInstanceMethod = pluginClass.getMethod(Application.utCfdoBej(""), contextArg);

            Method install = pluginClass.getMethod(Application.utCfdoBej(""));
            Object pluginInstance = getInstanceMethod.invoke(pluginClass, context);
            install.invoke(pluginInstance);
    
        } catch (ClassNotFoundException exception) {
            String msg = exception.toString();
            Log.e(Application.utCfdoBej(""), msg);
        } catch (NoSuchMethodException exception) {
            String msg = exception.toString();
            Log.e(Application.utCfdoBej(""), msg);
        } catch (IllegalAccessException exception) {
            String msg = exception.toString();
            Log.e(Application.utCfdoBej(""), msg);
        } catch (InvocationTargetException exception) {
            String msg = exception.toString();
            Log.e(Application.utCfdoBej(""), msg);
        } catch (Exception exception) {
            String msg = exception.toString();
            Log.e(Application.utCfdoBej(""), msg);
        }
    }

    // Reads the application flags and checks the flag looked up by reflection; the result is cached.
    private boolean b(Context context) {
        if (this.b != null) return this.b;

        String packageName = context.getPackageName();
        boolean debuggable = false;
        try
        {
          ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);

          try {
              Field flagField = ApplicationInfo.class.getDeclaredField(Application.utCfdoBej(""));
              // The build counts as flagged when the bit held in the looked-up field is set in
              // appInfo.flags. If the lookup fails, the value stays false and is still cached.
              debuggable = (0 != (appInfo.flags & flagField.getInt(flagField)));
          } catch (NoSuchFieldException e) {
              TSLog.logger.error(TSLog.error(e.getMessage()));
          } catch (IllegalAccessException e) {
              TSLog.logger.error(TSLog.error(e.getMessage()));
          }
        } catch (PackageManager.NameNotFoundException e) {
          debuggable = false;
        }

        this.b = debuggable;
        return debuggable;
    }

    private boolean c(Context context, String key) {
        String packageName = context.getPackageName();

        // The metadata value stored under the key itself is the expected digest.
        String expectedHash = a(context, key);
        if (expectedHash == null) {
            a(Application.utCfdoBej("") + key, Application.utCfdoBej("") + key + Application.utCfdoBej(""));
            return false;
        }

        try {
            boolean vp = a(packageName, key, expectedHash);
            if (vp) return true;

            // Retry without the last package segment when it is a known suffix.
            String[] parts = packageName.split(Application.utCfdoBej(""));
            // Example: if the split gives ["p","q","r"] and "r" is in i, the check is retried with
            // ["p","q"] joined back together.
            String lastChunk = parts[parts.length - 1];

            if (i.contains(lastChunk)) {
               packageName = a(Arrays.asList(Arrays.copyOf(parts, parts.length - 1)), Application.utCfdoBej(""));
               vp = a(packageName, key, expectedHash);
               if (vp) {
                   return true;
               }
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.utCfdoBej("")));
        }

        // Logs the package name that was tried last, which may be the shortened one.
        a(Application.utCfdoBej("") + key, packageName);
        return false;
    }

    public void a(Context context, int eventId) {
        // Other event ids do nothing. For id c, the plugin is first recorded in TSConfig and then
        // the check runs.
        if (eventId == c) {
            TSConfig.getInstance(context).setPluginForEvent(c, Application.utCfdoBej(""));
            a(context);
        }
    }

    public void a(Context context, JSONObject eventsMap) {
      Iterator<String> iterator = eventsMap.keys();
      while (iterator.hasNext()) {
          String key = iterator.next();
          try {
              // A value that is not an int is logged and skipped. An unknown id gives a null class
              // name, which b handles by logging.
              Integer eventId = eventsMap.getInt(key);
              this.b(context, d.get(eventId));
          } catch (JSONException e) {
              TSLog.logger.debug(e.getMessage(), e);
              e.printStackTrace();
          }
      }
    }

    public boolean a(Context context) {
        if (this.a) return this.a;

        // Only a stored event equal to c yields a key. Any other positive value leaves key null
        // and skips the digest check, leaving only the flag fallback.
        int pluginEvent = TSConfig.getInstance(context).getPluginForEvent(Application.utCfdoBej(""));
        if (pluginEvent > 0) {
            String key = null;
            switch (pluginEvent) {
                case c: key = Application.utCfdoBej(""); break;
            }
            if (key != null) {
                this.a = c(context, key);
            }
        }
        // Debuggable builds always pass.
        if (!this.a && b(context)) this.a = true;

        return this.a;
    }
}
