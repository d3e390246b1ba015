// The start command's host (./start): runs the app under Robolectric step by step and prints what the screen shows after each step.
package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.server.AppServer;

/**
 * Steps (./start STEP...; none = launch):
 * launch | URL (a VIEW intent, e.g. ytonepass://goOnePass:/path) | restart | set KEY=VALUE |
 * click TEXT | back | resume | airplane on|off | js NAME [ARG...] | activity CLASS [KEY=VALUE...] |
 * push KEY=VALUE... | notification (tap the newest) | link URL | deeplink URL | wait SECONDS | shot FILE.png |
 * deny (the user refuses permission prompts) | play-services (the device gets Google Play services) |
 * sign-in FIELD=VALUE... | page-error CODE | upload | pick URI
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayedWebView.class, PlayedFileChooser.class})
public class Start {

    private static final List<String> VERBS = Arrays.asList("launch", "restart", "set", "click", "back", "resume",
            "airplane", "js", "activity", "push", "wait", "shot", "deny", "play-services", "notification", "link", "deeplink",
            "sign-in", "page-error", "upload", "pick");
    /** Steps whose one argument is a URL (js takes URLs among its arguments too). */
    private static final List<String> URL_ARGUMENT = Arrays.asList("link", "deeplink", "pick");

    @Test
    public void start() throws Exception {
        List<String> args = new ArrayList<>();
        String file = System.getProperty("start.args.file");
        if (file != null && new File(file).isFile()) {
            for (String line : Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8)) {
                if (!line.isEmpty()) {
                    args.add(line);
                }
            }
        }
        File report = new File(System.getProperty("start.report", "target/start/screen.txt"));
        report.getAbsoluteFile().getParentFile().mkdirs();
        try (PrintWriter out = new PrintWriter(report, StandardCharsets.UTF_8)) {
            run(args, out);
        }
    }

    private void run(List<String> args, PrintWriter out) throws Exception {
        Device device = new Device();
        boolean started = false;
        int i = 0;
        while (i < args.size() || !started) {
            String verb = i < args.size() ? args.get(i) : "launch";
            boolean startsApp = verb.equals("launch") || verb.contains("://") || verb.equals("activity") || verb.equals("push");
            boolean setting = verb.equals("set") || verb.equals("deny") || verb.equals("play-services") || (verb.equals("airplane") && !started)
                    || (verb.equals("deeplink") && !started);
            if (!started && !startsApp && !setting) {
                verb = "launch"; // the app is started first
                startsApp = true;
            } else {
                i++;
            }
            List<String> params = new ArrayList<>();
            while (i < args.size() && !VERBS.contains(args.get(i)) && (!isUrl(args.get(i)) || verb.equals("js") || (params.isEmpty() && URL_ARGUMENT.contains(verb)))) {
                params.add(args.get(i++));
            }
            String step = (verb + " " + String.join(" ", params)).trim();
            started |= startsApp;
            Object returned = null;
            try {
                switch (verb) {
                    case "launch": device.open(null); break;
                    case "restart": device.restart(); break;
                    case "set":
                        for (String kv : params) {
                            AppServer.set(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
                        }
                        break;
                    case "click": device.click(String.join(" ", params)); break;
                    case "back": device.back(); break;
                    case "resume": device.resume(); break;
                    case "airplane": device.airplane("on".equals(params.get(0))); if (started) device.settle(); break;
                    case "js": returned = device.js(params.get(0), params.subList(1, params.size()).toArray(new String[0])); break;
                    case "activity": device.activity(params.get(0), pairs(params.subList(1, params.size()))); break;
                    case "push": device.push(pairs(params)); break;
                    case "wait": device.waitFor((long) (Double.parseDouble(params.get(0)) * 1000)); break;
                    case "notification": device.tapNotification(); break;
                    case "link": device.link(params.get(0)); break;
                    case "deeplink": device.deepLink(params.get(0)); break;
                    case "deny": device.grantPermissions = false; break;
                    case "play-services": device.installPlayServices(); break;
                    case "sign-in": device.signIn(pairs(params)); break;
                    case "page-error": device.pageError(Integer.parseInt(params.get(0))); break;
                    case "upload": device.upload(); break;
                    case "pick": device.pick(params.get(0)); break;
                    case "shot":
                        device.screenshot(new File(params.get(0)));
                        break;
                    default: device.open(verb); break; // a URL
                }
            } catch (RuntimeException e) {
                print(out, "== " + step);
                for (String event : device.takeEvents()) {
                    print(out, "  " + event);
                }
                print(out, "  failed: " + e);
                throw e;
            }
            if (setting) {
                print(out, "== " + step);
                continue;
            }
            print(out, "== " + step);
            for (String event : device.takeEvents()) {
                print(out, "  " + event);
            }
            if (returned != null) {
                print(out, "  returned: " + returned);
            }
            if (verb.equals("shot")) {
                print(out, "  saved " + new File(params.get(0)).getAbsolutePath());
                continue;
            }
            for (String line : device.describe()) {
                print(out, line);
            }
        }
    }

    /** A URL step (a tapped link), not a KEY=VALUE pair whose value is a URL. */
    private static boolean isUrl(String arg) {
        return arg.contains("://") && !arg.matches("[\\w.-]+=.*");
    }

    private static Map<String, String> pairs(List<String> params) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String kv : params) {
            int eq = kv.indexOf('=');
            map.put(kv.substring(0, eq), kv.substring(eq + 1));
        }
        return map;
    }

    private static void print(PrintWriter out, String line) {
        System.out.println(line);
        out.println(line);
    }
}
