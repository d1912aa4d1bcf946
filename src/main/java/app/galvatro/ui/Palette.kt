package app.galvatro.ui

/** The app's colours, as in res/values/colors.xml, for code that paints. */
object Palette {
    @JvmField val BG = 0xFF0A0D12.toInt()         // @color/bg
    @JvmField val GREEN = 0xFF22C55E.toInt()      // @color/accent
    @JvmField val AMBER = 0xFFF59E0B.toInt()      // @color/amber
    @JvmField val CYAN = 0xFF22D3EE.toInt()       // @color/cyan
    @JvmField val SURFACE_2 = 0xFF1E293B.toInt()  // @color/surface2
    @JvmField val TEXT = 0xFFF1F5F9.toInt()       // @color/text
    @JvmField val TEXT_DIM = 0xFF94A3B8.toInt()   // @color/text_dim
}

/** How OverlayView draws a pose. */
enum class RenderMode { AVATAR }
