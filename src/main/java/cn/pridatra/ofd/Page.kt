package cn.pridatra.ofd

data class Page (
    val physicalBox: Box,

    val foreground: List<List<Graphic>>,

    val body: List<Graphic>,

    val background: List<List<Graphic>>,

    val seal: List<Graphic>?
): Visitable {
    /**
     * Visits background, body and foreground, then the seal on top; a null seal is skipped.
     */
    override fun accept(visitor: Visitor) {
        background.flatten().forEach { it.accept(visitor) }
        body.forEach { it.accept(visitor) }
        foreground.flatten().forEach { it.accept(visitor) }
        seal?.forEach { it.accept(visitor) }
    }
}
