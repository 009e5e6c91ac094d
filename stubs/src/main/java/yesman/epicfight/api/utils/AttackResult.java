// Stand-in for Epic Fight's yesman.epicfight.api.utils.AttackResult (host class; not the real source).
package yesman.epicfight.api.utils;

/** What became of one hit. */
public class AttackResult {
    public enum ResultType { SUCCESS, MISSED, BLOCKED }

    public final ResultType resultType;
    public final float damage;

    public AttackResult(ResultType resultType, float damage) {
        this.resultType = resultType;
        this.damage = damage;
    }

    public static AttackResult success(float damage) { return new AttackResult(ResultType.SUCCESS, damage); }

    public static AttackResult missed(float damage) { return new AttackResult(ResultType.MISSED, damage); }

    public static AttackResult blocked(float damage) { return new AttackResult(ResultType.BLOCKED, damage); }

    @Override public String toString() { return resultType + " " + damage; }
}
