/*
 * Gives the value of the same cell under another version and data type pair, naming the version
 * and the data type both by number and by name. Unlike the cell classes it has no NON_NULL rule,
 * so whether its null fields are written depends on the mapper's own settings.
 */
package kd.epm.eb.ai.vo.dataqueryortrace.rs;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 其他版本和数据类型组合的值
 */
public class Combination {

    /**
     * 值
     */
    @JsonProperty("value")
    private String value;

    /**
     * 版本名称
     */
    @JsonProperty("versionName")
    private String versionName;

    /**
     * 版本编码
     */
    @JsonProperty("versionNumber")
    private String versionNumber;

    /**
     * 数据类型名称
     */
    @JsonProperty("dataTypeName")
    private String dataTypeName;

    /**
     * 数据类型编码
     */
    @JsonProperty("dataTypeNumber")
    private String dataTypeNumber;

    public String getValue() {
        return value;
    }

    /**
     * Kept as text, like the cell's own value, for example "580" with versionNumber BUDGET and
     * dataTypeNumber ACT.
     */
    public Combination setValue(String value) {
        this.value = value;
        return this;
    }

    public String getVersionName() {
        return versionName;
    }

    public Combination setVersionName(String versionName) {
        this.versionName = versionName;
        return this;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public Combination setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
        return this;
    }

    public String getDataTypeName() {
        return dataTypeName;
    }

    public Combination setDataTypeName(String dataTypeName) {
        this.dataTypeName = dataTypeName;
        return this;
    }

    public String getDataTypeNumber() {
        return dataTypeNumber;
    }

    public Combination setDataTypeNumber(String dataTypeNumber) {
        this.dataTypeNumber = dataTypeNumber;
        return this;
    }
}
