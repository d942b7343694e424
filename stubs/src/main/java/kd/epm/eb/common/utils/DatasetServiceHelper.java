// Stand-in for the host platform: dataset services.
package kd.epm.eb.common.utils;
public class DatasetServiceHelper {
    public static DatasetServiceHelper getInstance() { return new DatasetServiceHelper(); }
    public Long queryBizModelByAccountId(Long accountId) { throw new UnsupportedOperationException("not yet available in the stand-in"); }
}
