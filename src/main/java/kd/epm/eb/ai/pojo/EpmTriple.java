/*
 * Holds three values of independent types as one immutable object; the Jackson names on the fields
 * write it as a JSON object with the keys left, middle and right.
 */
package kd.epm.eb.ai.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Immutable group of three values. Any of them may be null; nothing is checked or copied.
 */
public final class EpmTriple<L, M, R> {

    @JsonProperty("left")
    private final L left;

    @JsonProperty("middle")
    private final M middle;

    @JsonProperty("right")
    private final R right;

    /**
     * Private, so of is the only way to build one and callers get the type arguments inferred.
     */
    private EpmTriple(L left, M middle, R right) {
        this.left = left;
        this.middle = middle;
        this.right = right;
    }

    public static <L, M, R> EpmTriple<L, M, R> of(L left, M middle, R right) {
        return new EpmTriple<>(left, middle, right);
    }

    public L getLeft() {
        return left;
    }

    public M getMiddle() {
        return middle;
    }

    public R getRight() {
        return right;
    }
}
