/*
 * Mutable holder for a game entry's id, package name, two text variants, call-to-action and link;
 * text fields start null.
 */
package com.selrivio.puzzle.unblockit.model

class MoreGameHolder {
    var id:Int=0
    var packageName:String? = null
    var title:String? = null
    var titleV2:String? = null
    var desc:String? = null
    var descV2:String? = null
    var cta:String? = null
    var url:String? = null
}
