// Stand-in for the Java bridge of the security checks' native library (not served by any registry reached here), and for the loading of that library.
package com.aheaditec.talsec_security.security;

import android.content.Context;
import android.util.Pair;

import java.security.cert.X509Certificate;

/**
 * No native code stands behind this stand-in: loadLibrary loads nothing, and every probe answers
 * as on a device where the native checks find nothing (false, or null for "no finding").
 */
public final class Natives {
    public static final Natives INSTANCE = new Natives();

    /** Stands where the library would be loaded; there is no library, so nothing is loaded. */
    public static void loadLibrary(String name) {
    }

    /** Signing-certificate finding for the given hashes: none. */
    public Pair<String, X509Certificate> a(Context context, String[] hashes) {
        return null;
    }

    /** Whether any of the given files is a known hooking tool: no. */
    public boolean b(String[] paths) {
        return false;
    }

    /** Sends a serialised report; nothing is sent and no answer comes back. */
    public byte[] c(String report, boolean flag, String appKey) {
        return null;
    }

    /** Installer finding for the given package names: none. */
    public String d(Context context, String[] names) {
        return null;
    }

    /** Signature finding for the given names: none. */
    public String e(Context context, String[] names) {
        return null;
    }

    /** Root found by native probes: no. */
    public boolean h() {
        return false;
    }

    /** Packages whose files are to be checked: none. */
    public String[] i() {
        return null;
    }

    /** Native threat found: no. */
    public boolean j() {
        return false;
    }

    /** Hook found by native probes: no. */
    public boolean k() {
        return false;
    }

    /** Emulator or debugger found by native probes: no. */
    public boolean l() {
        return false;
    }
}
