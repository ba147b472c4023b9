package cn.pridatra.ofd

data class Page (
    val physicalBox: Box,

    val foreground: List<List<Graphic>>,

    val body: List<Graphic>,

    val background: List<List<Graphic>>,

    val seal: List<Graphic>?
): Visitable {
    /**
     * Visits seal first, then background, body and foreground; a null seal is skipped.
     */
    override fun accept(visitor: Visitor) {
        seal?.forEach { it.accept(visitor) }
        background.flatten().forEach { it.accept(visitor) }
        body.forEach { it.accept(visitor) }
        foreground.flatten().forEach { it.accept(visitor) }
    }
}
