// Stand-in for the host platform: the cache of one model's datasets, dimensions, members and views.
package kd.epm.eb.common.cache;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

public interface IModelCacheHelper {

    Model getModelobj();

    Dataset getDataSet(Long datasetId);

    Long getBusModelByDataSet(Long datasetId);

    Dimension getDimension(String dimensionNumber);

    List<Dimension> getDimensionList(Long datasetId);

    Member getMember(String dimensionNumber, String memberNumber);

    Member getMember(String dimensionNumber, Long viewId, String memberNumber);

    Member getMember(String dimensionNumber, Long viewId, Long memberId);

    Member getMemberByAnyView(String dimensionNumber, String memberNumber);

    Member getMemberByAnyView(String dimensionNumber, Long memberId);

    Member getMemberByAnyView(Long busModelId, String dimensionNumber, String memberNumber);

    Member getMemberByAnyView(Long busModelId, String dimensionNumber, Long memberId);

    Member getRootMember(String dimensionNumber, Long viewId);

    Map<String, List<Long>> getViewGroupViewsByDataSet(Long datasetId);
}
