package com.example.car_launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.util.DisplayMetrics;
import android.view.Display;

import device.ActivityTasks;
import device.ShadowInputManagerService;

import io.flutter.plugin.common.EventChannel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start: launches MainActivity under Robolectric and plays the Dart side from the file named
 * by -Dcalls, printing every reply, error and event. Lines of the file:
 *   install PACKAGE [LABEL]          the host installs a launchable package in the emulated device
 *   call [CHANNEL] METHOD [JSON]     a method call (channel defaults to MethodChannel)
 *   listen CHANNEL / cancel CHANNEL  an event channel subscription
 *   crash PACKAGE                    the device reports the package's crash, removes its tasks, its process dies
 *   broadcast ACTION [package:NAME]  a system broadcast (boot completed, a package added or removed, Wi-Fi changes)
 *   home                             the home button
 *   background / foreground          the launcher leaves the screen and comes back
 *   touch                            a touch on the screen, reported to the touch overlay
 *   chosen                           the share chooser returns to MainActivity
 * A channel without '/' is under com.example.car_launcher/. Lines starting with # are skipped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = {29, 30, 31, 32, 33})
public class Start {
    @Test
    public void play() throws Exception {
        DartSide dart = new DartSide();
        System.out.println("MainActivity started at SDK " + android.os.Build.VERSION.SDK_INT);
        List<String> before = device();
        Map<DartSide.Reply, String> waiting = new LinkedHashMap<>();  // calls answered later
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] words = line.trim().split("\\s+", 2);
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            String rest = words.length > 1 ? words[1] : "";
            System.out.println("> " + line.trim());
            switch (words[0]) {
                case "install": {
                    String[] parts = rest.split("\\s+", 2);
                    DartSide.install(RuntimeEnvironment.getApplication(), parts[0], parts.length > 1 ? parts[1] : parts[0]);
                    System.out.println("  installed " + parts[0]);
                    break;
                }
                case "call": {
                    String[] parts = rest.split("\\s+", 3);
                    int method = parts.length > 1 && !parts[1].startsWith("{") ? 1 : 0;
                    String channel = method == 1 ? channel(parts[0]) : DartSide.METHODS;
                    String json = parts.length > method + 1 ? String.join(" ", java.util.Arrays.copyOfRange(parts, method + 1, parts.length)) : null;
                    Object arguments = json == null ? null : plain(new JSONTokener(json).nextValue());
                    try {
                        DartSide.Reply reply = dart.call(channel, parts[method], arguments);
                        System.out.println("  " + reply);
                        if (!reply.answered) waiting.put(reply, parts[method]);
                    } catch (RuntimeException e) {
                        System.out.println("  exception " + e);
                    }
                    break;
                }
                case "listen": {
                    String channel = channel(rest);
                    dart.dart.listen(channel, null, new Printer(channel));
                    DartSide.idle();
                    break;
                }
                case "cancel":
                    dart.dart.cancel(channel(rest), null);
                    break;
                case "crash":
                    ActivityTasks.get().crash(rest);
                    DartSide.idle();
                    break;
                case "broadcast": {
                    String[] parts = rest.split("\\s+");
                    DartSide.broadcast(parts[0], parts.length > 1 ? parts[1] : null);
                    break;
                }
                case "home":
                    dart.home();
                    break;
                case "background":
                    dart.background();
                    break;
                case "foreground":
                    dart.foreground();
                    break;
                case "touch":
                    if (dart.touch() == 0) System.out.println("  no window watches touches");
                    break;
                case "chosen":
                    if (!dart.chosen()) System.out.println("  no chooser open");
                    break;
                default:
                    System.out.println("  unknown line");
            }
            waiting.entrySet().removeIf(entry -> {
                if (entry.getKey().answered) System.out.println("  reply to " + entry.getValue() + ": " + entry.getKey());
                return entry.getKey().answered;
            });
            List<String> after = device();
            for (String state : after) if (!before.contains(state)) System.out.println("  device: " + state);
            for (String state : before) if (state.matches("(display|task) .*") && !after.contains(state)) System.out.println("  device: gone: " + state);
            before = after;
        }
        DartSide.idle();
    }

    /** What the device shows: its displays and tasks, and what the app has sent it (broadcasts, media keys, services). */
    private static List<String> device() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        List<String> state = new ArrayList<>();
        for (Display display : app.getSystemService(DisplayManager.class).getDisplays()) {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            state.add("display " + display.getDisplayId() + " " + metrics.widthPixels + "x" + metrics.heightPixels + " "
                    + metrics.densityDpi + " dpi " + Display.stateToString(display.getState()));
        }
        for (ActivityTasks.Task task : ActivityTasks.get().tasks) state.add(task.toString());
        int sent = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) state.add("broadcast " + ++sent + " " + intent + " " + intent.getExtras());
        sent = 0;
        for (Object key : shadowOf(app.getSystemService(AudioManager.class)).getDispatchedMediaKeyEvents()) state.add("media key " + ++sent + " " + key);
        sent = 0;
        for (Object event : ShadowInputManagerService.injected) state.add("input " + ++sent + " " + event);
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) state.add("started service " + service);
        return state;
    }

    private static String channel(String name) {
        return name.contains("/") ? name : "com.example.car_launcher/" + name;
    }

    /** JSON values as the Flutter codec hands them over: maps, lists, numbers, strings, booleans. */
    private static Object plain(Object json) throws Exception {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<Object, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key.matches("-?\\d+") ? (Object) Integer.valueOf(key) : key, plain(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(plain(array.get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    private static final class Printer implements EventChannel.EventSink {
        private final String channel;

        Printer(String channel) {
            this.channel = channel;
        }

        @Override
        public void success(Object event) {
            System.out.println("  event " + channel + ": " + event);
        }

        @Override
        public void error(String code, String message, Object details) {
            System.out.println("  event " + channel + ": error " + code + ": " + message);
        }

        @Override
        public void endOfStream() {
            System.out.println("  event " + channel + ": end of stream");
        }
    }
}
