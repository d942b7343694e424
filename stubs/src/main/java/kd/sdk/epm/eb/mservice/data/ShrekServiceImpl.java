// Stand-in for the host platform: the cube's data query service.
package kd.sdk.epm.eb.mservice.data;
import java.util.List;
import java.util.Map;
public class ShrekServiceImpl {
    public List<Object[]> queryData(Map<String, Object> params) { throw new UnsupportedOperationException("not yet available in the stand-in"); }
}
