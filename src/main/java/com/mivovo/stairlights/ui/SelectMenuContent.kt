package com.mivovo.stairlights.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

/**
 * Option list: one [androidx.compose.material3.DropdownMenuItem] per [options] entry, the selected
 * one in link color, at 15sp in the themed font; a tap closes the menu and reports the value.
 */
internal class SelectMenuContent(
    private val options: List<Pair<Int, String>>,
    private val onSelect: (Int) -> Unit,
    private val selected: Int,
    private val open: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Selection matches by the Int value, not the label, so duplicate values all show in link
        // color.
        for ((v, l) in options) {
            DropdownMenuItem(
                text = {
                    Text(
                        l,
                        color = if (v == selected) T.link else T.fg,
                        fontSize = 15.sp,
                        fontFamily = T.font,
                    )
                },
                onClick = {
                    open.value = false
                    onSelect(v)
                },
            )
        }
    }
}
