// Stand-in for Epic Fight's yesman.epicfight.api.utils.TimePairList (host class; not the real source).
package yesman.epicfight.api.utils;

/** Pairs of begin/end times; tells whether a time lies inside one. */
public class TimePairList {
    private final float[] pairs;

    private TimePairList(float[] pairs) { this.pairs = pairs; }

    public static TimePairList create(float... beginEnd) { return new TimePairList(beginEnd); }

    public boolean isTimeInPairs(float time) {
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (time >= pairs[i] && time < pairs[i + 1]) return true;
        }
        return false;
    }
}
