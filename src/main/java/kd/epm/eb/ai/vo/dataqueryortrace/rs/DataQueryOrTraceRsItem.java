package kd.epm.eb.ai.vo.dataqueryortrace.rs;

/**
 * 取数下钻结果单元格
 */
public class DataQueryOrTraceRsItem extends BaseRsOrChildItemPojo {
}
