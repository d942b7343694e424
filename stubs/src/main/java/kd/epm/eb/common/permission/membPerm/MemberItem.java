// Stand-in for the host platform: a member in a permission check.
package kd.epm.eb.common.permission.membPerm;
import kd.epm.eb.common.cache.impl.Member;
public class MemberItem {
    private final Member member;
    public MemberItem(Member member) { this.member = member; }
    public Member getMember() { return member; }
}
