package kd.epm.eb.ai.vo.dataqueryortrace.rs;

/**
 * 子单元格
 */
public class ChildrenItem extends BaseRsOrChildItemPojo {
}
