package r7;

import kotlin.ranges.IntProgression;

/** kotlin.ranges.IntProgression: first, last and step of a run of ints. */
public class i_2 extends IntProgression {
    public i_2(int first, int last, int step) {
        super(first, last, step);
    }

    static i_2 of(IntProgression progression) {
        return new i_2(progression.getFirst(), progression.getLast(), progression.getStep());
    }
}
