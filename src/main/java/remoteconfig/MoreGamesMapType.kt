/*
 * Gson type token for deserializing JSON into a Map<Int, MoreGameHolder>.
 */
package remoteconfig

import com.selrivio.puzzle.unblockit.model.MoreGameHolder
import com.google.gson.reflect.TypeToken

class MoreGamesMapType internal constructor() : TypeToken<Map<Int, MoreGameHolder>>()
