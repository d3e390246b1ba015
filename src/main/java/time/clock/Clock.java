package time.clock;

/** A source of the current time. */
public interface Clock {

  /** Returns the current time in milliseconds. */
  long currentTimeMillis();
}
