// Stand-in for the host platform: the cube's query service.
package kd.epm.eb.olap.service;
import java.util.List;
import kd.epm.eb.olap.service.request.QueryRequest;
public class OlapCommService {
    public static OlapCommService getInstance() { return new OlapCommService(); }
    public List<Object[]> queryList(QueryRequest request) { throw new UnsupportedOperationException("not yet available in the stand-in"); }
}
