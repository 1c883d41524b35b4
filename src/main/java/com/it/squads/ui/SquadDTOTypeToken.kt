/*
 * Gson type token that names SquadDTO as the target type for deserialization.
 */
package com.it.squads.ui

import com.google.gson.reflect.TypeToken
import com.it.squads.dto.SquadDTO

class SquadDTOTypeToken : TypeToken<SquadDTO>()
