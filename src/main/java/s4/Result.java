package s4;

/**
 * The boxed result a finished suspend call hands back (kotlin.Result's box, whose constructor is
 * not reachable from Java).
 */
public final class Result {
    public final Object value;

    public Result(Object value) {
        this.value = value;
    }
}
