// Stand-in for the host platform: the current user's member permissions on a dimension, from the store's
// eb_membperm rows (see MembPermRecordUtil).
package kd.epm.eb.common.cache;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Store;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

public class DimMembPermHelper {

    /**
     * The numbers of the members the current user may read (READ: a READ or WRITE record) or write: each
     * record's member with its descendants, plus, with includeParent, their ancestors in the view's tree (the
     * base tree when viewId is null). null means no restriction: the user administers the model. Records are
     * not per business model, so busModelId does not narrow them.
     */
    public static Set<String> getPermMembNumbers(String dimensionNumber, Long modelId, Long busModelId, Long viewId, DimMembPermType permType, boolean includeParent) {
        Long userId = UserUtils.getUserId();
        if (MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.BGRP, userId).contains(modelId)) {
            return null;
        }
        List<Long> userIds = new ArrayList<>(UserUtils.getAllRefUserGroupIds(userId));
        userIds.add(userId);
        QFilter filter = new QFilter("model", "=", modelId).and("user", "in", userIds).and("dimension.number", "=", dimensionNumber);
        if (permType == DimMembPermType.WRITE) {
            filter.and("permtype", "=", DimMembPermType.WRITE.name());
        }
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(dimensionNumber);
        Set<String> numbers = new LinkedHashSet<>();
        for (Map<String, Object> row : Store.get().find("eb_membperm", filter)) {
            Member member = dimension == null ? null : dimension.getMember(null, (String) Store.castMap(row.get("member")).get("number"));
            if (member != null) {
                member.getAllMembers().forEach(item -> numbers.add(item.getNumber()));
            }
        }
        if (includeParent) {
            for (String number : new ArrayList<>(numbers)) {
                Member member = dimension.getMember(viewId, number);
                for (Member parent = member == null ? null : member.getParent(); parent != null; parent = parent.getParent()) {
                    numbers.add(parent.getNumber());
                }
            }
        }
        return numbers;
    }
}
