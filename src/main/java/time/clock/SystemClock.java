package time.clock;

/** {@link Clock} implementation that returns device system time. */
public class SystemClock implements Clock {

  private static SystemClock instance;

  private SystemClock() {
    // no instantiation
  }

  /**
   * Builds the instance on first call and returns that same instance afterwards.
   */
  public static SystemClock getInstance() {
    if (instance == null) {
      instance = new SystemClock();
    }
    return instance;
  }

  /** Returns the current time in milliseconds. */
  @Override
  public long currentTimeMillis() {
    // Wall-clock time, so it can jump when the device clock is changed.
    return System.currentTimeMillis();
  }
}
