// Stand-in for the host platform: the members a template quotes, by area (page, hidden, and per
// data area its row, column and hidden dimensions).
package kd.epm.eb.common.template;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TemplateMemberModel {

    private final Map<String, Set<String>> pageMember;
    private final Map<String, Set<String>> viewMember;
    private final List<AreaMemberRel> areaMemberRelList;
    private final Set<String> varDimSet;

    public TemplateMemberModel(Map<String, Set<String>> pageMember, Map<String, Set<String>> viewMember,
            List<AreaMemberRel> areaMemberRelList, Set<String> varDimSet) {
        this.pageMember = pageMember;
        this.viewMember = viewMember;
        this.areaMemberRelList = areaMemberRelList;
        this.varDimSet = varDimSet;
    }

    public Map<String, Set<String>> getPageMember() {
        return pageMember;
    }

    /** The template's hidden dimensions. */
    public Map<String, Set<String>> getViewMember() {
        return viewMember;
    }

    /** The row, column and area-hidden members of all data areas together. */
    public Map<String, Set<String>> getRowColMember() {
        Map<String, Set<String>> all = new LinkedHashMap<>();
        for (AreaMemberRel area : areaMemberRelList) {
            area.getRowColMember().forEach((dimension, members) -> all.computeIfAbsent(dimension, key -> new LinkedHashSet<>()).addAll(members));
        }
        return all;
    }

    /** The dimensions whose members include a variable. */
    public Set<String> getVarDimSet() {
        return varDimSet;
    }

    public List<AreaMemberRel> getAreaMemberRelList() {
        return areaMemberRelList;
    }

    /** One data area: members of its row, column and hidden dimensions; which are row and column ones; its system-current ones. */
    public static class AreaMemberRel {

        private final Map<String, Set<String>> rowColMember;
        private final List<String> rowMemberRelDims;
        private final List<String> colMemberRelDims;
        private final Set<String> sysDimSet;

        public AreaMemberRel(Map<String, Set<String>> rowColMember, List<String> rowMemberRelDims, List<String> colMemberRelDims, Set<String> sysDimSet) {
            this.rowColMember = rowColMember;
            this.rowMemberRelDims = rowMemberRelDims;
            this.colMemberRelDims = colMemberRelDims;
            this.sysDimSet = sysDimSet;
        }

        public Map<String, Set<String>> getRowColMember() {
            return rowColMember;
        }

        public Set<String> getSysDimSet() {
            return sysDimSet;
        }

        public List<String> getRowMemberRelDims() {
            return rowMemberRelDims;
        }

        public List<String> getColMemberRelDims() {
            return colMemberRelDims;
        }
    }
}
