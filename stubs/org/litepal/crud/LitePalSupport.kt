// Stand-in for LitePal's model base class: save() inserts the object as a row of its class's table.
package org.litepal.crud

import org.litepal.LitePal

open class LitePalSupport {
    fun save(): Boolean = LitePal.insert(this)
}
