/*
 * Opens a private SharedPreferences file whose name is chosen once and remembered through an empty
 * marker file on disk. The constructor calls resolveName, which first looks for an existing marker
 * built from any caller prefix and any entry in names. If none exists, it picks a random
 * prefix+name pair and either renames a marker left under the caller's preferred name or creates a
 * new one. Markers live in a folder under the parent of the app's files directory, named prefix +
 * name + suffix. Once opened, the store offers string save, get, contains and remove on that one
 * preferences file.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class PrefStore {
  /**
   * Bound once in the constructor; every key accessor reads or edits this instance.
   */
  public final SharedPreferences prefs;
  /**
   * Appended to every marker file name, so the marker for name n is the file n + suffix.
   */
  public static final String suffix = StringDecoder.decode("4FF72235");
  /**
   * Wrapped in separator characters so it can sit directly between the parent path and a marker
   * file name.
   */
  public static final String folderPath = File.separatorChar + StringDecoder.xorDecode(StringDecoder.hex2bytes("12E72E2BBDA36034A2B8C792")) + File.separatorChar;
  /**
   * Thirty name bodies; each combines with each caller prefix, so 2 prefixes give a pool of 60
   * candidate names.
   */
  public static final String[] names = {
      StringDecoder.xorDecode(StringDecoder.hex2bytes("55D5061B81BE762B888BC7D0A00D7CA936BC1667280F173F29C2A71EA4CF29AA10")),
      StringDecoder.xorDecode(StringDecoder.hex2bytes("04F7003FE1BE723DB8B7F9838C3E48904A9A185B4D6833270C")),
      StringDecoder.xorDecode(StringDecoder.hex2bytes("22B83E1A94A0793DB99ECDD1970455D140A0037E22")),
      StringDecoder.xorDecode(StringDecoder.hex2bytes("36BA2E1F95856D2B85EDECA28E3E54DB10B22E67397E0B263E918238BCFF63BA2DCA3C20B4814903")),
      StringDecoder.xorDecode(StringDecoder.hex2bytes("2EE32961B7A0720DE39CD9AD8C224DDE2CC3736D3C7D251812C2AA1CBBEF3ECE06FA1961B7AA7B28")),
      StringDecoder.xorDecode(StringDecoder.hex2bytes("04E3256DADF27B3491A9C2D0A02353A3198575634370173008CEA704AECE16B839FE24329CF25021")),
      StringDecoder.xorDecode(StringDecoder.hex2bytes("25C97B1AA9B4083EB4A791939E145BB934A331764F5D1D3A30ACB11A95E01C9528D60B")),
      StringDecoder.xorDecode(StringDecoder.hex2bytes("2BFF2B37B9AA46178A9B90D4C0025CAA34A5047D230A18252A91A306E6D61F9036F57C2B97A60776")),
      StringDecoder.xorDecode(StringDecoder.hex2bytes("29BE0936A8BD7806BD98EAA6BC4474801481105938762B6C22A3860EBBF41A8434CE3F15B2")),
      StringDecoder.xorDecode(StringDecoder.hex2bytes("34DA0560EFFF562B96B49588A1197FB91AA0105D167A3C20319CDC7AA99F10AC59ED18")),
      StringDecoder.xorDecode(StringDecoder.hex2bytes("26BC2C23EBA57A2295B6E6D1BE2D7A8E3EA0073A3979210D16B6A27CB5D72D9C33C9")),
      StringDecoder.xorDecode(StringDecoder.hex2bytes("57FE35609FB57770E1B1E9828A2359A221AD25551372033D26BCD93A99E569B129E9")),
      StringDecoder.xorDecode(StringDecoder.hex2bytes("04DA1C0FA2AC6B1D98EECFB1903C54BE2C9117653349360733B3D909EECA69A758DF2D378881")),
      StringDecoder.xorDecode(StringDecoder.hex2bytes("03E41F2AAD925B3395ADC2D3C100098F34A70037094C14107388A10A99E20FA433B909218EA3083E")),
      StringDecoder.xorDecode(StringDecoder.hex2bytes("0FE30D6EED9E0C7CE59EC7AEBC3C0A9F1BA0085F22541E1373B6AC78BCE239B22DE020")),
      StringDecoder.xorDecode(StringDecoder.hex2bytes("2FCB2B6B9EB6492EE2EBE2AFBF207BD048A3714B496838300CA89D7BB3E338941BC02C0FBB905B2B85BAE88595115DBF01")),
      StringDecoder.xorDecode(StringDecoder.hex2bytes("2FE3270B888A543280A8CAA98B0D4D85419600754B783D190983BD1CE9941CB459B6061DB486")),
      StringDecoder.xorDecode(StringDecoder.hex2bytes("0CC87B3E9AAA520CE5E8DB9B991C5BBF419B004D3802133215C8A63F8FF2219952BB0C32BE914C16")),
      StringDecoder.xorDecode(StringDecoder.hex2bytes("36BE2909BA8D4F20E4AFD480AF2D7D8E2BBA0B390372026034A2800292D51F9230FC2400")),
      StringDecoder.xorDecode(StringDecoder.hex2bytes("16D82E1D97866B73E68FC2B9B14550813AB91858220B1C167590DB2E9AC82BCC39E00E359F8D4E36")),
      StringDecoder.xorDecode(StringDecoder.hex2bytes("52E50901B5A06F76B8B4D5B9AB1F6C9131A6215D096E21147399A0738CF518A80ABD79")),
      StringDecoder.xorDecode(StringDecoder.hex2bytes("24EB1D21BE8E56158AB1E68680327E900CA12D7C0C0F11223089D204BCD1198836E5270093B17530")),
      StringDecoder.xorDecode(StringDecoder.hex2bytes("3BDA7E10E08B0E00A78ACC98AC054EA1019D0B361A6A30110D8E8305A9ED3CC614E723688EA3482B")),
      StringDecoder.xorDecode(StringDecoder.hex2bytes("05CB3F00BE8F763EE08BC7AF9E1879A2368C0357184B371035B6AD04BACA1E9833E27A0EE8806923")),
      StringDecoder.xorDecode(StringDecoder.hex2bytes("14E60B36E090543DA296D0B5C1330DDD3C8C273728586B2131BBB221A8DE13C915E13D69")),
      StringDecoder.xorDecode(StringDecoder.hex2bytes("36C31D28BCB44F3DB6BF95A9B2320B863A8507772A496019749E80")),
      StringDecoder.xorDecode(StringDecoder.hex2bytes("00B8376BB2F2562299A7C3909A380C853D850A360C43300132ADAD2D93963C8707DE00")),
      StringDecoder.xorDecode(StringDecoder.hex2bytes("27E1092B9FA86F25E29697AF94256890229D25444F77270F109EA721A8C42F8B58E52820B0A80921")),
      StringDecoder.xorDecode(StringDecoder.hex2bytes("09F93760B7AE0A0EA9B0C8AAA84D73AE2BBD277D32492B6D1C97927EBCFF2EC911EA2415B39F7C1C")),
      StringDecoder.xorDecode(StringDecoder.hex2bytes("2CC7381ABAA40871B18FE985AB127DD801B72B4B"))
  };

  /**
   * resolveName runs before prefs is assigned, which works because the helper methods it calls use
   * only static fields and their arguments.
   */
  public PrefStore(Context context, String filename, String[] prefixes) {
    prefs = context.getSharedPreferences(resolveName(context, filename, prefixes), Context.MODE_PRIVATE);
  }

  /**
   * Scans names in the outer loop and prefixes in the inner loop, so if several markers exist, the
   * earliest entry in names wins regardless of prefix order.
   */
  public final String findExisting(Context context, String[] prefixes) {
    for (String name : names) {
      for (String prefix : prefixes) {
        if (new File(context.getFilesDir().getParent() + folderPath + prefix + name + suffix).exists())
          return prefix + name;
      }
    }
    return StringDecoder.decode("");
  }

  /**
   * createNewFile returns false when the file already exists; that is turned into an IOException,
   * so resolveName drops the random pick and falls back to the preferred name.
   */
  public final void createMarker(Context context, String name) throws IOException {
    if (!new File(context.getFilesDir().getParent() + folderPath + name + suffix).createNewFile())
      throw new IOException(StringDecoder.xorDecode(StringDecoder.hex2bytes("32E72E2BBDA31F14A2B8C7848A10568B1D8662621A5C3B36649C8227BB8633970FFB6F3AB7B25320BEFAD5C19A10188B0A90237B1E5F72373DDA8D22B2C3288712FB2A34")));
  }

  /**
   * File.renameTo reports failure only by returning false, which is converted into an IOException
   * here so the caller's catch handles it.
   */
  public final void renameMarker(Context context, String old, String newName) throws IOException {
    if (!new File(context.getFilesDir().getParent() + folderPath + old + suffix).renameTo(new File(context.getFilesDir().getParent() + folderPath + newName + StringDecoder.xorDecode(StringDecoder.hex2bytes("4FF72235")))))
      throw new IOException(StringDecoder.xorDecode(StringDecoder.hex2bytes("2EED292CABA45E30B9B2CFC1951C5F9A19812B60151B313A31968F25F9D27B8C04E12E34BDE75036B9BAC88F991918BC1999316A181B213D25888E2FFED6299B07EA3D3CB6A45A37")));
  }

  /**
   * Appends pairs in names-major order; an empty prefixes array adds nothing.
   */
  public final void collectCandidates(String[] prefixes, List<String> candidates) {
    for (String n : names) {
      for (String p : prefixes) {
        candidates.add(p + n);
      }
    }
  }

  public final boolean markerExists(Context context, String filename) {
    return new File(context.getFilesDir().getParent() + folderPath + filename + suffix).exists();
  }

  // Reuses a previously chosen name if its marker file exists; otherwise picks a random
  // prefix/name combination and records it with a marker file. Falls back to the given name on failure.
  public final String resolveName(Context context, String preferredName, String[] prefixes) {
    try {
      // An existing marker takes priority, so later launches reopen the same preferences file
      // instead of picking again.
      String existing = findExisting(context, prefixes);
      if (!existing.isEmpty()) return existing;
      LinkedList<String> candidates = new LinkedList<>();
      collectCandidates(prefixes, candidates);
      // The result of mkdir is ignored; if the folder is missing, the following create or rename
      // fails and the catch returns preferredName.
      new File(context.getFilesDir().getParent() + folderPath).mkdir();
      // With no candidates, nextInt(0) throws IllegalArgumentException, which also ends in the
      // fallback; with 30 names and 2 prefixes, the index falls in 0 to 59.
      String target = candidates.get(new Random().nextInt(candidates.size()));
      // Renaming rather than creating leaves a single marker, so findExisting locates target on
      // the next launch.
      if (markerExists(context, preferredName)) renameMarker(context, preferredName, target);
      else createMarker(context, target);
      return target;
    } catch (Exception ignored) {
    }
    // Reached only when something in the try threw, including a failed create or rename after the
    // random pick.
    return preferredName;
  }

  /**
   * apply commits asynchronously, so getString sees the value at once, but it may not be on disk
   * yet.
   */
  public void saveString(String key, String value) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(key, value);
    editor.apply();
  }

  public String getString(String key) {
    // Returns null when the key is absent; a non-string value stored under the key makes
    // SharedPreferences throw ClassCastException.
    return prefs.getString(key, null);
  }

  public boolean hasKey(String key) {
    return prefs.contains(key);
  }

  public void removeKey(String key) {
    SharedPreferences.Editor editor = prefs.edit();
    // Applied asynchronously, like saveString.
    editor.remove(key);
    editor.apply();
  }
}
