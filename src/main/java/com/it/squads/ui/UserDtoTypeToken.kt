package com.it.squads.ui

import com.google.gson.reflect.TypeToken
import com.it.squads.dto.UserDTO

/**
 * Subclass that captures UserDTO as a generic type for Gson deserialization.
 */
class UserDtoTypeToken internal constructor() : TypeToken<UserDTO>()
