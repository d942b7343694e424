/*
 * Keeps a per-session graph of traced budget cells, validates query and report inputs, and turns
 * each traced result into a display tree with fields hidden on request. addToFull drives the flow:
 * create rebuilds the directed graph from the cached edges, mergeGraph adds this response's nodes
 * and hangs every parent-less node under a virtual root, and addToCacheMap stores the new pojos
 * without their children. The display tree is then rebuilt from the graph by buildTreeNode,
 * dealRuleNode and buildChildrenItem, which share one visited set. hideFields flattens that tree
 * by key and clears fields according to the show-type letters. The session edge list is replaced
 * with the merged graph's edges.
 */
package kd.epm.eb.ai.utils;

import com.google.common.graph.Graph;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.MutableGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.ai.enums.BudgetCellTypeEnum;
import kd.epm.eb.ai.enums.ShowTypeEnum;
import kd.epm.eb.ai.exception.WorkflowExecutionException;
import kd.epm.eb.ai.helper.BgmChatbiHelper;
import kd.epm.eb.ai.pojo.BgmChatbiContext;
import kd.epm.eb.ai.pojo.BgmChatbiSessionCachePojo;
import kd.epm.eb.ai.pojo.DimAndMember;
import kd.epm.eb.ai.vo.data.trace.rq.DataTraceRq;
import kd.epm.eb.ai.vo.dataqueryortrace.rs.AggregationDimItem;
import kd.epm.eb.ai.vo.dataqueryortrace.rs.BaseRsOrChildItemPojo;
import kd.epm.eb.ai.vo.dataqueryortrace.rs.ChildrenItem;
import kd.epm.eb.ai.vo.dataqueryortrace.rs.DataQueryOrTraceRsItem;
import kd.epm.eb.ai.vo.dataqueryortrace.rs.Path;
import kd.epm.eb.ai.vo.dataqueryortrace.rs.Rule;
import kd.epm.eb.ai.vo.reportstructure.rs.ReportStructureRs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.pojo.EdgePojo;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.convert.Convert;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class ChatbiUtils {
	/**
	 * 根节点常量
	 */
	private static final String ROOT = "#ROOT#";

	/**
	 * Separator that builds the id of an aggregation intermediate node as cell key + this +
	 * dimension number, so it cannot clash with a plain cell key of the form model_{...}.
	 */
	private static final String AGG_SPLIT = "[" + BudgetCellTypeEnum.AGG.getNumber() + "]";

	/**
	 * Separator for rule intermediate nodes, built as cell key + this + child rid; buildTreeNode
	 * and dealRuleNode rely on the same layout when walking the graph.
	 */
	private static final String RULE_SPLIT = "[" + BudgetCellTypeEnum.RULE.getNumber() + "]";

	/**
	 * Rejects a missing structure, a blank template number or an empty data area, in that order,
	 * each with its own error code.
	 */
	public static void validateReportStructure(ReportStructureRs rs) {
		if (rs == null) {
			throw new WorkflowExecutionException("REPORT_STRUCTURE_NULL",
					ResManager.loadKDString("报表结构为空", "ChatbiUtils_1", "epm-eb-ai"));
		}
		if (rs.getTemplateNumber() == null || StringUtils.isBlank(rs.getTemplateNumber())) {
			throw new WorkflowExecutionException("REPORT_STRUCTURE_INVALID",
					ResManager.loadKDString("报表模板编号为空", "ChatbiUtils_2", "epm-eb-ai"));
		}

		if (rs.getDataArea() == null || rs.getDataArea().isEmpty()) {
			throw new WorkflowExecutionException("REPORT_STRUCTURE_INVALID",
					ResManager.loadKDString("报表数据区域为空", "ChatbiUtils_3", "epm-eb-ai"));
		}
	}

	public static void validateDataQueryOrTraceRsItemList(List<DataQueryOrTraceRsItem> dataQueryOrTraceRsItemList) {
		// Throws when the lookup for a non-null element returns null, which covers a null list, an
		// empty list and a list of only nulls.
		if (LambdaUtils.getTarget(dataQueryOrTraceRsItemList, Objects::nonNull) == null) {
			throw new WorkflowExecutionException("DATA_QUERY_RESULT_EMPTY",
					ResManager.loadKDString("查询到的数据为空", "ChatbiUtils_4", "epm-eb-ai"));
		}
	}

	public static Long getUserIdLong(String userIdString) {
		Long userIdLong = null;
		// Blank text, or text that converts to null or zero, falls back to the current user's id.
		if (StringUtils.isNotBlank(userIdString)) {
			userIdLong = Convert.toLong(userIdString);
		}
		if (ObjUtils.nullOrZero(userIdLong)) {
			userIdLong = UserUtils.getUserId();
		}
		return userIdLong;
	}

	// 合并多个List为一个List
	@SafeVarargs
	public static <T> List<T> merge(List<T>... listArray) {
		// A null or empty array gives an immutable empty list; null or empty lists inside the
		// array are skipped.
		if (ArrayUtils.isEmpty(listArray)) {
			return Collections.emptyList();
		}

		return Arrays.stream(listArray).filter(item -> CollectionUtils.isNotEmpty(item)).flatMap(List::stream)
				.collect(Collectors.toList());
	}

	public static String getKeyString(Path path) {
		// The TreeMap sorts the dimension entries so the key does not depend on map order; for
		// example model M1 with data {b=2, a=1} gives M1_{'a':'1','b':'2'}.
		String s = new TreeMap<>(path.getData()).entrySet().stream()
				.map(item -> "'" + item.getKey() + "':'" + item.getValue() + "'")
				.collect(Collectors.joining(","));

		return path.getModelNumber() + "_{" + s + "}";
	}

	/**
	 * 递归构建多层图结构
	 *
	 * @param graph 多层图结构
	 * @param keyString key
	 * @param item 遍历时使用的子项
	 * @param baseRsOrChildItemPojoMap 用于缓存接口解析的所有结果
	 */
	private static void buildGraphChildren(MutableGraph<String> graph, String keyString, BaseRsOrChildItemPojo item, Map<String, BaseRsOrChildItemPojo> baseRsOrChildItemPojoMap) {
		// 将每个节点的内容放入到 map中,方便使用所有的节点,而不只是根节点的内容
		baseRsOrChildItemPojoMap.putIfAbsent(keyString, item.setKey(keyString));
		// Decides by the presence of aggregation dims, not by cell type: when the list is
		// non-empty the rule children are never walked, even if every dim has no children.
		if (CollectionUtils.isNotEmpty(item.getAggregationDim())) {// aggregationDim
			for (AggregationDimItem aggDim : item.getAggregationDim()) {
				if (CollectionUtils.isNotEmpty(aggDim.getChildren())) {
					// One intermediate node per aggregated dimension groups its children, so a
					// cell aggregated over two dimensions gets two such nodes under its key.
					String aggIdString = keyString + AGG_SPLIT + aggDim.getDimNumber();
					graph.addNode(aggIdString);
					graph.putEdge(keyString, aggIdString);

					for (ChildrenItem child : aggDim.getChildren()) {
						String childKeyString = getKeyString(child.getPath());
						graph.addNode(childKeyString);
						graph.putEdge(aggIdString, childKeyString);

						// putIfAbsent keeps the first pojo seen for a key, so a cell reached again
						// from another parent keeps its earlier content.
						baseRsOrChildItemPojoMap.putIfAbsent(childKeyString, child.setKey(childKeyString));

						buildGraphChildren(graph, childKeyString, child, baseRsOrChildItemPojoMap);
					}
				}
			}
			return;
		}

		// Only reached when the item has no aggregation dims; each rule child gets its own
		// intermediate node keyed by its rid.
		if (item.getRule() != null && CollectionUtils.isNotEmpty(item.getRule().getChildren())) {// rule
			for (ChildrenItem child : item.getRule().getChildren()) {
				String ridString = keyString + RULE_SPLIT + child.getRid();
				graph.addNode(ridString);
				graph.putEdge(keyString, ridString);

				String childKeyString = getKeyString(child.getPath());
				graph.addNode(childKeyString);
				graph.putEdge(ridString, childKeyString);

				// 若要通过所有的节点获得内容map只能放在这里
				baseRsOrChildItemPojoMap.putIfAbsent(childKeyString, child.setKey(childKeyString));

				buildGraphChildren(graph, childKeyString, child, baseRsOrChildItemPojoMap);
			}
		}
	}

	public static Graph<String> mergeGraph(MutableGraph<String> graph, Map<String, BaseRsOrChildItemPojo> baseRsOrChildItemPojoMap, List<BaseRsOrChildItemPojo> dataQueryOrTraceRsItemList) {
		// An empty result returns the graph unchanged and does not attach any node to the root.
		if (CollectionUtils.isEmpty(dataQueryOrTraceRsItemList)) {
			return graph;
		}

		for (BaseRsOrChildItemPojo item : dataQueryOrTraceRsItemList) {
			// Top-level results are keyed the same way as children, so a cell returned both as a
			// result and as a child of another cell becomes one node.
			String keyString = getKeyString(item.getPath());

			graph.addNode(keyString);

			// 放入一些map
			baseRsOrChildItemPojoMap.putIfAbsent(keyString, item.setKey(keyString));

			buildGraphChildren(graph, keyString, item, baseRsOrChildItemPojoMap);
		}

		// 若有节点入度为0,则认为是根节点,拼接到虚拟根节点下
		for (String node : graph.nodes()) {
			// A cached node that was a root before but gained a parent in this response now has a
			// predecessor and is no longer attached to the root.
			if (!ROOT.equals(node)&& graph.predecessors(node).isEmpty()) {
				graph.putEdge(ROOT, node);
			}
		}

		return graph;
	}

	public static MutableGraph<String> create(List<EdgePojo> edgePojoList) {
		// Self-loops are rejected, so an edge from a node to itself fails with an exception.
		MutableGraph<String> graph = GraphBuilder.directed()
				.allowsSelfLoops(false)
				.build();

		graph.addNode(ROOT);

		if (CollectionUtils.isEmpty(edgePojoList)) {
			return graph;
		}

		// 根据缓存的边还原依赖关系
		for (EdgePojo edgePojo : edgePojoList) {
			// 根节点出发的边只需加入目标节点,与根的连接由mergeGraph补上
			if (ROOT.equals(edgePojo.getFromString())) {
				// Root edges are not restored directly; mergeGraph adds them back only for nodes
				// still without a parent.
				graph.addNode(edgePojo.getToString());
			} else {
				graph.putEdge(edgePojo.getFromString(), edgePojo.getToString());
			}
		}
		return graph;
	}

	/**
	 * 将本次查询结果合并到会话缓存的图与节点中,并构建全量的展示树
	 *
	 * @param bgmChatbiSessionCachePojo 已存放在Cache的对象的复用
	 * @param dataQueryOrTraceRsItemList 本次接口返回的结果
	 * @param dataTraceRq 请求,用于取showType
	 * @return 本次的上下文
	 */
	public static BgmChatbiContext addToFull(
			BgmChatbiSessionCachePojo bgmChatbiSessionCachePojo,
			List<DataQueryOrTraceRsItem> dataQueryOrTraceRsItemList,
			DataTraceRq dataTraceRq
	) {
		// The session pojo is read and changed in place: its pojo map and key-id map gain entries
		// and its edge list is replaced.
		List<EdgePojo> edgePojoList = bgmChatbiSessionCachePojo.getEdgePojoList();

		Map<String, BaseRsOrChildItemPojo> currentBaseRsOrChildItemPojoMap = new HashMap<>(16);
		// Each item is cast to the shared base type so the graph and map code can treat results
		// and children alike.
		List<BaseRsOrChildItemPojo> baseRsOrChildItemPojoList = dataQueryOrTraceRsItemList.stream()
				.map(item -> (BaseRsOrChildItemPojo) item)
				.collect(Collectors.toList());

		Graph<String> graph = ChatbiUtils.mergeGraph(
				// 由缓存的边还原图,再把本次接口响应的结果合并到graph中
				ChatbiUtils.create(edgePojoList),
				currentBaseRsOrChildItemPojoMap,
				baseRsOrChildItemPojoList);

		// 调用接口查询到的数据合并到全量的缓存内容
		addToCacheMap(bgmChatbiSessionCachePojo.getBaseRsOrChildItemPojoMap(), currentBaseRsOrChildItemPojoMap, bgmChatbiSessionCachePojo.getKeyIdMap());

		// 获取ROOT的子节点表示全量的一级节点
		Set<String> successors = graph.successors(ROOT);

		List<BaseRsOrChildItemPojo> showBaseRsOrChildItemPojoList = new ArrayList<>();

		// One visited set for all top-level nodes, so a cell reachable from two roots appears only
		// under the first one walked.
		Set<String> visited = new HashSet<>(16);
		for (String nodeId : successors) {
			// 根据nodeId查询map中对应的子节点
			BaseRsOrChildItemPojo node = buildTreeNode(graph, bgmChatbiSessionCachePojo.getBaseRsOrChildItemPojoMap(), nodeId, visited);
			// Null means the node was already placed elsewhere or has no pojo in the session map,
			// and it is left out.
			if (node != null) {
				showBaseRsOrChildItemPojoList.add(node);
			}
		}

		// 转换list<edge>为list<edgePojo>
		List<EdgePojo> resultEdgePojoList = graph.edges().stream()
				.map(item -> new EdgePojo().setFromString(item.source()).setToString(item.target()))
				.collect(Collectors.toList());

		BgmChatbiContext bgmChatbiContext = new BgmChatbiContext();

		// 替换旧的
		bgmChatbiSessionCachePojo.setEdgePojoList(resultEdgePojoList);

		bgmChatbiContext.setFullCellRelationNodeList(showBaseRsOrChildItemPojoList);
		// The flattened map holds the same objects as the tree, so the fields hidden here are also
		// hidden in the tree stored just above.
		bgmChatbiContext.setTiledFullShowBaseRsOrChildItemPojoListMap(hideFields(showBaseRsOrChildItemPojoList, currentBaseRsOrChildItemPojoMap, dataTraceRq.getShowType()));

		// The current map lets hideFields tell cells from this response apart from cells carried
		// over from earlier calls.
		bgmChatbiContext.setCurrentBaseRsOrChildItemPojoMap(currentBaseRsOrChildItemPojoMap);
		return bgmChatbiContext;
	}

	/**
	 * 将展示树按key平铺为map,再根据showType进行字段隐藏;showType包含A时字段全部展示
	 */
	public static Map<String, List<BaseRsOrChildItemPojo>> hideFields(List<BaseRsOrChildItemPojo> showBaseRsOrChildItemPojoList, Map<String, BaseRsOrChildItemPojo> currentBaseRsOrChildItemPojoMap, String showTypeString) {
		// An empty tree yields an immutable empty map, which the overload below returns on at
		// once.
		Map<String, List<BaseRsOrChildItemPojo>> showBaseRsOrChildItemPojoListMap = getBaseRsOrChildItemPojoListMap(showBaseRsOrChildItemPojoList);
		hideFields(showBaseRsOrChildItemPojoListMap, currentBaseRsOrChildItemPojoMap, showTypeString);
		return showBaseRsOrChildItemPojoListMap;
	}

	/**
	 * 根据showType隐藏字段;showType为空时取配置,配置也为空时使用默认组合
	 */
	public static void hideFields(Map<String, List<BaseRsOrChildItemPojo>> showBaseRsOrChildItemPojoListMap, Map<String, BaseRsOrChildItemPojo> currentBaseRsOrChildItemPojoMap, String showTypeString) {
		if (MapUtils.isEmpty(showBaseRsOrChildItemPojoListMap)) {
			return;
		}

		// Show type A returns every field untouched, whatever other letters it holds.
		if (ShowTypeEnum.contains(showTypeString, ShowTypeEnum.A)) {
			return;
		}

		if (StringUtils.isBlank(showTypeString)) {
			showTypeString = BgmChatbiHelper.getShowType();
			if (StringUtils.isBlank(showTypeString)) {
				showTypeString = ShowTypeEnum.B.getNumber()
						+ ShowTypeEnum.C.getNumber()
						+ ShowTypeEnum.D.getNumber()
						+ ShowTypeEnum.E.getNumber()
						+ ShowTypeEnum.F.getNumber()
						+ ShowTypeEnum.G.getNumber()
						+ ShowTypeEnum.H.getNumber()
				;
			}
		}

		// Model caches are looked up once per model number for the whole call and reused for every
		// path of that model.
		Map<String, IModelCacheHelper> modelCacheHelperMap = new HashMap<>(16);

		for (Map.Entry<String, List<BaseRsOrChildItemPojo>> entry : showBaseRsOrChildItemPojoListMap.entrySet()) {
			List<BaseRsOrChildItemPojo> baseRsOrChildItemPojoList = entry.getValue();
			if (CollectionUtils.isEmpty(baseRsOrChildItemPojoList)) {
				continue;
			}

			// The map key is read from the entry, so clearing the pojo key under B does not affect
			// the current-result check below.
			String keyString = entry.getKey();

			for (BaseRsOrChildItemPojo showBaseRsOrChildItemPojo : baseRsOrChildItemPojoList) {
				if (ShowTypeEnum.contains(showTypeString, ShowTypeEnum.B)) {
					showBaseRsOrChildItemPojo.setKey(null);
				}

				if (ShowTypeEnum.contains(showTypeString, ShowTypeEnum.C)) {
					showBaseRsOrChildItemPojo.setRid(null);
				}

				Rule rule = showBaseRsOrChildItemPojo.getRule();
				if (rule != null) {
					// N drops the whole rule, which makes D and E pointless for that pojo.
					if (ShowTypeEnum.contains(showTypeString, ShowTypeEnum.N)) {
						showBaseRsOrChildItemPojo.setRule(null);
					} else {
						if (ShowTypeEnum.contains(showTypeString, ShowTypeEnum.D)) {
							rule.setRuleKeyStr(null);
						}

						if (ShowTypeEnum.contains(showTypeString, ShowTypeEnum.E)) {
							rule.setRuleStr(null);
						}
					}
				}

				// 描述和其他组合只在J生效或不属于本次查询结果时隐藏
				if (ShowTypeEnum.contains(showTypeString, ShowTypeEnum.J)
						|| !currentBaseRsOrChildItemPojoMap.containsKey(keyString)) {
					// For example, with type F, a cell from this response keeps its description
					// and a cell from an earlier call loses it; with FJ both lose it.
					if (ShowTypeEnum.contains(showTypeString, ShowTypeEnum.F)) {
						showBaseRsOrChildItemPojo.setDescription(null);
					}

					if (ShowTypeEnum.contains(showTypeString, ShowTypeEnum.G)) {
						showBaseRsOrChildItemPojo.setOtherCombinationList(null);
					}
				}

				Path path = showBaseRsOrChildItemPojo.getPath();
				if (path != null) {
					// H drops the whole path, so I, K, L and M have no effect on that pojo.
					if (ShowTypeEnum.contains(showTypeString, ShowTypeEnum.H)) {
						showBaseRsOrChildItemPojo.setPath(null);
					} else {
						// 将维度成员编码转换为维度成员列表,未包含R时从模型缓存补充名称
						if (ShowTypeEnum.contains(showTypeString, ShowTypeEnum.I)
								&& MapUtils.isNotEmpty(path.getData())
								&& CollectionUtils.isEmpty(path.getDimAndMemberList())
								&& StringUtils.isNotBlank(path.getModelNumber())) {

							// R keeps only the codes; without R each dimension and member name is
							// filled from the model cache and left unset when not found.
							if (ShowTypeEnum.contains(showTypeString, ShowTypeEnum.R)) {
								List<DimAndMember> dimAndMemberList = new TreeMap<>(path.getData()).entrySet().stream()
										.map(e -> new DimAndMember().setDimNumber(e.getKey()).setMemberNumber(e.getValue()))
										.collect(Collectors.toList());
								path.setDimAndMemberList(dimAndMemberList);
							} else {
								IModelCacheHelper modelCacheHelper = modelCacheHelperMap.computeIfAbsent(
										path.getModelNumber(),
										item -> EpmActionUtils.getModelCacheByModelNumber(item));

								List<DimAndMember> dimAndMemberList = new TreeMap<>(path.getData()).entrySet().stream()
										.map(e -> {
											DimAndMember dimAndMember = new DimAndMember().setDimNumber(e.getKey()).setMemberNumber(e.getValue());
											Dimension dimension = modelCacheHelper.getDimension(e.getKey());
											if (dimension != null) {
												dimAndMember.setDimName(dimension.getName());
											}

											Member member = modelCacheHelper.getMemberByAnyView(e.getKey(), e.getValue());
											if (member != null) {
												dimAndMember.setMemberName(member.getName());
											}
											return dimAndMember;
										})
										.collect(Collectors.toList());
								path.setDimAndMemberList(dimAndMemberList);
							}
						}

						if (ShowTypeEnum.contains(showTypeString, ShowTypeEnum.K)
								&& path.getData() != null) {
							path.setData(null);
						}

						if (ShowTypeEnum.contains(showTypeString, ShowTypeEnum.L)
								&& path.getModelNumber() != null) {
							path.setModelNumber(null);
						}

						if (ShowTypeEnum.contains(showTypeString, ShowTypeEnum.M)
								&& path.getDatasetNumber() != null) {
							path.setDatasetNumber(null);
						}
					}
				}

				if (ShowTypeEnum.contains(showTypeString, ShowTypeEnum.O)) {
					showBaseRsOrChildItemPojo.setValue(null);
				}

				if (ShowTypeEnum.contains(showTypeString, ShowTypeEnum.P)) {
					showBaseRsOrChildItemPojo.setCellType(null);
				}

				if (ShowTypeEnum.contains(showTypeString, ShowTypeEnum.Q)) {
					showBaseRsOrChildItemPojo.setId(null);
				}
			}
		}
	}

	/**
	 * 切片:子项只保留id
	 */
	public static void tiling(List<BaseRsOrChildItemPojo> showBaseRsOrChildItemPojoList) {
		// Rebuilds every rule and aggregation child list so each child carries only its id; the
		// pojos in the list are changed in place.
		for (BaseRsOrChildItemPojo baseRsOrChildItemPojo : showBaseRsOrChildItemPojoList) {
			Rule rule = baseRsOrChildItemPojo.getRule();
			if (rule != null && CollectionUtils.isNotEmpty(rule.getChildren())) {
				List<ChildrenItem> newChildrenItemList = rule.getChildren().stream().map(
						item -> {
							ChildrenItem childrenItem = new ChildrenItem();
							childrenItem.setId(item.getId());
							return childrenItem;
						}
				).collect(Collectors.toList());
				rule.setChildren(newChildrenItemList);
			}

			List<AggregationDimItem> aggregationDimItemList = baseRsOrChildItemPojo.getAggregationDim();
			if (CollectionUtils.isNotEmpty(aggregationDimItemList)) {
				for (AggregationDimItem aggregationDimItem : aggregationDimItemList) {
					List<ChildrenItem> childrenItemList = aggregationDimItem.getChildren();
					if (CollectionUtils.isNotEmpty(childrenItemList)) {
						List<ChildrenItem> newChildrenItemList = childrenItemList.stream().map(
								item -> {
									ChildrenItem childrenItem = new ChildrenItem();
									childrenItem.setId(item.getId());
									return childrenItem;
								}
						).collect(Collectors.toList());
						aggregationDimItem.setChildren(newChildrenItemList);
					}
				}
			}
		}
	}

	public static void addToCacheMap(
			Map<String, BaseRsOrChildItemPojo> cacheMap,
			Map<String, BaseRsOrChildItemPojo> currentMap,
			Map<String, String> keyIdMap
	) {
		// Nothing is merged when this response produced no pojos.
		if (MapUtils.isEmpty(currentMap)) {
			return;
		}

		for (Map.Entry<String, BaseRsOrChildItemPojo> entry : currentMap.entrySet()) {
			BaseRsOrChildItemPojo cacheBaseRsOrChildItemPojo = cacheMap.get(entry.getKey());
			BaseRsOrChildItemPojo value = entry.getValue();

			// 已缓存的节点补全规则信息
			if (cacheBaseRsOrChildItemPojo != null && value.getRule() != null) {
				if (cacheBaseRsOrChildItemPojo.getRule() == null) {
					cacheBaseRsOrChildItemPojo.setRule(new Rule());
				}

				// 结构展示考虑新增
				if (StringUtils.isBlank(cacheBaseRsOrChildItemPojo.getRule().getRuleShow())) {
					cacheBaseRsOrChildItemPojo.getRule().setRuleShow(value.getRule().getRuleShow());
				}

				// 解析考虑新增
				if (StringUtils.isBlank(cacheBaseRsOrChildItemPojo.getRule().getRuleKeyStr())) {
					cacheBaseRsOrChildItemPojo.getRule().setRuleKeyStr(value.getRule().getRuleKeyStr());
				}
			}

			// 已缓存的pojo不再覆盖,只新增未缓存的
			if (cacheBaseRsOrChildItemPojo != null) {
				continue;
			}

			// Children are stripped before caching because the tree is always rebuilt from graph
			// edges; keeping them would nest stale copies.
			hideChildren(value);
			cacheMap.putIfAbsent(entry.getKey(), value);

			// 没有id时根据key生成id
			if (StringUtils.isBlank(value.getId())) {
				// The pojo is already in the cache map, so the id set here is also seen through
				// the cache.
				value.setId(ChatbiUtils.getIdString(entry.getKey(), keyIdMap));
			}
		}
	}

	/**
	 * Clears child lists of every aggregation dim and of the rule in place; a null pojo is
	 * ignored.
	 */
	public static void hideChildren(BaseRsOrChildItemPojo value) {
		if (value == null) {
			return;
		}

		if (CollectionUtils.isNotEmpty(value.getAggregationDim())) {
			for (AggregationDimItem aggregationDimItem : value.getAggregationDim()) {
				aggregationDimItem.setChildren(null);
			}
		}

		if (value.getRule() != null) {
			value.getRule().setChildren(null);
		}
	}

	private static BaseRsOrChildItemPojo buildTreeNode(Graph<String> graph, Map<String, BaseRsOrChildItemPojo> baseRsOrChildItemPojoMap, String nodeId, Set<String> visited) {
		// A node already placed in the tree gives null, which also stops a walk through a cycle.
		if (!visited.add(nodeId)) {
			return null; // 避免循环引用
		}

		// Intermediate aggregation and rule nodes have no pojo in the map and give null if reached
		// here.
		BaseRsOrChildItemPojo node = baseRsOrChildItemPojoMap.get(nodeId);
		if (node == null) {
			return null;
		}

		// 生成一个副本,避免子项写回缓存中的对象
		node = JsonUtils.convertValue(node, BaseRsOrChildItemPojo.class);

		// 汇总类型的子项挂在aggregationDim下,规则类型的子项挂在rule下
		if (BudgetCellTypeEnum.AGG.getNumber().equals(node.getCellType())) {
			List<AggregationDimItem> dataTraceAggregationDimList = node.getAggregationDim();
			if (CollectionUtils.isNotEmpty(dataTraceAggregationDimList)) {
				for (AggregationDimItem dataTraceAggregationDim : dataTraceAggregationDimList) {
					// Rebuilds the intermediate id exactly as buildGraphChildren made it, so the
					// lookup finds that dimension's children.
					String nodeIdString = nodeId + AGG_SPLIT + dataTraceAggregationDim.getDimNumber();

					List<ChildrenItem> childrenItemList = buildChildrenItem(graph, nodeIdString, baseRsOrChildItemPojoMap, visited);
					// A dim whose children are all visited or missing keeps the children the
					// copied pojo already had.
					if (CollectionUtils.isNotEmpty(childrenItemList)) {
						dataTraceAggregationDim.setChildren(childrenItemList);
					}
				}
			}
			return node;
		}

		if (BudgetCellTypeEnum.RULE.getNumber().equals(node.getCellType())) {
			return dealRuleNode(graph, baseRsOrChildItemPojoMap, nodeId, node, visited);
		}

		return node;
	}

	private static BaseRsOrChildItemPojo dealRuleNode(Graph<String> graph, Map<String, BaseRsOrChildItemPojo> baseRsOrChildItemPojoMap, String nodeId, BaseRsOrChildItemPojo node, Set<String> visited) {
		// The successors are the rule intermediate nodes, one per child rid.
		Set<String> successors = graph.successors(nodeId);
		if (CollectionUtils.isEmpty(successors)) {
			return node;
		}

		if (node.getRule() == null) {
			node.setRule(new Rule());
		}

		// Only a rule with no ruleShow gets one, generated from ruleKeyStr; a blank ruleKeyStr
		// means nothing is generated.
		String createRuleShow = node.getRule().getRuleShow();
		if (StringUtils.isNotBlank(createRuleShow)) {
			createRuleShow = null; // 已有ruleShow时不再生成
		} else {
			createRuleShow = node.getRule().getRuleKeyStr();
		}

		List<ChildrenItem> childrenItemList = new ArrayList<>(successors.size());

		for (String successor : successors) {
			List<ChildrenItem> innerChildrenItemList = buildChildrenItem(graph, successor, baseRsOrChildItemPojoMap, visited);

			if (CollectionUtils.isNotEmpty(innerChildrenItemList)) {
				// Each rule intermediate node leads to one child cell, so only the first built
				// child is taken.
				ChildrenItem childrenItem = innerChildrenItemList.get(0);
				childrenItemList.add(childrenItem);

				// 把规则中的子项key替换为子项id
				if (createRuleShow != null
						&& StringUtils.isNotBlank(createRuleShow)
						&& StringUtils.isNotBlank(childrenItem.getId())) {
					// For example, ruleKeyStr #K1#+#K2# with child keys K1 and K2 and ids a1 and
					// b2 becomes a1+b2.
					createRuleShow = createRuleShow.replace("#" + childrenItem.getKey() + "#", childrenItem.getId());
				}
			}
		}

		if (StringUtils.isNotBlank(createRuleShow)) {
			node.getRule().setRuleShow(createRuleShow);
		}

		if (CollectionUtils.isNotEmpty(childrenItemList)) {
			node.getRule().setChildren(childrenItemList);
		}

		return node;
	}

	/**
	 * Gives each key a stable id through the shared map, so a key keeps the same id across calls
	 * that reuse the map; a blank key returns null without touching the map.
	 */
	public static String getIdString(String keyString, Map<String, String> map) {
		if (StringUtils.isBlank(keyString)) {
			return null;
		}

		String idString = map.get(keyString);
		if (StringUtils.isNotBlank(idString)) {
			return idString;
		}

		String hashString = HashUtils.getHashString(keyString);

		// 哈希重复时改用全局id
		if (!map.isEmpty() && map.containsValue(hashString)) {
			hashString = String.valueOf(GlobalIdUtil.genGlobalLongId());
		}

		map.put(keyString, hashString);

		return hashString;
	}

	public static List<ChildrenItem> buildChildrenItem(Graph<String> graph, String nodeIdString, Map<String, BaseRsOrChildItemPojo> baseRsOrChildItemPojoMap) {
		// Starts a fresh visited set, so this call does not depend on any other walk.
		return buildChildrenItem(graph, nodeIdString, baseRsOrChildItemPojoMap, new HashSet<>());
	}

	/**
	 * 构建节点的子项,每个子项为缓存对象的副本
	 *
	 * @param nodeIdString 图中的节点id
	 */
	private static List<ChildrenItem> buildChildrenItem(Graph<String> graph, String nodeIdString, Map<String, BaseRsOrChildItemPojo> baseRsOrChildItemPojoMap, Set<String> visited) {
		// A node that is not in the graph has no children, and asking the graph for its successors
		// would throw.
		if (!graph.nodes().contains(nodeIdString)) {
			return Collections.emptyList();
		}

		Set<String> successors = graph.successors(nodeIdString);

		if (CollectionUtils.isEmpty(successors)) {
			return Collections.emptyList();
		}

		List<ChildrenItem> children = new ArrayList<>(successors.size());

		for (String childId : successors) {
			// Each child is a copied pojo with its own subtree, built depth first with the shared
			// visited set.
			BaseRsOrChildItemPojo child = buildTreeNode(graph, baseRsOrChildItemPojoMap, childId, visited);
			if (child == null) {
				continue;
			}

			children.add(convertToChildrenItem(child));
		}

		return children;
	}

	/**
	 * Copies each field of the pojo onto a new ChildrenItem; null input gives null.
	 */
	public static <T extends BaseRsOrChildItemPojo> ChildrenItem convertToChildrenItem(T t) {
		if (t == null) {
			return null;
		}

		ChildrenItem childrenItem = new ChildrenItem();
		// 常规赋值
		childrenItem.setPath(t.getPath());
		childrenItem.setCellType(t.getCellType());
		childrenItem.setAggType(t.getAggType());
		childrenItem.setAggregationDim(t.getAggregationDim());
		childrenItem.setDescription(t.getDescription());
		childrenItem.setRule(t.getRule());
		childrenItem.setValue(t.getValue());

		childrenItem.setId(t.getId());

		childrenItem.setRid(t.getRid());
		childrenItem.setKey(t.getKey());
		childrenItem.setOtherCombinationList(t.getOtherCombinationList());

		return childrenItem;
	}

	public static Map<String, List<BaseRsOrChildItemPojo>> getBaseRsOrChildItemPojoListMap(List<? extends BaseRsOrChildItemPojo> showBaseRsOrChildItemPojoList) {
		// Starts with a new mutable map that collects the whole tree.
		return getBaseRsOrChildItemPojoListMap(showBaseRsOrChildItemPojoList, new HashMap<>(16));
	}

	public static Map<String, List<BaseRsOrChildItemPojo>> getBaseRsOrChildItemPojoListMap(List<? extends BaseRsOrChildItemPojo> showBaseRsOrChildItemPojoList, Map<String, List<BaseRsOrChildItemPojo>> baseRsOrChildItemPojoListMap) {
		// The shared map is not returned for empty input, but it still keeps what earlier levels
		// added.
		if (CollectionUtils.isEmpty(showBaseRsOrChildItemPojoList)) {
			return Collections.emptyMap();
		}

		for (BaseRsOrChildItemPojo pojo : showBaseRsOrChildItemPojoList) {
			addToListMap(pojo, baseRsOrChildItemPojoListMap);
		}

		return baseRsOrChildItemPojoListMap;
	}

	private static void addToListMap(BaseRsOrChildItemPojo pojo, Map<String, List<BaseRsOrChildItemPojo>> baseRsOrChildItemPojoListMap) {
		// A pojo without a key is skipped together with its whole subtree.
		if (pojo == null || StringUtils.isBlank(pojo.getKey())) {
			return;
		}

		// A key met several times in the tree collects every pojo under it, in walk order.
		baseRsOrChildItemPojoListMap.computeIfAbsent(pojo.getKey(), k -> new ArrayList<>(16)).add(pojo);

		List<AggregationDimItem> aggDimList = pojo.getAggregationDim();
		if (CollectionUtils.isNotEmpty(aggDimList)) {
			for (AggregationDimItem aggDimItem : aggDimList) {
				getBaseRsOrChildItemPojoListMap(aggDimItem.getChildren(), baseRsOrChildItemPojoListMap);
			}
		}

		Rule rule = pojo.getRule();
		if (rule != null) {
			getBaseRsOrChildItemPojoListMap(rule.getChildren(), baseRsOrChildItemPojoListMap);
		}
	}
}
