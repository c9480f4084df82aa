/*
 * A selector that yields null for every charger and ignores its fields.
 */
package com.example.ui.list

import com.example.data.model.Charger

object ChargerItemsNullLambda : Function1<Charger, Any?> {
    override fun invoke(item: Charger): Any? = null
}
