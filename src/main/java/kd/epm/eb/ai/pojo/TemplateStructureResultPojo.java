/*
 * Wraps a list of per-template structure results so several templates travel as one object; the
 * list is null until set.
 */
package kd.epm.eb.ai.pojo;

import java.util.List;

public class TemplateStructureResultPojo {


    private List<TemplateStructurePojo> templateStructurePojoList;

    public List<TemplateStructurePojo> getTemplateStructurePojoList() {
        return templateStructurePojoList;
    }

    public TemplateStructureResultPojo setTemplateStructurePojoList(List<TemplateStructurePojo> templateStructurePojoList) {
        this.templateStructurePojoList = templateStructurePojoList;
        return this;
    }
}
