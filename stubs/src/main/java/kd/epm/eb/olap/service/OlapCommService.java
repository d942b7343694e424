// Stand-in for the host platform: the cube's query service.
package kd.epm.eb.olap.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Store;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * The cube answers from the store's eb_cubedata rows ({model, dataset, members: {dimension: member},
 * value}): a leaf combination's value as stored; a parent member's value summed from the leaves below
 * it in the base tree, each signed by the aggregation types on its way up ("+" adds, "-" subtracts,
 * "~" leaves it out). Combinations without any such cell are left out.
 */
public class OlapCommService {

    public static OlapCommService getInstance() {
        return new OlapCommService();
    }

    /** The dataset's dimension numbers, then [value, member per dimension] per combination with data. */
    public List<Object[]> queryList(QueryRequest request) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(request.getModelId());
        Dataset dataset = cache.getDataSet(request.getDatasetId());
        if (dataset == null) {
            throw new IllegalArgumentException("Dataset " + request.getDatasetId() + " does not exist in model " + cache.getModelobj().getNumber() + ".");
        }
        List<String> dimensions = dataset.getDimensionNumbers();
        for (String dimension : request.getMemberInfo().keySet()) {
            if (!dimensions.contains(dimension)) {
                throw new IllegalArgumentException("Dimension " + dimension + " is not a dimension of dataset " + dataset.getNumber() + ".");
            }
        }
        // Per dimension, the requested members in tree order, each with the signs of the leaves it covers.
        List<List<Member>> axes = new ArrayList<>();
        List<Map<String, Map<String, Integer>>> leafSigns = new ArrayList<>();
        for (String dimension : dimensions) {
            Set<String> numbers = request.getMemberInfo().get(dimension);
            if (numbers == null) {
                throw new IllegalArgumentException("The query leaves out dimension " + dimension + " of dataset " + dataset.getNumber() + ".");
            }
            List<Member> members = new ArrayList<>();
            Map<String, Map<String, Integer>> signs = new HashMap<>();
            for (Member member : cache.getRootMember(dimension, null).getAllMembers()) {
                if (numbers.contains(member.getNumber())) {
                    members.add(member);
                    Map<String, Integer> leaves = new HashMap<>();
                    collectLeaves(member, 1, leaves);
                    signs.put(member.getNumber(), leaves);
                }
            }
            for (String number : numbers) {
                if (!signs.containsKey(number)) {
                    throw new IllegalArgumentException("Member " + number + " does not exist in dimension " + dimension + ".");
                }
            }
            axes.add(members);
            leafSigns.add(signs);
        }
        List<Map<String, Object>> cells = Store.get().find("eb_cubedata",
                new QFilter("model", "=", request.getModelId()).and("dataset", "=", dataset.getId()));
        List<Object[]> rows = new ArrayList<>();
        rows.add(dimensions.toArray(new Object[0]));
        addRows(rows, new Object[dimensions.size() + 1], 0, axes, leafSigns, dimensions, cells);
        return rows;
    }

    private static void collectLeaves(Member member, int sign, Map<String, Integer> leaves) {
        if (member.isLeaf()) {
            leaves.put(member.getNumber(), sign);
            return;
        }
        for (Member child : member.getChildren()) {
            if (AggOprtEnum.SKIP.getSign().equals(child.getAggType())) {
                continue;
            }
            if (!AggOprtEnum.ADD.getSign().equals(child.getAggType()) && !AggOprtEnum.SUBTRACT.getSign().equals(child.getAggType())) {
                throw new IllegalArgumentException("Unknown aggregation type " + child.getAggType() + " of member " + child.getNumber() + ".");
            }
            collectLeaves(child, AggOprtEnum.SUBTRACT.getSign().equals(child.getAggType()) ? -sign : sign, leaves);
        }
    }

    /** Walks the combinations dimension by dimension; a complete one is added when a cell lies below it. */
    private static void addRows(List<Object[]> rows, Object[] row, int index, List<List<Member>> axes,
            List<Map<String, Map<String, Integer>>> leafSigns, List<String> dimensions, List<Map<String, Object>> cells) {
        if (index == axes.size()) {
            BigDecimal sum = null;
            for (Map<String, Object> cell : cells) {
                Map<?, ?> cellMembers = (Map<?, ?>) cell.get("members");
                BigDecimal value = Store.decimal(cell.get("value"));
                int sign = 1;
                for (int i = 0; i < dimensions.size() && value != null; i++) {
                    Integer one = leafSigns.get(i).get((String) row[i + 1]).get(cellMembers.get(dimensions.get(i)));
                    if (one == null) {
                        value = null;
                    } else {
                        sign *= one;
                    }
                }
                if (value != null) {
                    sum = (sum == null ? BigDecimal.ZERO : sum).add(sign < 0 ? value.negate() : value);
                }
            }
            if (sum != null) {
                Object[] complete = row.clone();
                complete[0] = sum;
                rows.add(complete);
            }
            return;
        }
        for (Member member : axes.get(index)) {
            row[index + 1] = member.getNumber();
            addRows(rows, row, index + 1, axes, leafSigns, dimensions, cells);
        }
    }
}
