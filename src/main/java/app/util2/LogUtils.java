package app.util2;

/** ViewUtil's name for the app's logger. */
public class LogUtils extends DebugLog {
}
