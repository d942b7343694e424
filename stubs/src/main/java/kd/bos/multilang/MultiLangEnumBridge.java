// Stand-in for the host platform: a localizable enum text.
package kd.bos.multilang;

public class MultiLangEnumBridge {

    private final String text;
    private final String resourceId;
    private final String projectId;

    public MultiLangEnumBridge(String text, String resourceId, String projectId) {
        this.text = text;
        this.resourceId = resourceId;
        this.projectId = projectId;
    }

    public String loadKDString() {
        return text;
    }
}
