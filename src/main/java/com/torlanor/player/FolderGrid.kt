/*
 * Lays the given folders out as rows of equal-width tiles, each of which calls open with its
 * folder when clicked. The column count is chosen while measuring, from the width in dp, the
 * screen orientation and DeviceUi, and every row is rebuilt from scratch whenever that count
 * changes. After the rows are built, D-pad focus is linked between neighbouring tiles so that
 * arrow keys move across the grid.
 */
package com.torlanor.player

import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.widget.LinearLayout
import android.widget.Space
import org.json.JSONObject

class FolderGrid(
    context: Context,
    private val folders: List<JSONObject>,
    private val open: (JSONObject) -> Unit
) : LinearLayout(context) {
    private var columns = 0

    init { orientation = VERTICAL }

    private fun Int.dp() = (this * resources.displayMetrics.density).toInt()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Converts the measured pixel width to dp; for example, 1920 px at density 2 gives 960 dp.
        val width = MeasureSpec.getSize(widthMeasureSpec) / resources.displayMetrics.density
        // Wide landscape screens get a fixed count: 960 dp gives 6 and 1200 dp gives 7, while
        // anything else defers to DeviceUi.
        val wanted = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && width >= 600f) {
            if (width >= 1000f) 7 else 6
        } else DeviceUi.folderColumns(width.toInt(), DeviceUi.television(context))
        // Rows are rebuilt only when the count changes, so repeated measure passes keep the same
        // views, and this happens before super.onMeasure so new rows are measured in this pass.
        if (wanted != columns) { columns = wanted; buildRows() }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun buildRows() {
        removeAllViews()
        // A zero count leaves the grid empty and also keeps chunked(0) from throwing.
        if (columns <= 0) return
        val tiles = folders.map { folder ->
            val name = folder.optString("category_name", "Dossier")
            // Generated ids give the focus links below a target to point at.
            HomeTile(context, name, "folder", folder = true) { open(folder) }
                .apply { id = View.generateViewId() }
        }
        val height = if (DeviceUi.television(context) || resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 94 else 112
        tiles.chunked(columns).forEach { rowTiles ->
            val row = LinearLayout(context).apply { orientation = HORIZONTAL }
            rowTiles.forEach { tile ->
                row.addView(tile, LayoutParams(0, height.dp(), 1f).apply { setMargins(3.dp(), 3.dp(), 3.dp(), 3.dp()) })
            }
            // Pad the last row so its tiles keep the same width as the others.
            repeat(columns - rowTiles.size) {
                row.addView(Space(context), LayoutParams(0, height.dp(), 1f))
            }
            addView(row, LayoutParams(-1, -2))
        }
        // Link D-pad focus between neighbouring tiles of the grid.
        tiles.forEachIndexed { index, tile ->
            if (index % columns > 0) tile.nextFocusLeftId = tiles[index - 1].id
            // With 3 columns and 5 tiles, index 2 ends its row and index 4 is the last tile, so
            // neither gets a right link.
            if (index % columns < columns - 1 && index < tiles.lastIndex) tile.nextFocusRightId = tiles[index + 1].id
            if (index >= columns) tile.nextFocusUpId = tiles[index - columns].id
            // With 3 columns and 5 tiles, index 2 has no tile below it (2 + 3 = 5), so it gets no
            // down link.
            if (index + columns < tiles.size) tile.nextFocusDownId = tiles[index + columns].id
        }
    }
}
