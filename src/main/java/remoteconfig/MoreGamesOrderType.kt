/*
 * Gson type token for deserializing the more-games order as List<Int>.
 */
package remoteconfig

import com.google.gson.reflect.TypeToken

class MoreGamesOrderType internal constructor() : TypeToken<List<Int>>()
