// Stand-in for the host platform: a localizable enum text (the budgeting application's flavour).
package kd.epm.eb.common.enums;

public class MultiLangEnumBridge extends kd.bos.multilang.MultiLangEnumBridge {

    public MultiLangEnumBridge(String text, String resourceId, String projectId) {
        super(text, resourceId, projectId);
    }
}
