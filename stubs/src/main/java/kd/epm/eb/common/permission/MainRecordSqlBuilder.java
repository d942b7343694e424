// Stand-in for the host platform: filters for reading member permission main records.
package kd.epm.eb.common.permission;

import java.util.List;
import java.util.Set;

public class MainRecordSqlBuilder {

    private Long userFilter;
    private List<Long> usersFilter;
    private Set<Long> modelsFilter;

    public Long getUserFilter() {
        return userFilter;
    }

    public void setUserFilter(Long userFilter) {
        this.userFilter = userFilter;
    }

    public List<Long> getUsersFilter() {
        return usersFilter;
    }

    public void setUsersFilter(List<Long> usersFilter) {
        this.usersFilter = usersFilter;
    }

    public Set<Long> getModelsFilter() {
        return modelsFilter;
    }

    public void setModelsFilter(Set<Long> modelsFilter) {
        this.modelsFilter = modelsFilter;
    }
}
