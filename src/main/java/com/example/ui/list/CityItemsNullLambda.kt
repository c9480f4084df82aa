/*
 * A selector that yields null for every city and ignores its fields.
 */
package com.example.ui.list

import com.example.data.model.CityInfo

object CityItemsNullLambda : Function1<CityInfo, Any?> {
    override fun invoke(item: CityInfo): Any? = null
}
