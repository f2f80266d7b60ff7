/*
 * Wraps the list of markets carried under a markets key.
 */
package com.ixvetix.field.data

data class MarketsEnvelope(val markets: List<MarketDto>)
