// Stand-in for the host platform: the members a template quotes, by area.
package kd.epm.eb.common.template;
import java.util.List;
import java.util.Map;
import java.util.Set;
public class TemplateMemberModel {
    public Map<String, Set<String>> getPageMember() { throw new UnsupportedOperationException("not yet available in the stand-in"); }
    public Map<String, Set<String>> getViewMember() { throw new UnsupportedOperationException("not yet available in the stand-in"); }
    public Map<String, Set<String>> getRowColMember() { throw new UnsupportedOperationException("not yet available in the stand-in"); }
    public Set<String> getVarDimSet() { throw new UnsupportedOperationException("not yet available in the stand-in"); }
    public List<AreaMemberRel> getAreaMemberRelList() { throw new UnsupportedOperationException("not yet available in the stand-in"); }
    public static class AreaMemberRel {
        public Map<String, Set<String>> getRowColMember() { throw new UnsupportedOperationException("not yet available in the stand-in"); }
        public Set<String> getSysDimSet() { throw new UnsupportedOperationException("not yet available in the stand-in"); }
        public List<String> getRowMemberRelDims() { throw new UnsupportedOperationException("not yet available in the stand-in"); }
        public List<String> getColMemberRelDims() { throw new UnsupportedOperationException("not yet available in the stand-in"); }
    }
}
