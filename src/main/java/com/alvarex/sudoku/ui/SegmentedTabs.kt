package com.alvarex.sudoku.ui

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener

/**
 * A row of segmented tabs, exactly one checked. Each segment grows to share
 * the row width; [onSelected] fires with the tab's key when the selection
 * changes.
 */
class SegmentedTabs(
    assets: Assets,
    tabs: List<Pair<String, String>>,
    initial: String,
    /** Button style; defaults to the shared toggle button. */
    style: TextButton.TextButtonStyle = assets.toggleButton,
    private val height: Float = HEIGHT,
) : Table() {

    private val group = ButtonGroup<TextButton>()
    private var selected: String = initial
    var onSelected: ((String) -> Unit)? = null

    init {
        // One checked at most, at least one always: clicking a new tab unchecks the old, and
        // clicking the checked tab cannot clear it.
        group.setMaxCheckCount(1)
        group.setMinCheckCount(1)
        group.setUncheckLast(true)
        for ((key, label) in tabs) {
            val button = TextButton(label, style).apply {
                isChecked = key == initial
                addListener(object : ClickListener() {
                    override fun clicked(event: InputEvent?, x: Float, y: Float) {
                        // Re-clicking the current tab changes nothing, so onSelected fires only on
                        // a real change.
                        if (key != selected) {
                            selected = key
                            onSelected?.invoke(key)
                        }
                    }
                })
            }
            group.add(button)
            // 8px gap between segments, none after the last
            add(button).growX().height(height)
                .padRight(if (key == tabs.last().first) 0f else 8f)
        }
    }

    private companion object {
        /** Default tab height. */
        const val HEIGHT = 84f
    }
}
