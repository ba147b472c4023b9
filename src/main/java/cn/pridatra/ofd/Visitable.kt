package cn.pridatra.ofd

/**
 * 可访问的对象
 */
interface Visitable {
  /**
   * 接受访问
   * @param visitor [Visitor]
   */
  fun accept(visitor: Visitor)
}
