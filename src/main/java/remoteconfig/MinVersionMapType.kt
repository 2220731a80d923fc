/*
 * Gson type token for deserializing JSON into a Map<Int, Int>.
 */
package remoteconfig

import com.google.gson.reflect.TypeToken

class MinVersionMapType internal constructor() : TypeToken<Map<Int, Int>>()
