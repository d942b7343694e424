// Stand-in for the host platform: a cached dimension member, in the base tree or in a view.
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.List;

public class Member extends BaseCache {

    private final String simpleName;
    private final String aggType;
    private final Long datasetId;
    private final List<Member> children = new ArrayList<>();
    private Member parent;

    public Member(Long id, String number, String name, String simpleName, String aggType, Long datasetId) {
        super(id, number, name);
        this.simpleName = simpleName;
        this.aggType = aggType;
        this.datasetId = datasetId;
    }

    public String getSimpleName() {
        return simpleName;
    }

    /** The aggregation sign of the member towards its parent (see AggOprtEnum). */
    public String getAggType() {
        return aggType;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public Member getParent() {
        return parent;
    }

    public List<Member> getChildren() {
        return new ArrayList<>(children);
    }

    /** With directBoolean the direct children, otherwise every descendant. */
    public List<Member> getChildren(boolean directBoolean) {
        if (directBoolean) {
            return getChildren();
        }
        List<Member> all = getAllMembers();
        all.remove(0);
        return all;
    }

    /** This member and every descendant, parents before their children. */
    public List<Member> getAllMembers() {
        List<Member> all = new ArrayList<>();
        all.add(this);
        for (Member child : children) {
            all.addAll(child.getAllMembers());
        }
        return all;
    }

    /** The members a scope names: Only, Children, IncludeChildren, AllChildren (descendants) or IncludeAllChildren. */
    public List<Member> getMembersByScope(String scope) {
        switch (scope) {
            case "Only":
                return new ArrayList<>(List.of(this));
            case "Children":
                return getChildren(true);
            case "IncludeChildren":
                List<Member> withChildren = getChildren(true);
                withChildren.add(0, this);
                return withChildren;
            case "AllChildren":
                return getChildren(false);
            case "IncludeAllChildren":
                return getAllMembers();
            default:
                throw new IllegalArgumentException("Unknown member scope: " + scope);
        }
    }

    public void addChild(Member child) {
        child.parent = this;
        children.add(child);
    }
}
