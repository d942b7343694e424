// Stand-in for the host platform: a model cache built from the store's epm_model, epm_dimension,
// member entity, epm_dimensionview, eb_viewmember and eb_dataset rows.
package kd.epm.eb.common.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.convert.Convert;

class StoreModelCache implements IModelCacheHelper {

    private final Model model;
    private final Map<String, Dimension> dimensions = new LinkedHashMap<>();
    private final Map<Long, Dataset> datasets = new LinkedHashMap<>();

    StoreModelCache(Store store, Long modelId) {
        List<Map<String, Object>> modelRows = store.find("epm_model", new QFilter("id", "=", modelId));
        if (modelRows.isEmpty()) {
            throw new IllegalArgumentException("Model does not exist: " + modelId);
        }
        Map<String, Object> modelRow = modelRows.get(0);
        model = new Model(modelId, (String) modelRow.get("shownumber"), (String) modelRow.get("name"));
        for (Map<String, Object> row : store.find("epm_dimension", new QFilter("model", "=", modelId))) {
            Long dimensionId = Convert.toLong(row.get("id"));
            String number = (String) row.get("number");
            String memberModel = SysDimensionEnum.getMemberTreemodelByNumber(number);
            Member root = buildTree(store.find(memberModel, new QFilter("model", "=", modelId).and("dimension", "=", dimensionId)));
            Long defaultViewId = null;
            List<Object[]> views = new ArrayList<>();
            for (Map<String, Object> viewRow : store.find("epm_dimensionview", new QFilter("dimension", "=", dimensionId))) {
                View view = new View(Convert.toLong(viewRow.get("id")), (String) viewRow.get("number"), (String) viewRow.get("name"));
                if (Boolean.TRUE.equals(viewRow.get("isdefault"))) {
                    defaultViewId = view.getId();
                }
                views.add(new Object[] {view, buildTree(store.find("eb_viewmember", new QFilter("view", "=", view.getId())))});
            }
            Dimension dimension = new Dimension(dimensionId, number, (String) row.get("name"), memberModel, root, defaultViewId);
            for (Object[] view : views) {
                dimension.addView((View) view[0], (Member) view[1]);
            }
            dimensions.put(number, dimension);
        }
        for (Map<String, Object> row : store.find("eb_dataset", new QFilter("model", "=", modelId))) {
            List<String> dimensionNumbers = new ArrayList<>();
            for (Object entry : Store.list(row.get("entryentity"))) {
                dimensionNumbers.add((String) Store.castMap(Store.castMap(entry).get("datasetdim")).get("number"));
            }
            Map<String, List<Long>> viewGroupViews = new LinkedHashMap<>();
            for (Object entry : Store.list(row.get("viewgroup"))) {
                Map<String, Object> viewEntry = Store.castMap(entry);
                viewGroupViews.computeIfAbsent((String) viewEntry.get("dimension"), key -> new ArrayList<>()).add(Store.id(viewEntry.get("view")));
            }
            Long datasetId = Convert.toLong(row.get("id"));
            datasets.put(datasetId, new Dataset(datasetId, (String) row.get("number"), (String) row.get("name"),
                    Store.id(row.get("bizmodel")), dimensionNumbers, viewGroupViews));
        }
    }



    /** Links member rows to their parents, in row order; the row without a parent is the root. */
    private static Member buildTree(List<Map<String, Object>> rows) {
        Map<Long, Member> members = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            Object aggType = row.get("aggoprt");
            members.put(Convert.toLong(row.get("id")), new Member(Convert.toLong(row.get("id")), (String) row.get("number"),
                    (String) row.get("name"), (String) row.get("simplename"),
                    aggType == null ? AggOprtEnum.ADD.getSign() : (String) aggType, Store.id(row.get("dataset"))));
        }
        Member root = null;
        for (Map<String, Object> row : rows) {
            Member member = members.get(Convert.toLong(row.get("id")));
            Member parent = members.get(Store.id(row.get("parent")));
            if (parent != null) {
                parent.addChild(member);
            } else if (root == null) {
                root = member;
            }
        }
        return root;
    }

    @Override
    public Model getModelobj() {
        return model;
    }

    @Override
    public Dataset getDataSet(Long datasetId) {
        return datasets.get(datasetId);
    }

    @Override
    public Long getBusModelByDataSet(Long datasetId) {
        Dataset dataset = datasets.get(datasetId);
        return dataset == null ? null : dataset.getBusModelId();
    }

    @Override
    public Dimension getDimension(String dimensionNumber) {
        return dimensions.get(dimensionNumber);
    }

    @Override
    public List<Dimension> getDimensionList(Long datasetId) {
        List<Dimension> list = new ArrayList<>();
        Dataset dataset = datasets.get(datasetId);
        if (dataset != null) {
            for (String number : dataset.getDimensionNumbers()) {
                if (dimensions.containsKey(number)) {
                    list.add(dimensions.get(number));
                }
            }
        }
        return list;
    }

    @Override
    public Member getMember(String dimensionNumber, String memberNumber) {
        return getMember(dimensionNumber, null, memberNumber);
    }

    @Override
    public Member getMember(String dimensionNumber, Long viewId, String memberNumber) {
        Dimension dimension = dimensions.get(dimensionNumber);
        return dimension == null ? null : dimension.getMember(viewId, memberNumber);
    }

    @Override
    public Member getMember(String dimensionNumber, Long viewId, Long memberId) {
        Dimension dimension = dimensions.get(dimensionNumber);
        return dimension == null ? null : dimension.getMember(viewId, memberId);
    }

    @Override
    public Member getMemberByAnyView(String dimensionNumber, String memberNumber) {
        return byAnyView(dimensionNumber, null, memberNumber, null);
    }

    @Override
    public Member getMemberByAnyView(String dimensionNumber, Long memberId) {
        return byAnyView(dimensionNumber, null, null, memberId);
    }

    @Override
    public Member getMemberByAnyView(Long busModelId, String dimensionNumber, String memberNumber) {
        return byAnyView(dimensionNumber, busModelId, memberNumber, null);
    }

    @Override
    public Member getMemberByAnyView(Long busModelId, String dimensionNumber, Long memberId) {
        return byAnyView(dimensionNumber, busModelId, null, memberId);
    }

    /** The base tree first, then the views that the business model's datasets use (all views without one). */
    private Member byAnyView(String dimensionNumber, Long busModelId, String memberNumber, Long memberId) {
        Dimension dimension = dimensions.get(dimensionNumber);
        if (dimension == null) {
            return null;
        }
        List<Long> viewIds = new ArrayList<>();
        viewIds.add(null);
        for (Dataset dataset : datasets.values()) {
            if (busModelId == null || busModelId.equals(dataset.getBusModelId())) {
                viewIds.addAll(dataset.getViewGroupViews().getOrDefault(dimensionNumber, Collections.emptyList()));
            }
        }
        if (busModelId == null) {
            viewIds.addAll(dimension.getViews().keySet());
        }
        for (Long viewId : viewIds) {
            Member member = memberNumber != null ? dimension.getMember(viewId, memberNumber) : dimension.getMember(viewId, memberId);
            if (member != null) {
                return member;
            }
        }
        return null;
    }

    @Override
    public Member getRootMember(String dimensionNumber, Long viewId) {
        Dimension dimension = dimensions.get(dimensionNumber);
        return dimension == null ? null : dimension.getRoot(viewId);
    }

    @Override
    public Map<String, List<Long>> getViewGroupViewsByDataSet(Long datasetId) {
        Dataset dataset = datasets.get(datasetId);
        return dataset == null ? Collections.emptyMap() : dataset.getViewGroupViews();
    }
}
