package com.nordetix.pos.data.local.entity

/**
 * How a product is sold and stocked.
 *
 * UNIT   — sold by whole units.
 * WEIGHT — sold by measured amount.
 */
enum class StockType { UNIT, WEIGHT }
