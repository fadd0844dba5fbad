/*
 * Holds a fixed list of device rules and reports which of them fit the current device. Each rule
 * sets a few expected values for build properties, supported ABIs or entries of a parsed key/value
 * file. getMatchingRules asks every rule in turn. A rule's matches call runs the test for each
 * non-null criterion and compares the tally with a count fixed when the rule was built. The masked
 * constructor nulls the arguments whose bits are set before the nine-argument constructor counts
 * what remains, and toJson writes the set criteria back out as a JSON object.
 */
package app.core;

import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * A fixed set of device rules, each matched against {@link Build} properties
 * and a parsed key/value file.
 */
public final class DeviceRuleSet {
  public final List<DeviceRule> rules;

  public DeviceRuleSet() {
    // Worked masks from the list. 239 sets every bit but 16 and 256, so the first rule keeps only
    // cpuInfoMatch and model and gets ruleCount 1. 190 keeps product, release and model. 175 keeps
    // cpuInfoMatch and release, 215 keeps abi and device, and 159 keeps device and release. 125
    // keeps hardware and platform, and 123 keeps board and platform. Model is never counted, so
    // each rule after the first needs two matching criteria.
    rules = CollectionsKt.listOf(new DeviceRule[]{
        new DeviceRule(null, null, null, null, StringDecoder.decode("04E23A35B9B35036"), null, null, null, StringDecoder.decode("2FE0377988AB5E3DB5AF"), 239, null),
        new DeviceRule(StringDecoder.decode("06E0203EB4A21F14B9A5C48DD847"), null, null, null, null, null, StringDecoder.decode("56A17E77EA"), null, StringDecoder.decode("2FE0377988AB5E3DB5AF"), 190, null),
        new DeviceRule(null, null, null, null, StringDecoder.decode("12FB2E2BEAAB4B21"), null, StringDecoder.decode("56A17E77EA"), null, StringDecoder.decode("2FE0377988AB5E3DB5AF"), 175, null),
        new DeviceRule(null, null, null, StringDecoder.decode("19B779"), null, StringDecoder.decode("32C2621EE1F10A0A"), null, null, StringDecoder.decode("2FE0377988AB5E3DB5AF"), 215, null),
        new DeviceRule(StringDecoder.decode("2DC802748EF40F749B"), null, null, null, null, null, StringDecoder.decode("56A17E77EA"), null, StringDecoder.decode("2FE0377988AB5E3DB5AF"), 190, null),
        new DeviceRule(StringDecoder.decode("36D81010E8F70E00"), null, null, null, null, null, StringDecoder.decode("56A17E77EA"), null, StringDecoder.decode("2FE0377988AB5E3DB5AF"), 190, null),
        new DeviceRule(null, null, null, null, null, StringDecoder.decode("32C2621EE1FF0E74"), StringDecoder.decode("56A17E77EA"), null, StringDecoder.decode("2FE0377988AB5E3DB5AF"), 159, null),
        new DeviceRule(null, null, null, null, null, StringDecoder.decode("32C2621EE1F00C0A"), StringDecoder.decode("56A17E77EA"), null, StringDecoder.decode("2FE0377988AB5E3DB5AF"), 159, null),
        new DeviceRule(null, null, null, StringDecoder.decode("19B779"), null, StringDecoder.decode("32C2621EE1F20A0A"), null, null, StringDecoder.decode("2FE0377988AB5E3DB5AF"), 215, null),
        new DeviceRule(null, null, null, StringDecoder.decode("19B779"), null, StringDecoder.decode("32C2621EE1F0090A"), null, null, StringDecoder.decode("2FE0377988AB5E3DB5AF"), 215, null),
        new DeviceRule(null, null, null, StringDecoder.decode("19B779"), null, StringDecoder.decode("32C2621EE1F0080A"), null, null, StringDecoder.decode("2FE0377988AB5E3DB5AF"), 215, null),
        new DeviceRule(null, null, null, StringDecoder.decode("19B779"), null, StringDecoder.decode("32C2621EE1FF070A"), null, null, StringDecoder.decode("2FE0377988AB5E3DB5AF"), 215, null),
        new DeviceRule(null, null, null, StringDecoder.decode("19B779"), null, StringDecoder.decode("32C26218E0F70A0A"), null, null, StringDecoder.decode("23E33A3C8BB35E27BBAE"), 215, null),
        new DeviceRule(null, null, null, StringDecoder.decode("19B779"), null, StringDecoder.decode("32C06269E98D"), null, null, StringDecoder.decode("23E33A3C8BB35E27BBAE"), 215, null),
        new DeviceRule(null, null, null, StringDecoder.decode("19B779"), null, StringDecoder.decode("32C2621EE1F20A02"), null, null, StringDecoder.decode("23E33A3C8BB35E27BBAE"), 215, null),
        new DeviceRule(null, null, null, StringDecoder.decode("19B779"), null, StringDecoder.decode("32C2621EE1FE0706"), null, null, StringDecoder.decode("23E33A3C8BB35E27BBAE"), 215, null),
        new DeviceRule(null, null, null, StringDecoder.decode("19B779"), null, StringDecoder.decode("32CC0869EA"), null, null, StringDecoder.decode("23E33A3C8BB35E27BBAE"), 215, null),
        new DeviceRule(null, null, null, StringDecoder.decode("19B779"), null, StringDecoder.decode("32C2621EE1F00806"), null, null, StringDecoder.decode("23E33A3C8BB35E27BBAE"), 215, null),
        new DeviceRule(null, null, null, StringDecoder.decode("19B779"), null, StringDecoder.decode("32C2621EE1F00C02"), null, null, StringDecoder.decode("23E33A3C8BB35E27BBAE"), 215, null),
        new DeviceRule(null, null, null, StringDecoder.decode("19B779"), null, StringDecoder.decode("2ACD7D69E8F6"), null, null, StringDecoder.decode("23E33A3C8BB35E27BBAE"), 215, null),
        new DeviceRule(null, null, null, StringDecoder.decode("19B779"), null, StringDecoder.decode("2EC10A0994926C6491E891D1C8"), null, null, StringDecoder.decode("23E33A3C8BB35E27BBAE"), 215, null),
        new DeviceRule(null, null, null, StringDecoder.decode("19B779"), null, StringDecoder.decode("2EC10A0994926C6491EE91D0C8"), null, null, StringDecoder.decode("23E33A3C8BB35E27BBAE"), 215, null),
        new DeviceRule(null, null, null, StringDecoder.decode("19B779"), null, StringDecoder.decode("2DC86211E1F40F"), null, null, StringDecoder.decode("23E33A3C8BB35E27BBAE"), 215, null),
        new DeviceRule(null, null, null, StringDecoder.decode("19B779"), null, StringDecoder.decode("31C6171C94E70D648891"), null, null, StringDecoder.decode("23E33A3C8BB35E27BBAE"), 215, null),
        new DeviceRule(null, null, null, StringDecoder.decode("19B779"), null, StringDecoder.decode("20DC1A0A879D0F758199"), null, null, StringDecoder.decode("23E33A3C8BB35E27BBAE"), 215, null),
        new DeviceRule(null, StringDecoder.decode("10EC2034"), null, null, null, null, null, StringDecoder.decode("26EA212CB1A95A0DBEA9C48D"), StringDecoder.decode("14E12B3CBEAE5121B4"), 125, null),
        new DeviceRule(null, StringDecoder.decode("10EC2034"), null, null, null, null, null, StringDecoder.decode("20FA3B31BDA94B2DB39CECA5"), StringDecoder.decode("14E12B3CBEAE5121B4"), 125, null),
        new DeviceRule(null, StringDecoder.decode("04F73637B7B4"), null, null, null, null, null, StringDecoder.decode("26EA212CB1A95A0DBEA9C48D"), StringDecoder.decode("14E12B3CBEAE5121B4"), 125, null),
        new DeviceRule(null, StringDecoder.decode("04F73637B7B4"), null, null, null, null, null, StringDecoder.decode("20FA3B31BDA94B2DB39CECA5"), StringDecoder.decode("14E12B3CBEAE5121B4"), 125, null),
        new DeviceRule(null, null, StringDecoder.decode("04F73637B7B4"), null, null, null, null, StringDecoder.decode("26EA212CB1A95A0DBEA9C48D"), StringDecoder.decode("14E12B3CBEAE5121B4"), 123, null),
        new DeviceRule(null, null, StringDecoder.decode("04F73637B7B4"), null, null, null, null, StringDecoder.decode("20FA3B31BDA94B2DB39CECA5"), StringDecoder.decode("14E12B3CBEAE5121B4"), 123, null)
    });
  }

  public final List<DeviceRule> getMatchingRules() {
    List<DeviceRule> matching = new ArrayList<>();
    // Every rule is tested, in list order. The result is a new list that is empty when no rule
    // fits.
    for (DeviceRule rule : rules) {
      if (rule.matches()) {
        matching.add(rule);
      }
    }
    return matching;
  }

  public static final class DeviceRule {
    public final String product;
    public final String hardware;
    public final String board;
    public final String abi;
    /**
     * Tested against Build.DEVICE, through deviceMatches.
     */
    public final String cpuInfoMatch;
    /**
     * Tested against Build.MODEL, through modelMatches.
     */
    public final String device;
    /**
     * Tested against Build.VERSION.RELEASE, through releaseMatches.
     */
    public final String release;
    /**
     * Tested against three entries of the parsed file by cpuInfoMatches, never against Build.
     */
    public final String platform;
    /**
     * Not final, and left out of countFields, toJson and matches.
     */
    public String model;
    /**
     * Only matches changes it: from zero, it adds one for each set criterion that matches.
     */
    public int matchCount;
    /**
     * Fixed at construction by countFields.
     */
    public final int ruleCount;

    public static final String extraKey = StringDecoder.decode("02FF3A0FBDA95B2BA2");
    public static final String cpuInfoPath = StringDecoder.xorDecode(StringDecoder.hex2bytes("4EFF3D36BBE85C34A5B4CF8797"));
    public static final String pairSeparator = StringDecoder.xorDecode(StringDecoder.hex2bytes("5BAF"));
    public static final String hardwareInfoKey = StringDecoder.xorDecode(StringDecoder.hex2bytes("0CE02B3CB4E75125BDB8"));
    public static final String platformInfoKey = StringDecoder.xorDecode(StringDecoder.hex2bytes("17EA213DB7B5602DB4"));
    public static final String boardInfoKey = StringDecoder.xorDecode(StringDecoder.hex2bytes("29EE3D3DAFA64D21"));
    public static final String productKey = StringDecoder.xorDecode(StringDecoder.hex2bytes("11FD203DADA44B"));
    public static final String hardwareJsonKey = StringDecoder.xorDecode(StringDecoder.hex2bytes("09EE3D3DAFA64D21"));
    public static final String abiKey = StringDecoder.xorDecode(StringDecoder.hex2bytes("03E02E2BBC"));
    public static final String deviceKey = StringDecoder.xorDecode(StringDecoder.hex2bytes("02FF3A18BAAE"));
    public static final String modelKey = StringDecoder.xorDecode(StringDecoder.hex2bytes("05EA3930BBA2"));
    public static final String manufacturerKey = StringDecoder.xorDecode(StringDecoder.hex2bytes("0CE02B3CB4"));
    public static final String osVersionKey = StringDecoder.xorDecode(StringDecoder.hex2bytes("13EA233CB9B45A"));
    public static final Sentinel sentinel = new Sentinel();

    // Counts every set criterion that matches, from zero on each call; the rule matches when all
    // set criteria do.
    public final boolean matches() {
      this.matchCount = 0;
      String product = this.product;
      // Each clause is true in every case, so all set criteria are always tested and only the
      // final comparison decides. For example, with product and release set, ruleCount is 2. If
      // only product matches, matchCount becomes 1 and the result is false.
      return (!(product != null) || !this.productMatches(product) || this.matchCount++ != -1) && (!((product = this.hardware) != null) || !this.hardwareMatches(product) || this.matchCount++ != -1) && (!((product = this.board) != null) || !this.boardMatches(product) || this.matchCount++ != -1) && (!((product = this.abi) != null) || !this.abiMatches(product) || this.matchCount++ != -1) && (!((product = this.cpuInfoMatch) != null) || !this.deviceMatches(product) || this.matchCount++ != -1) && (!((product = this.device) != null) || !this.modelMatches(product) || this.matchCount++ != -1) && (!((product = this.release) != null) || !this.releaseMatches(product) || this.matchCount++ != -1) && (!((product = this.platform) != null) || !this.cpuInfoMatches(product) || this.matchCount++ != -1) && (this.matchCount == this.ruleCount);
    }

    public final boolean productMatches(String product) {
      try {
        String build = Build.PRODUCT;
        // A null Build.PRODUCT counts as no match.
        if (build != null) {
          return StringsKt.contains(build, product, false);
        }
        return false;
      } catch (NoSuchFieldError e) {
        StringDecoder.decode("2FE01C2CBBAF792DB5B1C5A48A07579A");
        StringDecoder.xorDecode(StringDecoder.hex2bytes("24FD3D36AAE7482CB9B1C4C199165B8D0B862B611C1B10202D968F658EF414BA34CC1B79BEAE5A28B4"));
      }
      boolean bl = false;
      return bl;
    }

    public final boolean hardwareMatches(String hardware) {
      try {
        // Same rule as productMatches, applied to Build.HARDWARE.
        String build = Build.HARDWARE;
        if (build != null) {
          return StringsKt.contains(build, hardware, false);
        }
        return false;
      } catch (NoSuchFieldError e) {
        StringDecoder.decode("2FE01C2CBBAF792DB5B1C5A48A07579A");
        StringDecoder.xorDecode(StringDecoder.hex2bytes("24FD3D36AAE7482CB9B1C4C199165B8D0B862B611C1B10202D968F6596E709BA36CE1D1CF8A15621BCB9"));
      }
      boolean bl = false;
      return bl;
    }

    public final boolean boardMatches(String board) {
      try {
        // Same rule as productMatches, applied to Build.BOARD.
        String build = Build.BOARD;
        if (build != null) {
          return StringsKt.contains(build, board, false);
        }
        return false;
      } catch (NoSuchFieldError e) {
        StringDecoder.decode("2FE01C2CBBAF792DB5B1C5A48A07579A");
        StringDecoder.xorDecode(StringDecoder.hex2bytes("24FD3D36AAE7482CB9B1C4C199165B8D0B862B611C1B10202D968F659CE91AAC25AF2930BDAB5B"));
      }
      boolean bl = false;
      return bl;
    }

    public final boolean abiMatches(String abi) {
      try {
        // Reads the array of every supported ABI rather than a single string. A null array counts
        // as no match.
        String[] build = Build.SUPPORTED_ABIS;
        if (build != null) {
          return ArraysKt.contains(build, abi);
        }
        return false;
      } catch (NoSuchFieldError e) {
        StringDecoder.decode("2FE01C2CBBAF792DB5B1C5A48A07579A");
        StringDecoder.xorDecode(StringDecoder.hex2bytes("24FD3D36AAE7482CB9B1C4C199165B8D0B862B611C1B10202D968F658DF30BAE2EDD1B1C9C987E06998E81879110548C"));
      }
      boolean bl = false;
      return bl;
    }

    public final boolean deviceMatches(String device) {
      try {
        // There is no null guard here; Build.DEVICE goes straight to Intrinsics.areEqual, with the rule
        // value first.
        return Intrinsics.areEqual(device, Build.DEVICE);
      } catch (NoSuchFieldError e) {
        StringDecoder.decode("2FE01C2CBBAF792DB5B1C5A48A07579A");
        StringDecoder.xorDecode(StringDecoder.hex2bytes("24FD3D36AAE7482CB9B1C4C199165B8D0B862B611C1B10202D968F659AE30DB722CA6F3FB1A25320"));
      }
      boolean bl = false;
      return bl;
    }

    public final boolean modelMatches(String model) {
      try {
        // The rule value goes first here too, with Build.MODEL second.
        return Intrinsics.areEqual(model, Build.MODEL);
      } catch (NoSuchFieldError e) {
        StringDecoder.decode("2FE01C2CBBAF792DB5B1C5A48A07579A");
        StringDecoder.xorDecode(StringDecoder.hex2bytes("24FD3D36AAE7482CB9B1C4C199165B8D0B862B611C1B10202D968F6593E91FBB2DAF2930BDAB5B"));
      }
      boolean bl = false;
      return bl;
    }

    public final boolean releaseMatches(String release) {
      try {
        // The argument order is reversed here: the build value comes first and the rule value
        // second.
        return Intrinsics.areEqual(Build.VERSION.RELEASE, release);
      } catch (NoSuchFieldError e) {
        StringDecoder.decode("2FE01C2CBBAF792DB5B1C5A48A07579A");
        StringDecoder.xorDecode(StringDecoder.hex2bytes("24FD3D36AAE7482CB9B1C4C199165B8D0B862B611C1B10202D968F6588E309AD28C001778A827301918EE4C19E1C5D841C"));
      }
      boolean bl = false;
      return bl;
    }

    /** True when any of three entries of the parsed file contains the given text. */
    public final boolean cpuInfoMatches(String platform) {
      // The file is read again on every call, so each rule with this criterion reads it once more.
      Map<String, String> map = readCpuInfo();
      String boardInfo = map.get(StringDecoder.decode("29EE3D3DAFA64D21"));
      // The three entries are tried in a fixed order and the first hit returns true. A missing key
      // is simply skipped.
      if (boardInfo != null && StringsKt.contains(boardInfo, platform, false)) {
        return true;
      }
      String hardwareInfo = map.get(StringDecoder.xorDecode(StringDecoder.hex2bytes("0CE02B3CB4E75125BDB8")));
      if (hardwareInfo != null && StringsKt.contains(hardwareInfo, platform, false)) {
        return true;
      }
      String platformInfo = map.get(StringDecoder.xorDecode(StringDecoder.hex2bytes("17EA213DB7B5602DB4")));
      return platformInfo != null && StringsKt.contains(platformInfo, platform, false);
    }

    /** Reads the file line by line into trimmed key/value pairs; errors yield what was read so far. */
    public final Map<String, String> readCpuInfo() {
      // LinkedHashMap keeps file order. A repeated key keeps its first position but ends up with
      // the last line's value.
      Map<String, String> map = new LinkedHashMap<>();
      try {
        File file = new File(StringDecoder.decode("4EFF3D36BBE85C34A5B4CF8797"));
        // A missing or unreadable file throws here, and the map comes back empty.
        Scanner scanner = new Scanner(file);
        while (scanner.hasNextLine()) {
          String line = scanner.nextLine();
          List list = StringsKt.split(line, new String[]{StringDecoder.xorDecode(StringDecoder.hex2bytes("5BAF"))}, false, 0);
          // Lines that yield a single part are skipped. From longer results only parts 0 and 1 are
          // used.
          if (list.size() > 1) {
            // Both parts lose leading and trailing characters up to ' '.
            String key = (String) list.get(0);
            // Example: for "  abc \t", the start moves from 0 to 2 and the end from 6 to 4, which
            // gives "abc".
            int keyStart = 0;
            int keyEnd = key.length() - 1;
            boolean keyStartFound = false;
            while (keyStart <= keyEnd) {
              boolean blank = key.charAt(keyStartFound ? keyEnd : keyStart) <= ' ';
              if (!keyStartFound) {
                if (!blank) {
                  keyStartFound = true;
                } else {
                  keyStart++;
                }
              } else {
                if (!blank) {
                  break;
                }
                keyEnd--;
              }
            }
            // An all-blank part pushes keyStart past keyEnd, so substring gives the empty string,
            // which is still stored as a key.
            String trimmedKey = key.substring(keyStart, keyEnd + 1);
            String value = (String) list.get(1);
            int valueStart = 0;
            int valueEnd = value.length() - 1;
            boolean valueStartFound = false;
            while (valueStart <= valueEnd) {
              boolean blank = value.charAt(valueStartFound ? valueEnd : valueStart) <= ' ';
              if (!valueStartFound) {
                if (!blank) {
                  valueStartFound = true;
                } else {
                  valueStart++;
                }
              } else {
                if (!blank) {
                  break;
                }
                valueEnd--;
              }
            }
            map.put(trimmedKey, value.substring(valueStart, valueEnd + 1));
          }
        }
        scanner.close();
      } catch (Exception ignored) {}
      return map;
    }

    public final JSONObject toJson() {
      JSONObject json = new JSONObject();
      // Only non-null criteria are written, and model never is. A JSONException stops the writing
      // and leaves the keys already added.
      try {
        String str1 = this.product;
        if (str1 != null) {
          json.put(StringDecoder.decode("11FD203DADA44B"), str1);
        }
        String str2 = this.hardware;
        if (str2 != null) {
          json.put(StringDecoder.decode("09EE3D3DAFA64D21"), str2);
        }
        String str3 = this.board;
        if (str3 != null) {
          json.put(StringDecoder.decode("03E02E2BBC"), str3);
        }
        String str4 = this.abi;
        if (str4 != null) {
          json.put(StringDecoder.decode("02FF3A18BAAE"), str4);
        }
        String str5 = this.cpuInfoMatch;
        if (str5 != null) {
          json.put(StringDecoder.decode("05EA3930BBA2"), str5);
        }
        String str6 = this.device;
        if (str6 != null) {
          json.put(StringDecoder.decode("0CE02B3CB4"), str6);
        }
        String str7 = this.release;
        if (str7 != null) {
          json.put(StringDecoder.decode("13EA233CB9B45A"), str7);
        }
        String str8 = this.platform;
        if (str8 != null) {
          json.put(StringDecoder.decode("02FF3A0FBDA95B2BA2"), str8);
        }
      } catch (JSONException ignored) {
      }
      return json;
    }

    /** Number of criteria that are set. */
    public final int countFields() {
      // The same eight criteria that matches tests. Model is left out, so it never affects
      // ruleCount.
      int count = this.product != null ? 1 : 0;
      if (this.hardware != null) {
        count = count + 1;
      }
      if (this.board != null) {
        count = count + 1;
      }
      if (this.abi != null) {
        count = count + 1;
      }
      if (this.cpuInfoMatch != null) {
        count = count + 1;
      }
      if (this.device != null) {
        count = count + 1;
      }
      if (this.release != null) {
        count = count + 1;
      }
      if (this.platform != null) {
        count = count + 1;
      }
      return count;
    }

    public DeviceRule() {
      // Mask 511 sets all nine bits, so every field is null and ruleCount is 0.
      this(null, null, null, null, null, null, null, null, null, 511, null);
    }

    public DeviceRule(String product, String hardware, String board, String abi, String cpuInfoMatch, String device, String release, String platform, String model) {
      this.product = product;
      this.hardware = hardware;
      this.board = board;
      this.abi = abi;
      this.cpuInfoMatch = cpuInfoMatch;
      this.device = device;
      this.release = release;
      this.platform = platform;
      this.model = model;
      // Computed last, because countFields reads the fields assigned above.
      this.ruleCount = this.countFields();
    }

    /** Each set bit of the mask replaces the matching argument with null. */
    public DeviceRule(String product, String hardware, String board, String abi, String cpuInfoMatch, String device, String release, String platform, String model, int mask, DefaultConstructorMarker marker) {
      // Bits 1, 2, 4 … 256 map in order to the nine parameters. Mask 6, for example, nulls
      // hardware and board and keeps the rest as passed.
      this((mask & 1) != 0 ? null : product, (mask & 2) != 0 ? null : hardware, (mask & 4) != 0 ? null : board,
          (mask & 8) != 0 ? null : abi, (mask & 16) != 0 ? null : cpuInfoMatch, (mask & 32) != 0 ? null : device,
          (mask & 64) != 0 ? null : release, (mask & 128) != 0 ? null : platform, (mask & 256) != 0 ? null : model);
    }

    public static final class Sentinel {
    }
  }
}
