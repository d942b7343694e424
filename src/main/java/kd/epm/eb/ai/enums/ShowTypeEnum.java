/*
 * Names the single-letter switches of a showType string and tests for them by substring search, so
 * a request string works as a set of letters in any order. The letters are not independent: A
 * outranks every other letter, H outranks I, K, L and M, and N outranks D and E, while J, R and U
 * only change how F and G, I, and T act.
 */
package kd.epm.eb.ai.enums;

import org.apache.commons.lang3.StringUtils;

/**
 * Letters of the showType string of the chatbi data trace. A request may combine several letters,
 * e.g. "BCDEFGH"; each letter that is present switches on the behaviour described below.
 */
public enum ShowTypeEnum {

    /**
     * Show every field: nothing is hidden, and the other letters and the configured default are
     * ignored.
     */
    A("A"),
    /**
     * Hide the key of each cell.
     */
    B("B"),
    /**
     * Hide the rid of each cell.
     */
    C("C"),
    /**
     * Hide ruleKeyStr of the rule (only when N is absent).
     */
    D("D"),
    /**
     * Hide ruleStr of the rule (only when N is absent).
     */
    E("E"),
    /**
     * Hide the description; without J only for cells that are not part of this response.
     */
    F("F"),
    /**
     * Hide the other version and data type combinations; without J only for cells that are not
     * part of this response.
     */
    G("G"),
    /**
     * Hide the whole path; I, K, L and M then have no effect.
     */
    H("H"),
    /**
     * Turn path data into the path's dimension and member list, with names from the model cache
     * unless R is present (only when H is absent).
     */
    I("I"),
    /**
     * Apply F and G to the cells of this response too.
     */
    J("J"),
    /**
     * Hide the dimension to member map (data) of the path.
     */
    K("K"),
    /**
     * Hide the model number of the path.
     */
    L("L"),
    /**
     * Hide the dataset number of the path.
     */
    M("M"),
    /**
     * Hide the whole rule; D and E then have no effect.
     */
    N("N"),
    /**
     * Hide the value.
     */
    O("O"),
    /**
     * Hide the cell type.
     */
    P("P"),
    /**
     * Hide the id.
     */
    Q("Q"),
    /**
     * With I, keep dimension and member numbers only and skip the name lookup.
     */
    R("R"),
    /**
     * Use a new session instead of the request's session, which is then neither read nor updated.
     */
    S("S"),
    /**
     * Return a tiled (flat) list of cells whose rule and aggregation children carry only their id.
     */
    T("T"),
    /**
     * With T, keep only the cells of this response.
     */
    U("U"),

    ;

    /**
     * The one-letter code, equal to the constant's name; contains matches it with String.contains,
     * so each code must stay a single letter for a test to find only its own constant.
     */
    private final String number;

    ShowTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return this.number;
    }

    /**
     * True when showTypeString is not blank and contains the letter of showTypeEnum.
     */
    public static boolean contains(String showTypeString, ShowTypeEnum showTypeEnum) {
        // The match is case-sensitive and ignores order and repeats: "HBI" and "IBH" both switch
        // on H, B and I, while "hbi" switches on nothing. A null, empty or whitespace-only string
        // gives false for every letter.
        return StringUtils.isNotBlank(showTypeString) && showTypeString.contains(showTypeEnum.getNumber());
    }
}
