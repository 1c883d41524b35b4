/*
 * Gives Gson a type token that captures ChatDTO, so JSON can be read into that type.
 */
package com.it.squads.chat

import com.google.gson.reflect.TypeToken
import com.it.squads.dto.ChatDTO

class ChatDtoTypeToken : TypeToken<ChatDTO>()
