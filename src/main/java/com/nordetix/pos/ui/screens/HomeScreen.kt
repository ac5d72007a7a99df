/*
 * Shows the point-of-sale home dashboard: a grid of navigation tiles above a row of three figures
 * for today. On first composition it asks the view model to refresh those figures, then collects
 * its cash, credit and count state flows, so the summary recomposes whenever a new value arrives.
 * The tile set depends on whether the session is an admin: admins get four tiles without Sell, and
 * everyone else gets three tiles starting with Sell. Tapping a tile passes its route string to
 * onOpen, so the caller does the navigation.
 */
package com.nordetix.pos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.PointOfSale
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.ShoppingBasket
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordetix.pos.ui.Money
import com.nordetix.pos.ui.PosAppViewModel
import com.nordetix.pos.ui.theme.Accent as accent
import com.nordetix.pos.ui.theme.Bg as bg
import com.nordetix.pos.ui.theme.Navy700 as navy700
import com.nordetix.pos.ui.theme.Navy800 as navy800
import com.nordetix.pos.ui.theme.Primary as primary
import com.nordetix.pos.ui.theme.SurfaceTint as surfaceTint
import com.nordetix.pos.ui.theme.TextSecondary as textSecondary

@Composable
fun HomeScreen(vm: PosAppViewModel, onOpen: (String) -> Unit) {
    // LaunchedEffect with a Unit key runs once each time the screen enters composition, not on
    // every recomposition. Until the refresh updates the flows, the summary shows whatever values
    // they already hold.
    LaunchedEffect(Unit) { vm.refreshHome() }
    val cash by vm.homeCash.collectAsState()
    val credit by vm.homeCredit.collectAsState()
    val count by vm.homeCount.collectAsState()
    // isAdmin is read during composition. The route strings are passed to onOpen unchanged, so the
    // caller sees exactly "mysales", "pos" and so on.
    val tiles =
        if (vm.session.isAdmin) {
            listOf(
                HomeTile("My Sales", Icons.Outlined.ReceiptLong, "mysales"),
                HomeTile("Stock", Icons.Outlined.Inventory2, "inventory"),
                HomeTile("By Client", Icons.Outlined.People, "credit"),
                HomeTile("Items Sold", Icons.Outlined.ShoppingBasket, "itemssold"),
            )
        } else {
            listOf(
                HomeTile("Sell", Icons.Outlined.PointOfSale, "pos"),
                HomeTile("My Sales", Icons.Outlined.ReceiptLong, "mysales"),
                HomeTile("Items Sold", Icons.Outlined.ShoppingBasket, "itemssold"),
            )
        }
    Column(
        Modifier.fillMaxSize().background(bg).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("QUICK ACCESS", color = textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // The first row shows up to three tiles, and each gets weight 1f so they share the
            // width equally after the two 12dp gaps. The non-admin list of three fits this row
            // exactly.
            tiles.take(3).forEach { tile -> GridCard(tile, Modifier.weight(1f), onOpen) }
        }
        // Only the admin list has a fourth tile. The second row renders tiles[3] alone, so any
        // tile after the fourth would not appear.
        if (tiles.size > 3) {
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                GridCard(tiles[3], Modifier.weight(1f), onOpen)
                // Empty slots keep the fourth card the same width as those in the first row.
                Spacer(Modifier.weight(1f))
                Spacer(Modifier.weight(1f))
            }
        }
        Spacer(Modifier.height(24.dp))
        Text("TODAY'S SUMMARY", color = textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // All three metrics get weight 1f, so each takes a third of the row after the two 10dp
            // gaps. Cash and credit go through Money.format, while the count is shown as a plain
            // integer.
            SummaryMetric("CASH", Money.format(cash), primary, Modifier.weight(1f))
            SummaryMetric("CREDIT", Money.format(credit), accent, Modifier.weight(1f))
            SummaryMetric("TRANSACTIONS", count.toString(), navy700, Modifier.weight(1f))
        }
    }
}

@Composable
private fun GridCard(tile: HomeTile, modifier: Modifier, onOpen: (String) -> Unit) {
    // The fixed 132dp height keeps every card in a row the same size whatever the label length.
    // clip comes before background so the white fill takes the rounded shape. clickable comes
    // before padding so taps on the padded edge also open the route.
    Column(
        modifier = modifier
            .height(132.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Color.White)
            .clickable { onOpen(tile.route) }
            .padding(12.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(54.dp).background(surfaceTint, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(tile.icon, contentDescription = tile.label, modifier = Modifier.size(26.dp), tint = primary)
        }
        Spacer(Modifier.height(10.dp))
        // Two lines at 13sp fit inside the fixed card height below the 54dp icon circle.
        Text(tile.label, color = navy800, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, maxLines = 2)
    }
}

/**
 * The accent parameter shadows the imported accent theme colour, so the stripe uses whichever
 * colour the caller passes in.
 */
@Composable
private fun SummaryMetric(label: String, value: String, accent: Color, modifier: Modifier) {
    // heightIn sets only a minimum, so a metric whose label wraps to two lines can grow taller
    // than 104dp.
    Column(
        modifier
            .heightIn(min = 104.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // This 2dp colour stripe is drawn inside the clipped column, so its ends follow the
        // rounded top corners.
        Box(Modifier.fillMaxWidth().height(2.dp).background(accent))
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 9.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // maxLines is 1 and no overflow is set, so a long formatted amount is cut off at the
            // card edge instead of wrapping.
            Text(
                value,
                color = navy800,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            Spacer(Modifier.height(5.dp))
            Text(
                label,
                color = textSecondary,
                fontSize = 9.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 2,
            )
        }
    }
}
