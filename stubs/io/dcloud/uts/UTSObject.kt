// Stand-in for the uni-app UTS runtime's object types: bases that carry no behaviour of their own here.
package io.dcloud.uts

open class UTSObject

open class UTSJSONObject

// Marks a field that is never null when the object goes to a page.
annotation class JsonNotNull
