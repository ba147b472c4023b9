package cn.pridatra.ofd

/**
 * 访问者
 */
interface Visitor {
  /**
   * 访问
   * @param graphic 图形
   */
  fun visit(graphic: Graphic)
}
