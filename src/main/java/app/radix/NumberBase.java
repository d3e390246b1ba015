package app.radix;

/** Base of the number helpers, carrying the radix check. */
public class NumberBase extends RadixChecker {

    protected NumberBase() {}
}
