package r7;

/** kotlin.ranges.IntRange: the ints from start to endInclusive, step 1. */
public class k_2 extends i_2 {
    public k_2(int start, int endInclusive) {
        super(start, endInclusive, 1);
    }
}
