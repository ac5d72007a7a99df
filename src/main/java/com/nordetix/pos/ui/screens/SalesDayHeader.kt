/*
 * Draws a day heading for the sales list by passing the stored day string through dayLabel.
 */
package com.nordetix.pos.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nordetix.pos.ui.theme.PrimaryDark

class SalesDayHeader(private val day: String) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The 12dp top padding is larger than the 4dp bottom padding, so the heading sits apart
        // from the previous day's rows and close to its own.
        Text(
            dayLabel(day),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp, bottom = 4.dp),
            color = PrimaryDark,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
