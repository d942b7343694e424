// Stand-in for the host platform: a cached dimension with its member tree and its views' trees.
package kd.epm.eb.common.cache.impl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Dimension extends BaseCache {

    private final String memberModel;
    private final Member root;
    private final Long defaultViewId;
    private final Map<Long, View> views = new LinkedHashMap<>();
    private final Map<Long, Member> viewRoots = new LinkedHashMap<>();

    public Dimension(Long id, String number, String name, String memberModel, Member root, Long defaultViewId) {
        super(id, number, name);
        this.memberModel = memberModel;
        this.root = root;
        this.defaultViewId = defaultViewId;
    }

    public void addView(View view, Member viewRoot) {
        views.put(view.getId(), view);
        viewRoots.put(view.getId(), viewRoot);
    }

    /** The member entity of this dimension. */
    public String getMemberModel() {
        return memberModel;
    }

    public Long getDefaultViewId() {
        return defaultViewId;
    }

    public View getView(Long viewId) {
        return viewId == null ? null : views.get(viewId);
    }

    public Map<Long, View> getViews() {
        return views;
    }

    /** The root of a view's tree; the base tree for no view or an unknown one. */
    public Member getRoot(Long viewId) {
        Member viewRoot = viewId == null ? null : viewRoots.get(viewId);
        return viewRoot != null ? viewRoot : root;
    }

    /** A member of a view (the base tree when viewId is null) by number, or null. */
    public Member getMember(Long viewId, String number) {
        return find(viewId == null ? root : viewRoots.get(viewId), number, null);
    }

    public Member getMember(Long viewId, Long id) {
        return find(viewId == null ? root : viewRoots.get(viewId), null, id);
    }

    private static Member find(Member tree, String number, Long id) {
        if (tree == null) {
            return null;
        }
        List<Member> all = tree.getAllMembers();
        for (Member member : all) {
            if (number != null ? number.equals(member.getNumber()) : id != null && id.equals(member.getId())) {
                return member;
            }
        }
        return null;
    }
}
