/*
 * Draws one row of the city picker, found by its index in the city list. The row is highlighted
 * when its name matches the selected city in the observed UI state. Tapping the row asks the view
 * model to select that city and then hides the sheet by clearing the shared showCitySheet flag. A
 * charger-count badge appears only when the count is positive, and a divider follows every row.
 */
package com.example.ui.list

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.CityInfo
import com.example.ui.theme.PakBlueSoftSurface
import com.example.ui.theme.PakBluePrimary
import com.example.ui.theme.PakDivider
import com.example.ui.theme.PakNavy
import com.example.ui.theme.PakTextPrimary

// Item content for the city picker sheet: selecting a row picks the city and closes the sheet.
class CityItemContent(
    val items: List<CityInfo>,
    val viewModel: ListViewModel,
    val state: State<ListUiState>,
    val showCitySheet: MutableState<Boolean>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val cityInfo = items[index]
        // The match ignores case, so a selected value of "north" highlights a row named "North".
        // Reading state.value here makes the row recompose when the selection changes.
        val isSelected = state.value.selectedCity.equals(
            cityInfo.name, ignoreCase = true,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The sheet closes on every tap, even when the tapped city was already
                    // selected.
                    viewModel.selectCity(cityInfo.name)
                    showCitySheet.value = false
                }
                .padding(horizontal = 20.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = cityInfo.name,
                style = MaterialTheme.typography.bodyLarge,
                color = if (isSelected) PakBluePrimary else PakTextPrimary,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            )
            // A count of zero or less shows no badge. A count of 3 shows "3 chargers".
            if (cityInfo.chargers > 0) {
                // The 999.dp radius is clamped to half the badge height, which gives the badge
                // fully rounded ends.
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = PakBlueSoftSurface,
                ) {
                    Text(
                        text = "${cityInfo.chargers} chargers",
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = PakNavy,
                    )
                }
            }
        }
        // The divider sits outside the Row, so it is not part of the clickable area.
        HorizontalDivider(color = PakDivider)
    }
}
