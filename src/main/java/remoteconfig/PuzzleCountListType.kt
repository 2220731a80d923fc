/*
 * Gson type token for deserializing per-level puzzle counts as List<Int>.
 */
package remoteconfig

import com.google.gson.reflect.TypeToken

class PuzzleCountListType internal constructor() : TypeToken<List<Int>>()
