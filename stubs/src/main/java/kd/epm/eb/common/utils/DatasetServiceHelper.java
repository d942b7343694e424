// Stand-in for the host platform: dataset services over the store's account member and eb_dataset rows.
package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;

public class DatasetServiceHelper {

    public static DatasetServiceHelper getInstance() {
        return new DatasetServiceHelper();
    }

    /** The business model of the account member's dataset, or null when the member has no dataset. */
    public Long queryBizModelByAccountId(Long accountId) {
        DynamicObject account = QueryServiceHelper.queryOne(SysDimensionEnum.getMemberTreemodelByNumber(SysDimensionEnum.Account.getNumber()), "dataset",
                new QFilter[] {new QFilter("id", "=", accountId)});
        if (account == null || account.get("dataset") == null) {
            return null;
        }
        DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "bizmodel", new QFilter[] {new QFilter("id", "=", account.get("dataset"))});
        return dataset == null || dataset.get("bizmodel") == null ? null : dataset.getLong("bizmodel");
    }
}
